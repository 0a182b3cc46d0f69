package tcp.tcpMessageReader

import database.models.Conversations

import java.io.DataInputStream

import tcp.TCPMessageHeader
import tcp.protocols.TCPMessageReader

import unnamed.DebugPrinter

import utility.EncryptedStreamBuffer

/**
 * Payload: the conversation id (Int). Nothing is sent back.
 */
class DeleteConversationReader : TCPMessageReader {
    override fun read(header: TCPMessageHeader, inputStream: DataInputStream, keyAndNonce: Pair<ByteArray, ByteArray>?) {
        val conversationId = EncryptedStreamBuffer(inputStream, header, keyAndNonce).readInt()
        DebugPrinter.printNetwork("Deleting conversation $conversationId")
        Conversations.delete(conversationId)
    }
}
