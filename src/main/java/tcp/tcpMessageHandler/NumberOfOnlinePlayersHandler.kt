package tcp.tcpMessageHandler

import java.io.DataInputStream
import java.io.DataOutputStream

import tcp.TCPMessageHeader
import tcp.protocols.TCPMessageHandler
import tcp.tcpMessageWriter.NumberOfOnlinePlayerChangedWriter

/**
 * The request has no payload. Reply payload: players online (Int), then players who joined in the
 * last seven days (Int).
 */
class NumberOfOnlinePlayersHandler : TCPMessageHandler {
    override val supportsEncryption = true
    private val writer = NumberOfOnlinePlayerChangedWriter()
    override var header: TCPMessageHeader by writer::header

    override fun read(header: TCPMessageHeader, inputStream: DataInputStream, keyAndNonce: Pair<ByteArray, ByteArray>?) {}

    override fun write(outputStream: DataOutputStream, keyAndNonce: Pair<ByteArray, ByteArray>?): Boolean {
        return writer.write(outputStream, keyAndNonce)
    }
}
