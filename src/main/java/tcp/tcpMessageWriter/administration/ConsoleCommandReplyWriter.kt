/*
 * Sends the client a one-byte reply saying whether a console command succeeded: the flag becomes 1
 * or 0, is encrypted, and follows a short header.
 */
package tcp.tcpMessageWriter.administration

import java.io.DataOutputStream

import tcp.TCPMessageHeader
import tcp.opCode.ExternalOpCode
import tcp.protocols.TCPMessageWriter

import unnamed.DebugPrinter

import utility.encrypted

class ConsoleCommandReplyWriter(val successful: Boolean): TCPMessageWriter {

	override var header: TCPMessageHeader = TCPMessageHeader.shortHeader(ExternalOpCode.Out.CONSOLE_COMMAND_REPLY.code)

	override fun write(outputStream: DataOutputStream, keyAndNonce: Pair<ByteArray, ByteArray>?): Boolean {

		val payload = (if (successful) 1 else 0).toByte().encrypted(keyAndNonce)

		// The size is set before writeSelfTo so the header carries the encrypted length, not the
		// single plain byte.
		header.payloadSize = payload.size
		header.writeSelfTo(outputStream)

		DebugPrinter.printNetwork("Payload: $payload = $successful")

		outputStream.write(payload)

		return false
	}
}
