/*
 * Sends the long auth token given at construction. write encrypts the token with the session key
 * and nonce, sets the header's payload size to the encrypted length, then writes the header and
 * the payload.
 */
package tcp.tcpMessageWriter

import java.io.DataOutputStream

import tcp.TCPMessageHeader
import tcp.opCode.ExternalOpCode
import tcp.protocols.TCPMessageWriter

import utility.encrypted

/**
 * Payload: the long auth token as an encrypted UTF-16 string.
 */
class AuthTokenWriter(private val token: String) : TCPMessageWriter {
    override var header = TCPMessageHeader.shortHeader(ExternalOpCode.Out.SET_LONG_AUTH_TOKEN.code)

    override fun write(outputStream: DataOutputStream, keyAndNonce: Pair<ByteArray, ByteArray>?): Boolean {
        val payload = token.encrypted(keyAndNonce)
        header.payloadSize = payload.size
        header.writeSelfTo(outputStream)
        outputStream.write(payload)
        return false
    }
}
