/*
 * Sends the given string as one message. write encrypts it with the key pair, sets the header's
 * payload size to the encrypted length, then writes the header and the payload.
 */
package tcp.tcpMessageWriter

import java.io.DataOutputStream

import tcp.TCPMessageHeader
import tcp.opCode.ExternalOpCode
import tcp.protocols.TCPMessageWriter

import unnamed.DebugPrinter

import utility.encrypted

class NewChatMessageWriter(private val messageString: String) : TCPMessageWriter {
    override var header: TCPMessageHeader = TCPMessageHeader.shortHeader(ExternalOpCode.Out.NEW_CHAT_MESSAGE_REPLY.code)

    override fun write(outputStream: DataOutputStream, keyAndNonce: Pair<ByteArray, ByteArray>?): Boolean {
        val payload = messageString.encrypted(keyAndNonce)
        // Setting the size before writeSelfTo keeps the header's length equal to the bytes written
        // after it.
        header.payloadSize = payload.size
        header.writeSelfTo(outputStream)
        outputStream.write(payload)
        return false
    }

    init {
        DebugPrinter.printNetwork("Created new ChatMessageWriter with string: $messageString")
    }
}
