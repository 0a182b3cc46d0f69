/*
 * A reader that takes no bytes from the stream; read only logs "No input" to the network debug
 * output.
 */
package tcp.tcpMessageReader

import java.io.DataInputStream

import tcp.TCPMessageHeader
import tcp.protocols.TCPMessageReader

import unnamed.DebugPrinter

class NullReader : TCPMessageReader {
    override fun read(header: TCPMessageHeader, inputStream: DataInputStream, keyAndNonce: Pair<ByteArray, ByteArray>?) {
        DebugPrinter.printNetwork("No input")
    }
}
