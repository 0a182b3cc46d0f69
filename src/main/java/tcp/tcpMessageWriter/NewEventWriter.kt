/*
 * Follows the chat writer's flow under the new-event reply code. The event string is encrypted,
 * the header takes the encrypted length, and the header and payload are written in that order.
 */
package tcp.tcpMessageWriter

import java.io.DataOutputStream

import tcp.TCPMessageHeader
import tcp.opCode.ExternalOpCode
import tcp.protocols.TCPMessageWriter

import unnamed.DebugPrinter

import utility.encrypted

class NewEventWriter(private val eventString: String) : TCPMessageWriter {
    override var header: TCPMessageHeader = TCPMessageHeader.shortHeader(ExternalOpCode.Out.NEW_EVENT_REPLY.code)

    override fun write(outputStream: DataOutputStream, keyAndNonce: Pair<ByteArray, ByteArray>?): Boolean {
        val payload = eventString.encrypted(keyAndNonce)
        header.payloadSize = payload.size
        header.writeSelfTo(outputStream)
        outputStream.write(payload)
        return false
    }

    /**
     * Logs once at construction, before any write call.
     */
    init {
        DebugPrinter.printNetwork("Created new EventWriter with string: $eventString")
    }
}
