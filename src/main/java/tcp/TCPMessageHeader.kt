package tcp

import java.io.DataInputStream
import java.io.DataOutputStream

import unnamed.DebugPrinter.Companion.printNetwork

/**
 * This header class is for creating or storing information from header bytes.
 * The header is written and read as opcode (byte), header length (byte) and total length (short).
 */

data class TCPMessageHeader(var opCode: Byte, var headerLength: Byte, var totalLength: Short) {

    /**
     * Example: totalLength 20 with headerLength 4 gives 16. The result wraps if it falls outside
     * the Short range.
     */
    val payloadLength: Short
        get() = (totalLength - headerLength).toShort()

    override fun toString(): String {
        return "$opCode - $headerLength - $totalLength"
    }

    /**
     * Writes exactly four bytes, with the short in big-endian order. The field order must match
     * from().
     */
    fun writeSelfTo(outputStream: DataOutputStream) {
        printNetwork("")
        printNetwork("=== Writing $opCode ===")

        outputStream.writeByte(opCode.toInt())
        printNetwork("HeaderLength: $headerLength")
        outputStream.writeByte(headerLength.toInt())

        printNetwork("TotalLength: $totalLength")
        outputStream.writeShort(totalLength.toInt())
        printNetwork("==========")
    }

    /**
     * Example: size 10 with headerLength 4 gives totalLength 14. Sizes above 32763 wrap negative
     * through toShort.
     */
    var payloadSize: Int
        get() = payloadLength.toInt()
        set(size) {
            this.totalLength = (size + headerLength).toShort()
        }

    companion object {
        /**
         * Creates a small header object, only containing an [Byte] opcode
         * and a [Short] payload size
         * @param opCode opcode of the message
         * @param payloadLength size of payload, you want to send
         *
         * Header length: 4
         */
        fun shortHeader(opCode: Byte, payloadLength: Short): TCPMessageHeader {
            // Four bytes: opcode (1), header length (1) and total length (2).
            val headerLength = 4.toByte()
            return TCPMessageHeader(opCode, headerLength, (payloadLength + headerLength).toShort())
        }

        /**
         * @param opCode opcode of the message
         */

        fun shortHeader(opCode: Byte): TCPMessageHeader {
            // No payload, so the total length equals the header length.
            return TCPMessageHeader(opCode, 4, 4)
        }

        /**
         * Reads only the four header bytes and leaves the payload on the stream. It throws
         * EOFException if the stream ends first.
         */
        fun from(inputSteam: DataInputStream): TCPMessageHeader {
            val opCode = inputSteam.readByte()
            printNetwork("=== READING for $opCode ===")
            val headerLength = inputSteam.readByte()
            printNetwork(headerLength.toString())

            val totalLength = inputSteam.readShort()
            printNetwork(totalLength.toString())
            printNetwork("==========")

            return TCPMessageHeader(opCode, headerLength, totalLength)
        }
    }
}
