/*
 * Answers an authentication status request by looking up, in read, the stored verification status
 * for the connection's username and writing its code, encrypted, in write. Header and payload are
 * written only when read found a status.
 */
package tcp.tcpMessageHandler

import database.models.Users

import java.io.DataInputStream
import java.io.DataOutputStream

import tcp.TCPMessageHeader
import tcp.opCode.ExternalOpCode
import tcp.protocols.TCPMessageHandler

import unnamed.DebugPrinter

import utility.MojangVerifyStatus
import utility.encrypted

class AuthenticationStatusHandler(val username: String) : TCPMessageHandler {
    override val supportsEncryption: Boolean = true


    /**
     * Starts with payload size 0; write replaces it with the encrypted length before the header is
     * sent.
     */
    override var header = TCPMessageHeader.shortHeader(ExternalOpCode.Out.AUTHENTICATION_STATUS_REPLY.code, 0)

    private var isVerifiedStatus: MojangVerifyStatus? = null

    /**
     * The request carries no payload that is used here: the header and the stream are ignored, and
     * only username decides the answer.
     */
    override fun read(header: TCPMessageHeader, inputStream: DataInputStream, keyAndNonce: Pair<ByteArray, ByteArray>?) {
        isVerifiedStatus = Users.getVerifiedStatusFor(username)
    }

    override fun write(outputStream: DataOutputStream, keyAndNonce: Pair<ByteArray, ByteArray>?): Boolean {
        isVerifiedStatus?.let {
            val encryptedByte = it.code.encrypted(keyAndNonce)

            header.payloadSize = encryptedByte.size
            header.writeSelfTo(outputStream)

            DebugPrinter.printNetwork("Answering for authentication status request for $username")
            DebugPrinter.printNetwork(it.code.toString())

            outputStream.write(encryptedByte)
        }

        // Always false, so the caller sends at most this one reply, and none when no status was
        // found.
        return false
    }
}
