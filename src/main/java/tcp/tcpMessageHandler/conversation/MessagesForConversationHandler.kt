/*
 * Serves one page of messages for a conversation the requester may see. read takes the
 * conversation id, count and offset, checks access and loads the matching conversations into a
 * private list. write hands that list to ConversationWithMessagesWriter. If read rejects the
 * request or never runs, the list stays empty and that empty list is what gets written.
 */
package tcp.tcpMessageHandler.conversation

import database.models.Conversation
import database.models.Conversations
import database.models.Users
import java.io.DataInputStream
import java.io.DataOutputStream
import tcp.TCPMessageHeader
import tcp.opCode.ExternalOpCode
import tcp.protocols.TCPMessageHandler
import tcp.tcpMessageWriter.ConversationWithMessagesWriter
import unnamed.DebugPrinter
import utility.EncryptedStreamBuffer

class MessagesForConversationHandler(val username: String): TCPMessageHandler {
    class Model(
        val conversationId: Int,
        val nameA: String?,
        val nameB: String?,
        val messages: List<MessageModel>
    )

    class MessageModel(
        val usernameFrom: String,
        val usernameTo: String?,
        val message: String,
        val date: Long
    )

    override var header = TCPMessageHeader.shortHeader(ExternalOpCode.Out.CONVERSATION_WITH_MESSAGES.code)
    /**
     * Filled only by a read that passes the checks, and left as the empty list otherwise.
     */
    private var conversations = emptyList<Conversation>()
    override val supportsEncryption: Boolean = true
    val id = 0
    override fun read(header: TCPMessageHeader, inputStream: DataInputStream, keyAndNonce: Pair<ByteArray, ByteArray>?) {
        val streamBuffer = EncryptedStreamBuffer(inputStream, header, keyAndNonce)
        // The three ints must arrive in this order: conversation id, count, offset.
        val conversationID = streamBuffer.readInt()
        val count = streamBuffer.readInt()
        val offset = streamBuffer.readInt()
        // Only the global chat (0) and the user's own conversations are sent
        val userId = Users.getIdOf(username) ?: return
        // Id 0 passes without a lookup, and id 7 passes only if the user's id list contains 7. A
        // null list makes the comparison false, so the request is rejected.
        if (conversationID != 0 && Conversations.getConversationIds(userId)?.contains(conversationID) != true) return
        conversations = Conversations.getConversationWithMessages(conversationID, count, offset)
        DebugPrinter.printNetwork(conversations.toString())
    }

    override fun write(outputStream: DataOutputStream, keyAndNonce: Pair<ByteArray, ByteArray>?): Boolean {
        // The writer's return value is passed through unchanged.
        return ConversationWithMessagesWriter(conversations).write(outputStream, keyAndNonce)
    }
}
