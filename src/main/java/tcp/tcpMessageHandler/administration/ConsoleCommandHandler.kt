/*
 * Runs a console command sent by a client. read decrypts the command string and executes it
 * through PluginCommunication while holding the plugin instance's lock. It then queues a separate
 * reply message, addressed to username, on the public socket. Because that reply comes from
 * ConsoleCommandReplyWriter, this handler's own write sends nothing.
 */
package tcp.tcpMessageHandler.administration

import java.io.DataInputStream
import java.io.DataOutputStream

import galtaVik.PluginCommunication

import tcp.TCPMessageHeader
import tcp.TCPSocketManager
import tcp.opCode.ExternalOpCode
import tcp.protocols.TCPMessageHandler
import tcp.protocols.TCPMessageHandlerBuilder
import tcp.protocols.TCPMessageReader
import tcp.protocols.TCPMessageWriter
import tcp.tcpMessageReader.NullReader
import tcp.tcpMessageWriter.administration.ConsoleCommandReplyWriter

import unnamed.MineConnectServer
import unnamed.MineConnectServerPlugin

import utility.EncryptedStreamBuffer
import utility.LogReader

/**
 * Reads command string from EncryptedStreamBuffer and executes it on the server, then enqueues a reply for the user.
 * Additionally, performs a log read after executing the command.
 */
class ConsoleCommandHandler (val username: String) : TCPMessageHandler {

    override var header : TCPMessageHeader = TCPMessageHeader.shortHeader(ExternalOpCode.Out.CONSOLE_COMMAND_REPLY.code)

    override val supportsEncryption = true

    /**
     * Stays null if no plugin instance exists when read runs; in that case no command is executed
     * and no reply is queued.
     */
    var successful : Boolean? = null
    var outputStream : DataOutputStream? = null

    override fun write(outputStream: DataOutputStream, keyAndNonce: Pair<ByteArray, ByteArray>?) : Boolean {
        return false
    }

    override fun read(header: TCPMessageHeader, inputStream: DataInputStream, keyAndNonce: Pair<ByteArray, ByteArray>?) {
        val stringBuffer = EncryptedStreamBuffer(inputStream, header, keyAndNonce)

        val commandString = stringBuffer.readString()

        MineConnectServerPlugin.shared?.let {
            // Executing, queuing the reply and reading the log share one lock, so concurrent
            // commands cannot interleave their results and log reads.
            synchronized(it) {
                successful = PluginCommunication.executeCommand(commandString)
                // A null result is reported to the client as a failure.
                MineConnectServer.publicSocket?.enqueue(TCPMessageHandlerBuilder(ConsoleCommandReplyWriter(successful ?: false), NullReader(), true), username)

                LogReader.currentReader?.readLines()
            }
        }
    }

}
