/*
 * Reads one message payload from a data stream at construction and decrypts it with
 * EncryptionManager.aesDecrypt. The decrypted bytes are kept in a list that the typed read methods
 * consume from the front. The object must be built right after the header is read, because its
 * length field decides how many stream bytes are taken.
 */
package utility

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

import kotlin.text.Charsets

import tcp.TCPMessageHeader

import unnamed.DebugPrinter

class EncryptedStreamBuffer (private val inputStream: DataInputStream,private val header:TCPMessageHeader,private val keyAndNonce: Pair<ByteArray,ByteArray>?){

    private var decryptedPayload:MutableList<Byte>


    init {

        val payloadSize = header.payloadLength

        // Negative lengths fail with IllegalArgumentException before any byte is read from the
        // stream.
        require(payloadSize >= 0) { "Invalid payload length: $payloadSize" }

        val payloadByteArray = readPayload(payloadSize.toInt())

        decryptedPayload = EncryptionManager.aesDecrypt(payloadByteArray, keyAndNonce).toMutableList()


    }

    private fun readPayload(size: Int): ByteArray {
        // Buffers are capped at 8192 bytes, so a large declared length is read in chunks: 20000
        // bytes arrive as 8192, 8192, then 3616. A size of 0 skips the loop and returns an empty
        // array.
        val output = ByteArrayOutputStream(minOf(size, 8192))
        val chunk = ByteArray(minOf(size, 8192))
        var remaining = size
        while (remaining > 0) {
            val count = inputStream.read(chunk, 0, minOf(remaining, chunk.size))
            // If the stream ends early, the loop stops and fewer bytes than declared are returned.
            if (count < 0) break
            output.write(chunk, 0, count)
            remaining -= count
        }
        return output.toByteArray()
    }

    fun hasBytesAvailable():Boolean{
        return decryptedPayload.size>0
    }

    private fun pop(): Byte? {
        if (decryptedPayload.size>0)
        {
            val byteValue=decryptedPayload.first()
            decryptedPayload.removeAt(0)
            return byteValue
        }
        else
        {
            return null
        }
    }


    fun readByte(): Byte {
        // When the buffer is empty, this logs and returns 0, so reads past the end yield zeros
        // instead of failing.
        pop()?.let { return it }
        DebugPrinter.printNetwork("Unable to read Byte from EncryptedStreamBuffer")
        return 0
    }

    fun readInt():Int {


        // ByteBuffer is big-endian by default, so the bytes 00 00 01 02 give 258.
        return ByteBuffer.wrap(byteArrayOf(readByte(), readByte(), readByte(), readByte())).getInt()


    }

    fun readBoolean(): Boolean {
        // Only the exact value 1 is true; a byte of 2 reads as false.
        return readByte()==1.toByte()

    }


    fun readShort(): Short {

        val bytes= ByteArray(2)
        // Missing bytes become 0 here without the log that readByte writes.
        bytes[0] = pop()?:0
        bytes[1] = pop()?:0

        val buffer: ByteBuffer = ByteBuffer.allocate(2)
        buffer.order(ByteOrder.BIG_ENDIAN)
        buffer.put(bytes[0])
        buffer.put(bytes[1])
        return buffer.getShort(0)
    }



    fun readString(): String {
        // Decodes every remaining byte without removing any. Java's UTF_16 decoder honours a
        // leading byte-order mark and assumes big-endian without one.
        return String(decryptedPayload.toByteArray(), Charsets.UTF_16)
    }

    fun readStringAsUTF8(): String {
        return String(decryptedPayload.toByteArray(), Charsets.UTF_8)
    }

    private fun toHexString (bytes: ByteArray):String {
        // Produces lowercase two-digit hex joined by commas, such as "0a,ff".
        return bytes.joinToString(",") { String.format("%02x", it) }
    }

}
