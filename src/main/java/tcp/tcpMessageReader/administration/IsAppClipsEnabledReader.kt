/*
 * Stores the IS_ALL_CLIPS_ALLOWED flag sent in the message. read decrypts a single boolean from
 * the payload with the session key and nonce, writes it to the settings and sends nothing back.
 */
package tcp.tcpMessageReader.administration

import database.models.MineConnectSettingType
import database.models.MineConnectSettings

import java.io.DataInputStream

import tcp.TCPMessageHeader
import tcp.protocols.TCPMessageReader

import utility.EncryptedStreamBuffer

/**
 * Payload: one boolean byte, stored as the app-clips setting. Nothing is sent back.
 */
class IsAppClipsEnabledReader : TCPMessageReader {
    override fun read(header: TCPMessageHeader, inputStream: DataInputStream, keyAndNonce: Pair<ByteArray, ByteArray>?) {
        val isEnabled = EncryptedStreamBuffer(inputStream, header, keyAndNonce).readBoolean()
        MineConnectSettings.setBooleanForType(MineConnectSettingType.IS_ALL_CLIPS_ALLOWED, isEnabled)
    }
}
