/*
 * Sends one user's push-notification settings. write uses the username given at construction to
 * look them up, serialises them with Gson, encrypts the JSON with the session key and nonce, and
 * writes the header, sized to the encrypted bytes, before the payload.
 */
package tcp.tcpMessageHandler.pushNotification

import com.google.gson.Gson

import database.models.PushNotificationSettings

import java.io.DataInputStream
import java.io.DataOutputStream

import tcp.TCPMessageHeader
import tcp.opCode.ExternalOpCode
import tcp.protocols.TCPMessageHandler

import utility.encrypted

/**
 * The request has no payload. Reply payload: the user's PushNotificationModel as JSON, an
 * encrypted UTF-16 string.
 */
class RequestPushNotificationSettingHandler(val username: String) : TCPMessageHandler {
    override val supportsEncryption = true
    override var header = TCPMessageHeader.shortHeader(ExternalOpCode.Out.PUSH_NOTIFICATION_SETTING_REPLY.code)

    /**
     * Nothing is read here; the reply depends only on the username this handler holds.
     */
    override fun read(header: TCPMessageHeader, inputStream: DataInputStream, keyAndNonce: Pair<ByteArray, ByteArray>?) {}

    override fun write(outputStream: DataOutputStream, keyAndNonce: Pair<ByteArray, ByteArray>?): Boolean {
        val payload = Gson().toJson(PushNotificationSettings.getSettings(username)).encrypted(keyAndNonce)
        header.payloadSize = payload.size
        header.writeSelfTo(outputStream)
        outputStream.write(payload)
        return false
    }
}
