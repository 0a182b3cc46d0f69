/*
 * Answers a handshake by writing the first three bytes of version straight to the stream, with no
 * encryption and no header write. The header built here declares a payload of 3 to match those
 * bytes.
 */
package tcp.tcpMessageWriter

import java.io.DataOutputStream

import tcp.TCPMessageHeader
import tcp.opCode.ExternalOpCode
import tcp.protocols.TCPMessageWriter

import unnamed.DebugPrinter

class HandshakeWriter (val version: ByteArray) : TCPMessageWriter {

    override var header = TCPMessageHeader.shortHeader(ExternalOpCode.Out.HANDSHAKE_REPLY.code, 3)
    
    /**
     * version must hold at least three bytes, or indexing throws before anything is written.
     */
    override fun write(outputStream: DataOutputStream, keyAndNonce: Pair<ByteArray, ByteArray>?): Boolean {
        DebugPrinter.printNetwork(version[0].toString())
        DebugPrinter.printNetwork(version[1].toString())
        DebugPrinter.printNetwork(version[2].toString())
        outputStream.writeByte(version[0].toInt())
        outputStream.writeByte(version[1].toInt())
        outputStream.writeByte(version[2].toInt())
        return false
    }
}
