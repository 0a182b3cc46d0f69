/*
 * Stores an iOS push token for the signed-in user through setIOSPushToken, parsing a decrypted
 * token,username payload and ignoring tokens sent for any other username.
 */
package tcp.tcpMessageReader

import database.models.Users

import java.io.DataInputStream

import tcp.TCPMessageHeader
import tcp.protocols.TCPMessageReader

import unnamed.DebugPrinter

import utility.EncryptedStreamBuffer

class PushNotificationTokenReader(private val signedInUsername: String) : TCPMessageReader {
    override fun read(
        header: TCPMessageHeader,
        inputStream: DataInputStream,
        keyAndNonce: Pair<ByteArray, ByteArray>?
    ) {
        val encryptedStreamBuffer = EncryptedStreamBuffer(inputStream, header, keyAndNonce)
        val string = encryptedStreamBuffer.readString()
        // "abc,alice" gives token abc and username alice; a payload without a comma has no
        // parts[1], and read throws IndexOutOfBoundsException.
        val parts = string.split(',')
        val token = parts[0]
        val username = parts[1]
        if (username != signedInUsername) {
            DebugPrinter.printNetwork("Push token for another user than the signed-in one. Ignoring...")
            return
        }

        DebugPrinter.printNetwork("Setting ios pushtoken for user")

        // Set the push-token for this user
        Users.getUserBy(username)?.setIOSPushToken(token)
    }
}
