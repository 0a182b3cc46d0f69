package tcp.protocols

import java.io.DataOutputStream

import tcp.TCPMessageHeader

/**
 * Writes one outgoing message. A true result makes the connection call write again.
 */
interface TCPMessageWriter {
    var header: TCPMessageHeader

    fun write(outputStream: DataOutputStream, keyAndNonce: Pair<ByteArray, ByteArray>?): Boolean
}
