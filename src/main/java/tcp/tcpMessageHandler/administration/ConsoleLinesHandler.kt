/*
 * Serves a client's request for recent console lines. read decodes two bytes and passes them to
 * LogReader.last, the first byte as its first argument and the second as the offset, and stores
 * the returned lines. write later drains that list in order, sending each line as its own
 * ConsoleLineWriter message. write sends nothing unless read has filled the list first.
 */
package tcp.tcpMessageHandler.administration

import java.io.DataInputStream
import java.io.DataOutputStream

import tcp.TCPMessageHeader
import tcp.opCode.ExternalOpCode
import tcp.protocols.TCPMessageHandler
import tcp.tcpMessageWriter.administration.ConsoleLineWriter

import unnamed.DebugPrinter

import utility.ConsoleLine
import utility.EncryptedStreamBuffer
import utility.LogReader

/**
 * Will read most recent messages from server log and write them to the stream that has been provided.
 */
class ConsoleLinesHandler(val username: String): TCPMessageHandler {

    override var header: TCPMessageHeader = TCPMessageHeader.shortHeader(ExternalOpCode.Out.CONSOLE_LINE.code)

    /**
     * Each read replaces this list; it is empty when no LogReader exists.
     */
    private var consoleLinesToWrite: ArrayList<ConsoleLine> = ArrayList()

    override val supportsEncryption = true

    override fun read(header: TCPMessageHeader, inputStream: DataInputStream, keyAndNonce: Pair<ByteArray, ByteArray>?) {
        val streamBuffer = EncryptedStreamBuffer(inputStream, header, keyAndNonce)

        streamBuffer.readByte().let {
            streamBuffer.readByte().toInt().let { offset ->
                consoleLinesToWrite = ArrayList(LogReader.currentReader?.last(it.toInt(), offset) ?: listOf())
            }
        }
    }

    override fun write(outputStream: DataOutputStream, keyAndNonce: Pair<ByteArray, ByteArray>?): Boolean {
        while (consoleLinesToWrite.size > 0) {
            DebugPrinter.printNetwork("Writing new console line after request")
            ConsoleLineWriter(consoleLinesToWrite.first()).write(outputStream, keyAndNonce)
            // A line is removed only after it is written, so if a write throws, that line and the
            // rest stay queued.
            consoleLinesToWrite.removeAt(0)
        }

        return false
    }
}
