/*
 * Sends the server's public key unencrypted. The payload is encoded once at construction with no
 * key, so its size can go into the header; write only puts the payload bytes on the stream.
 */
package tcp.tcpMessageWriter

import java.io.DataOutputStream

import tcp.TCPMessageHeader
import tcp.opCode.ExternalOpCode
import tcp.protocols.TCPMessageWriter

import utility.EncryptionManager
import utility.encrypted

/**
 * Payload: the Base64 X.509 public key as a UTF-16 string, not encrypted.
 */
class PublicKeySender : TCPMessageWriter {
    private val payload = EncryptionManager.publicKeyString.encrypted(null)

    override var header = TCPMessageHeader.shortHeader(ExternalOpCode.Out.PUBLIC_KEY_REPLY.code, payload.size.toShort())

    override fun write(outputStream: DataOutputStream, keyAndNonce: Pair<ByteArray, ByteArray>?): Boolean {
        outputStream.write(payload)
        return false
    }
}
