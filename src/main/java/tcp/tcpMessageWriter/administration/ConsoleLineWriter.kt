/*
 * Sends one console line to the client: Gson turns the line into JSON, the JSON is encrypted with
 * the key and nonce, and a short header carrying the encrypted size goes before it.
 */
package tcp.tcpMessageWriter.administration

import com.google.gson.Gson

import java.io.DataOutputStream

import tcp.TCPMessageHeader
import tcp.opCode.ExternalOpCode
import tcp.protocols.TCPMessageWriter

import utility.ConsoleLine
import utility.encrypted

class ConsoleLineWriter(private val line: ConsoleLine): TCPMessageWriter {

    override var header: TCPMessageHeader = TCPMessageHeader.shortHeader(ExternalOpCode.Out.CONSOLE_LINE.code)

    override fun write(outputStream: DataOutputStream,  keyAndNonce: Pair<ByteArray, ByteArray>?): Boolean {

        val payload = Gson().toJson(line)
        val encrypted = payload.encrypted(keyAndNonce)

        // The size comes from the encrypted bytes, not from the JSON string.
        header.payloadSize = encrypted.size

        header.writeSelfTo(outputStream)
        outputStream.write(encrypted)
        return false
    }
}
