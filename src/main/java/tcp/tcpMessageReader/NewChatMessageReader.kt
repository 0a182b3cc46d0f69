/*
 * Accepts a chat message sent by the signed-in client and fans it out. read decrypts a UTF-8 JSON
 * payload into Model and drops it, only logging, unless four checks pass: the sender is the
 * signed-in user, the sender exists, the sender may write to chat and, for a private message, the
 * receiver is known. Storing and delivery run later on the database thread. There the message is
 * saved and attached to a conversation, and that conversation is reloaded and forwarded to the
 * plugin, push notifications and the public socket. A null or empty toUsername selects the global
 * chat path.
 */
package tcp.tcpMessageReader

import com.google.gson.Gson

import database.MineDB
import database.models.Conversations
import database.models.Messages
import database.models.Users

import java.io.DataInputStream

import galtaVik.PluginCommunication

import tcp.TCPMessageHeader
import tcp.protocols.TCPMessageHandlerBuilder
import tcp.protocols.TCPMessageReader
import tcp.tcpMessageWriter.ConversationWithMessagesWriter

import unnamed.DebugPrinter
import unnamed.MineConnectServer

import utility.EncryptedStreamBuffer
import utility.PushNotificationManager

class NewChatMessageReader(private val signedInUsername: String) : TCPMessageReader {
    override fun read(
        header: TCPMessageHeader,
        inputStream: DataInputStream,
        keyAndNonce: Pair<ByteArray, ByteArray>?
    ) {
        DebugPrinter.printNetwork("")
        DebugPrinter.printNetwork("=====")
        DebugPrinter.printNetwork("Handling new chat message from client")
        val encryptedStreamBuffer = EncryptedStreamBuffer(inputStream, header, keyAndNonce)
        val dataString = encryptedStreamBuffer.readStringAsUTF8()
        DebugPrinter.printBytes("DataString: $dataString")
        val model = Gson().fromJson(dataString, Model::class.java)
        DebugPrinter.printNetwork("Created model form json string $dataString")

        // Comparing against the username fixed at construction stops a client from posting as
        // someone else.
        if (model.fromUsername != signedInUsername) {
            DebugPrinter.printNetwork("Messages from another user than the signed-in one will be ignored")
            return
        }
        val sender = Users.getUserBy(model.fromUsername) ?: run {
            DebugPrinter.printNetwork("Messages without a sender will be ignored")
            return
        }

        if (!sender.isAllowedToWriteToChat()) {
            DebugPrinter.printNetwork("User is not allowed to write to chat. Ignoring attempt...")
            return
        }

        // Either a private chat message {message, fromUsername, toUsername}
        // Or the global chat message {message, fromUsername, null}
        val toUserId: Int? = model.toUsername?.let { Users.getIdOf(it) }
        // An empty toUsername passes this check and is later handled as a global message, matching
        // the isNullOrEmpty test inside the queued block.
        if (!model.toUsername.isNullOrEmpty() && toUserId == null) {
            DebugPrinter.printNetwork("Private messages to an unknown user will be ignored")
            return
        }

        // The block runs asynchronously on the database thread's queue, so read returns before the
        // message is stored or delivered; sender, toUserId and model are captured by the closure.
        MineDB.dbThread.addToQueue {
            // Send the message to database
            val newMessageId = Messages.add(sender.id.value, toUserId, model.message)
            val conversationId = Conversations.writeToConversation(newMessageId, sender.id.value, toUserId)
            val freshConversation =
                Conversations.getConversationWithMessages(conversationId, 1, 0)

            if (!model.toUsername.isNullOrEmpty()) {
                // Handle private chat
                val receiverUsername = model.toUsername!!
                // The receiver is looked up again inside the queued work; if it is missing by
                // then, the plugin and push steps are skipped but the conversation is still
                // enqueued on the socket.
                val receiver = Users.getUserBy(receiverUsername)
                if (receiver != null) {
                    PluginCommunication.writePrivateChat(
                        model.message,
                        receiver.username,
                        sender.username
                    )
                    PushNotificationManager.sendPrivateChatEvent(
                        receiver.id.value, sender.id.value, sender.username, model.message
                    )
                }
                // publicSocket may be null, in which case the safe call sends nothing; the private
                // conversation is enqueued with the receiver and sender usernames, while the
                // global branch below passes null for both.
                MineConnectServer.publicSocket?.enqueue(
                    TCPMessageHandlerBuilder(
                        ConversationWithMessagesWriter(freshConversation),
                        NullReader(),
                        true
                    ),
                    model.toUsername,
                    model.fromUsername
                )
            } else {
                // Handle the global chat message
                PluginCommunication.writeToGlobalChat(model.message, sender.username)
                PushNotificationManager.sendChatEvent(
                    sender.id.value,
                    sender.username,
                    model.message
                )
                MineConnectServer.publicSocket?.enqueue(
                    TCPMessageHandlerBuilder(
                        ConversationWithMessagesWriter(freshConversation),
                        NullReader(),
                        true
                    ),
                    null,
                    null
                )
            }
            DebugPrinter.printNetwork("=====")
            DebugPrinter.printNetwork("")
        }

    }

    /**
     * Gson fills these properties by matching JSON keys to their names, so renaming one changes
     * the expected wire format.
     */
    class Model(
        val conversationId: Int,
        val fromUsername: String,
        val toUsername: String?,
        val message: String,
        val date: Double
    )
}
