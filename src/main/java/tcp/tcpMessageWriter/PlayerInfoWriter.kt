/*
 * Sends the info line of the user whose id was given at construction, encrypted with the session
 * key and nonce, behind a header sized to it.
 */
package tcp.tcpMessageWriter

import database.models.Users

import java.io.DataOutputStream

import tcp.TCPMessageHeader
import tcp.opCode.ExternalOpCode
import tcp.protocols.TCPMessageWriter

import utility.encrypted

/**
 * Payload: "name,lastJoin,online" of one user as an encrypted UTF-16 string. An unknown user sends
 * nothing.
 */
class PlayerInfoWriter(private val userId: Int) : TCPMessageWriter {
    override var header = TCPMessageHeader.shortHeader(ExternalOpCode.Out.PLAYER_INFO_REPLY.code)

    override fun write(outputStream: DataOutputStream, keyAndNonce: Pair<ByteArray, ByteArray>?): Boolean {
        // When Users has no string for the id, write returns before the header, so no bytes at all
        // reach the stream.
        val payload = (Users.getStringToSendFrom(userId) ?: return false).encrypted(keyAndNonce)
        header.payloadSize = payload.size
        header.writeSelfTo(outputStream)
        outputStream.write(payload)
        return false
    }
}
