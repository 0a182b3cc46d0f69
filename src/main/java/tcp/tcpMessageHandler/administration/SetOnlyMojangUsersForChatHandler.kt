/*
 * Applies a client setting that limits chat to Mojang-verified users. read decrypts one boolean
 * and stores it under IS_CHAT_JUST_FOR_MOJANG_VERIFIED. write replies with the reply header alone,
 * with no body.
 */
package tcp.tcpMessageHandler.administration

import database.models.MineConnectSettingType
import database.models.MineConnectSettings

import java.io.DataInputStream
import java.io.DataOutputStream

import tcp.TCPMessageHeader
import tcp.opCode.ExternalOpCode
import tcp.protocols.TCPMessageHandler

import utility.EncryptedStreamBuffer

class SetOnlyMojangUsersForChatHandler : TCPMessageHandler {

    override var header: TCPMessageHeader = TCPMessageHeader.shortHeader(ExternalOpCode.Out.SET_ONLY_MOJANG_FOR_CHAT_REPLY.code)

    override val supportsEncryption = true

    override fun write(outputStream: DataOutputStream, keyAndNonce: Pair<ByteArray, ByteArray>?): Boolean {
        // The acknowledgement is header-only, so the client learns the request was handled but not
        // the value stored.
        header.writeSelfTo(outputStream)
        return false
    }

    override fun read(header: TCPMessageHeader, inputStream: DataInputStream, keyAndNonce: Pair<ByteArray, ByteArray>?) {
        val stringBuffer = EncryptedStreamBuffer(inputStream, header, keyAndNonce)

        val bool = stringBuffer.readBoolean()
        MineConnectSettings.setBooleanForType(MineConnectSettingType.IS_CHAT_JUST_FOR_MOJANG_VERIFIED, bool)
    }

}
