/*
 * Sends the signed-in user's conversation ids as one encrypted int array and ignores anything
 * read. write looks up the user id, fetches the ids and encrypts them, writing the header only
 * after the payload size is known.
 */
package tcp.tcpMessageHandler.conversation

import database.models.Conversations
import database.models.Users
import java.io.DataInputStream
import java.io.DataOutputStream
import tcp.TCPMessageHeader
import tcp.opCode.ExternalOpCode
import tcp.protocols.TCPMessageHandler
import unnamed.DebugPrinter
import utility.encrypted

class AllConversationsHandler(val username: String) : TCPMessageHandler {
    override val supportsEncryption: Boolean = true
    override var header = TCPMessageHeader.shortHeader(ExternalOpCode.Out.ALL_CONVERSATIONS_REPLY.code)
    override fun write(outputStream: DataOutputStream, keyAndNonce: Pair<ByteArray, ByteArray>?): Boolean {
        // An unknown user or a null id list returns before anything is written, so no header is
        // sent at all.
        val userId = Users.getIdOf(username) ?: return false
        val conversationIDs = Conversations.getConversationIds(userId) ?: return false
        DebugPrinter.printNetwork(conversationIDs.toString())
        // Without a key the reply is skipped entirely rather than sent in plain form.
        val inputAsBytes = keyAndNonce?.let { conversationIDs.toIntArray().encrypted(it) } ?: return false
        DebugPrinter.printNetwork(conversationIDs.toIntArray().toString())
        DebugPrinter.printNetwork("List $conversationIDs")
        header.payloadSize = inputAsBytes.size
        header.writeSelfTo(outputStream)
        outputStream.write(inputAsBytes)
        // Returns false on success as well as on the early exits.
        return false
    }

    override fun read(header: TCPMessageHeader, inputStream: DataInputStream, keyAndNonce: Pair<ByteArray, ByteArray>?) {}
}
