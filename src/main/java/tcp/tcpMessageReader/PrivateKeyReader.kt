package tcp.tcpMessageReader

import java.io.DataInputStream

import tcp.TCPMessageHeader
import tcp.protocols.TCPMessageReader

import unnamed.DebugPrinter

import utility.EncryptionManager

/**
 * Payload: the AES key (16 bytes) followed by the nonce, RSA-encrypted with the public key.
 * pairOfKeyAndNonce stays null when the payload is no such key.
 */
class PrivateKeyReader : TCPMessageReader {
    var pairOfKeyAndNonce: Pair<ByteArray, ByteArray>? = null

    override fun read(header: TCPMessageHeader, inputStream: DataInputStream, keyAndNonce: Pair<ByteArray, ByteArray>?) {
        pairOfKeyAndNonce = try {
            val payload = ByteArray(header.payloadLength.toInt())
            inputStream.readFully(payload)
            EncryptionManager.generatePrivateKeyAndNonceFrom(payload)
        } catch (e: Exception) {
            DebugPrinter.printNetwork("Could not read private key: ${e.message}")
            null
        }
    }
}
