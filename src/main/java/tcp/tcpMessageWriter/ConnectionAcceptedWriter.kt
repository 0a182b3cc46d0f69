package tcp.tcpMessageWriter

import java.io.DataOutputStream

import tcp.TCPMessageHeader
import tcp.opCode.ExternalOpCode
import tcp.protocols.TCPMessageWriter

/**
 * The header alone tells the client that the key was accepted.
 */
class ConnectionAcceptedWriter : TCPMessageWriter {
    override var header = TCPMessageHeader.shortHeader(ExternalOpCode.Out.ENCRYPTED_CONNECTION_ESTABLISHED.code)

    override fun write(outputStream: DataOutputStream, keyAndNonce: Pair<ByteArray, ByteArray>?): Boolean {
        return false
    }
}
