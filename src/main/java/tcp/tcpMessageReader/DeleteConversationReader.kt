/*
 * Deletes one of the sender's conversations when the message arrives; read does all the work, and
 * no reply is written.
 */
package tcp.tcpMessageReader

import database.models.Conversations
import database.models.Users

import java.io.DataInputStream

import tcp.TCPMessageHeader
import tcp.protocols.TCPMessageReader

import unnamed.DebugPrinter

import utility.EncryptedStreamBuffer

/**
 * Payload: the conversation id (Int). Nothing is sent back; only the user's own conversations are
 * deleted.
 */
class DeleteConversationReader(private val username: String) : TCPMessageReader {
    override fun read(header: TCPMessageHeader, inputStream: DataInputStream, keyAndNonce: Pair<ByteArray, ByteArray>?) {
        // The id is read before any check, so the payload is consumed even when the request is
        // then dropped.
        val conversationId = EncryptedStreamBuffer(inputStream, header, keyAndNonce).readInt()
        val userId = Users.getIdOf(username) ?: return
        // The != true test drops both a user whose conversation list is null and an id not in the
        // list; for example, ids [0, 7] with a request for 9 return here.
        if (Conversations.getConversationIds(userId)?.contains(conversationId) != true) return
        DebugPrinter.printNetwork("Deleting conversation $conversationId")
        Conversations.delete(conversationId)
    }
}
