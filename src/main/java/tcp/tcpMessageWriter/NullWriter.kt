/*
 * Sends nothing: write only logs and returns false. Its header, with code -1 and size 0, is never
 * put on the stream.
 */
package tcp.tcpMessageWriter

import java.io.DataOutputStream

import tcp.TCPMessageHeader
import tcp.protocols.TCPMessageWriter

import unnamed.DebugPrinter

class NullWriter : TCPMessageWriter {
    override var header: TCPMessageHeader = TCPMessageHeader.shortHeader((-1).toByte(), 0)
    override fun write(
        outputStream: DataOutputStream,
        keyAndNonce: Pair<ByteArray, ByteArray>?
    ): Boolean {
        DebugPrinter.printNetwork("No output")
        return false
    }

}
