/*
 * Applies a client's push-notification preferences for the user fixed at construction and answers
 * with a bare confirmation header. read decrypts a UTF-8 JSON payload into a PushNotificationModel
 * and stores the general settings. It then stores each boolean setting whose byte key maps to a
 * known PushNotificationType. write emits only the header built from the confirmation op code.
 */
package tcp.tcpMessageHandler.pushNotification

import com.google.gson.Gson

import database.models.PushNotificationBooleanSettings
import database.models.PushNotificationSettings

import java.io.DataInputStream
import java.io.DataOutputStream

import tcp.TCPMessageHeader
import tcp.opCode.ExternalOpCode
import tcp.protocols.TCPMessageHandler

import unnamed.DebugPrinter

import utility.EncryptedStreamBuffer
import utility.PushNotificationModel
import utility.PushNotificationType

class SetPushNotificationHandler(val username: String) : TCPMessageHandler {

    override var header = TCPMessageHeader.shortHeader(
        ExternalOpCode.Out.PUSH_NOTIFICATION_SET_CONFIRMATION.code, 0
    )

    override val supportsEncryption: Boolean
        get() = true

    override fun read(
        header: TCPMessageHeader,
        inputStream: DataInputStream,
        keyAndNonce: Pair<ByteArray, ByteArray>?
    ) {
        val encryptedStreamBuffer = EncryptedStreamBuffer(inputStream, header, keyAndNonce)
        val payloadString = encryptedStreamBuffer.readStringAsUTF8()

        val model = Gson().fromJson(payloadString, PushNotificationModel::class.java)

        // 1. Set all general settings
        PushNotificationSettings.setSettings(username, model)

        // 2. Set all bool-values
        model.boolSettings.forEach { (key: Byte, newValue: Boolean) ->
            val pushNotificationType = PushNotificationType.from(key.toInt())
            // PushNotificationType.from yields null for keys with no matching type, so such
            // entries are skipped without error; for example a map {1: true, 99: false} stores
            // only the first entry if 99 has no type.
            if (pushNotificationType != null) {
                PushNotificationBooleanSettings.setSetting(
                    newValue,
                    pushNotificationType,
                    username
                )
            }
        }
    }

    override fun write(outputStream: DataOutputStream, keyAndNonce: Pair<ByteArray, ByteArray>?): Boolean {
        DebugPrinter.printNetwork("Send push set confirmation")
        // Only the header goes out, with no payload after it, and keyAndNonce is not used here.
        header.writeSelfTo(outputStream)
        return false
    }
}
