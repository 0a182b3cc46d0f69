/*
 * Builds one conversation reply from a list of conversation rows. The conversation id and both
 * user names come from the first row. Each row's messageId is resolved to a message. The resulting
 * model is turned into JSON with Gson, encrypted with the given key pair, and written after a
 * header whose payload size is set to the encrypted length.
 */
package tcp.tcpMessageWriter

import com.google.gson.Gson

import database.models.Conversation
import database.models.Messages
import database.models.Users

import java.io.DataOutputStream

import tcp.TCPMessageHeader
import tcp.opCode.ExternalOpCode
import tcp.protocols.TCPMessageWriter
import tcp.tcpMessageHandler.conversation.MessagesForConversationHandler

import unnamed.DebugPrinter

import utility.encrypted

class ConversationWithMessagesWriter(private val conversations: List<Conversation>) : TCPMessageWriter {

    override var header = TCPMessageHeader.shortHeader(ExternalOpCode.Out.CONVERSATION_WITH_MESSAGES.code)

    override fun write(outputStream: DataOutputStream, keyAndNonce: Pair<ByteArray, ByteArray>?): Boolean {
        // An empty list writes nothing at all, not even the header.
        if (conversations.isNotEmpty()) {
            // A null user id is looked up as -1; if either lookup finds no user, that name is
            // null.
            val usernameA = Users.getUserBy(conversations.first().userAId ?: -1)?.username
            val usernameB = Users.getUserBy(conversations.first().userBId ?: -1)?.username
            if (usernameA == null || usernameB == null) {
                // Only conversation id 0 may go out with a missing user name; any other id returns
                // false before anything reaches the stream.
                if (conversations.first().conversationId == 0) {
                    // conversation id 0 is sent even without both users
                } else {
                    DebugPrinter.printNetwork("Invalid payload. Could not send conversation with not existing users.")
                    return false
                }
            }
            // Rows whose sender has no username are dropped, so three rows with one unknown sender
            // give two entries. A missing recipient stays null, missing text becomes "" and a
            // missing date becomes 0.
            val messages =
                conversations.mapNotNull {
                    val message = Messages.getMessageBy(it.messageId)
                    DebugPrinter.printNetwork("Creating date: ${message?.creationDate}")
                    MessagesForConversationHandler.MessageModel(
                        Users.getUserBy(message?.userIdFrom ?: -1)?.username
                            ?: return@mapNotNull null,
                        Users.getUserBy(message?.userIdTo ?: -1)?.username,
                        message?.message ?: "",
                        message?.creationDate ?: 0
                    )
                }
            DebugPrinter.printNetwork("Sending messages: $messages, username: $usernameA, username: $usernameB")
            val model =
                MessagesForConversationHandler.Model(
                    conversations.first().conversationId,
                    usernameA,
                    usernameB,
                    messages
                )
            DebugPrinter.printNetwork("Model: $model")
            val jsonData = Gson().toJson(model)
            DebugPrinter.printNetwork("JSON: $jsonData")
            val payload = jsonData.encrypted(keyAndNonce)
            // The size must be set from the encrypted bytes before writeSelfTo, so the header
            // matches the payload that follows.
            header.payloadSize = payload.size
            header.writeSelfTo(outputStream)
            outputStream.write(payload)
        }
        // false is returned both after a full write and when the list is empty.
        return false
    }
}
