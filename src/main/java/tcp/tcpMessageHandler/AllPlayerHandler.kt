/*
 * Streams one PLAYER_INFO_REPLY message per stored user, ordered by last online date. read loads
 * the queue and takes the first user, then each write sends the current user and moves on to the
 * next. The caller keeps calling write while it returns true. With users A, B and C, read takes A,
 * the first write sends A and returns true, the second sends B and returns true, and the third
 * sends C and returns false.
 */
package tcp.tcpMessageHandler

import database.models.User
import database.models.Users

import java.io.DataInputStream
import java.io.DataOutputStream

import kotlin.text.Charsets

import tcp.TCPMessageHeader
import tcp.opCode.ExternalOpCode
import tcp.protocols.TCPMessageHandler

import unnamed.DebugPrinter

import utility.encrypted

class AllPlayerHandler : TCPMessageHandler {
    override val supportsEncryption: Boolean = true

    /**
     * One header object is reused for every user, and write overwrites its payloadSize each time.
     */
    override var header: TCPMessageHeader = TCPMessageHeader.shortHeader(ExternalOpCode.Out.PLAYER_INFO_REPLY.code)
    private var users = arrayListOf<User>()
    private var currentUser: User? = null
    private val charset = Charsets.UTF_16

    /**
     * Removes the head of the queue and makes it current, and sets currentUser to null once the
     * queue is empty.
     */
    private fun setNextUser() {
        val user = users.firstOrNull()
        DebugPrinter.printNetwork("Set user: ${user?.id}")
        if (user != null) {
            users.removeAt(0)
        }
        currentUser = user
    }

    override fun write(outputStream: DataOutputStream, keyAndNonce: Pair<ByteArray, ByteArray>?): Boolean {
        DebugPrinter.printNetwork("Sending player info for player: ${currentUser?.id?.value ?: -1}")

        // With no current user, -1 is passed as the id; if no string comes back, write returns
        // false without writing anything, which ends the sequence.
        val stringToSend = Users.getStringToSendFrom(currentUser?.id?.value ?: -1) ?: return false
        val convertedOutputStream = stringToSend.toByteArray(charset)

        DebugPrinter.printNetwork("Writing user: ${currentUser?.id}")

        val encryptedText = convertedOutputStream.encrypted(keyAndNonce)

        // The size must be the encrypted length and must be set before the header is written,
        // because the header goes onto the stream ahead of the payload.
        header.payloadSize = encryptedText.size
        header.writeSelfTo(outputStream)

        outputStream.write(encryptedText)

        // returns true while further users remain to be sent
        setNextUser()
        return currentUser != null
    }

    override fun read(header: TCPMessageHeader, inputStream: DataInputStream, keyAndNonce: Pair<ByteArray, ByteArray>?) {
        users = Users.getUsersSortedByLastOnlineDate()
        setNextUser()
    }
}
