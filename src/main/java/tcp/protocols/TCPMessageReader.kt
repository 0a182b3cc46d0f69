package tcp.protocols

import java.io.DataInputStream

import tcp.TCPMessageHeader

/**
 * Consumes the payload of one incoming message whose header has already been read.
 */
interface TCPMessageReader {
    fun read(header: TCPMessageHeader, inputStream: DataInputStream, keyAndNonce: Pair<ByteArray, ByteArray>?)
}
