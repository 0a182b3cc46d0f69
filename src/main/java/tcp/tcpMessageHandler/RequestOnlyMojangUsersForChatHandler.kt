/*
 * Answers the question of whether chat is limited to account-verified users. Reading consumes no
 * payload. Writing looks up the setting, encrypts the boolean with the connection's key and nonce,
 * sets the header's payload size from the encrypted bytes, then writes the header followed by the
 * payload.
 */
package tcp.tcpMessageHandler

import database.models.MineConnectSettingType
import database.models.MineConnectSettings

import java.io.DataInputStream
import java.io.DataOutputStream

import tcp.TCPMessageHeader
import tcp.opCode.ExternalOpCode
import tcp.protocols.TCPMessageHandler

import utility.encrypted

/**
 * The request has no payload. Reply payload: one boolean byte, true when only account-verified
 * users may chat.
 */
class RequestOnlyMojangUsersForChatHandler : TCPMessageHandler {
    override val supportsEncryption = true
    override var header = TCPMessageHeader.shortHeader(ExternalOpCode.Out.IS_ONLY_MOJANG_FOR_CHAT_ENABLED_REPLY.code)

    override fun read(header: TCPMessageHeader, inputStream: DataInputStream, keyAndNonce: Pair<ByteArray, ByteArray>?) {}

    override fun write(outputStream: DataOutputStream, keyAndNonce: Pair<ByteArray, ByteArray>?): Boolean {
        val payload = MineConnectSettings.isEnabled(MineConnectSettingType.IS_CHAT_JUST_FOR_MOJANG_VERIFIED).encrypted(keyAndNonce)
        // The size is taken after encryption, so it counts the encrypted bytes rather than the
        // single plain boolean byte.
        header.payloadSize = payload.size
        header.writeSelfTo(outputStream)
        outputStream.write(payload)
        // False, because this one write finishes the reply.
        return false
    }
}
