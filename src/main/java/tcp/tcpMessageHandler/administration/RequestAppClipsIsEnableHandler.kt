/*
 * Answers a request for the IS_ALL_CLIPS_ALLOWED setting. read takes nothing from the stream.
 * write then reads the stored flag, encrypts it with the session key and nonce, and sends the
 * header followed by the payload.
 */
package tcp.tcpMessageHandler.administration

import database.models.MineConnectSettingType
import database.models.MineConnectSettings

import java.io.DataInputStream
import java.io.DataOutputStream

import tcp.TCPMessageHeader
import tcp.opCode.ExternalOpCode
import tcp.protocols.TCPMessageHandler

import utility.encrypted

/**
 * The request has no payload. Reply payload: one boolean byte, true when the app-clips login is
 * allowed.
 */
class RequestAppClipsIsEnableHandler : TCPMessageHandler {
    override val supportsEncryption = true
    override var header = TCPMessageHeader.shortHeader(ExternalOpCode.Out.IS_APP_CLIPS_ENABLED_REPLY.code)

    override fun read(header: TCPMessageHeader, inputStream: DataInputStream, keyAndNonce: Pair<ByteArray, ByteArray>?) {}

    override fun write(outputStream: DataOutputStream, keyAndNonce: Pair<ByteArray, ByteArray>?): Boolean {
        val payload = MineConnectSettings.isEnabled(MineConnectSettingType.IS_ALL_CLIPS_ALLOWED).encrypted(keyAndNonce)
        // The header carries the length of the encrypted bytes, so that length can only be filled
        // in after encryption and must be set before the header is written.
        header.payloadSize = payload.size
        header.writeSelfTo(outputStream)
        outputStream.write(payload)
        return false
    }
}
