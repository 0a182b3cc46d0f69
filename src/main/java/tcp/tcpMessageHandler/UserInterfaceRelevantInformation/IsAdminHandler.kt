/*
 * Answers whether a named player is a server operator with a single encrypted byte. read takes the
 * name and caches the result in isOperator, and the following write sends it as 1 or 0, so write
 * must come after read.
 */
package tcp.tcpMessageHandler.UserInterfaceRelevantInformation

import java.io.DataInputStream
import java.io.DataOutputStream

import org.bukkit.Bukkit

import tcp.TCPMessageHeader
import tcp.opCode.ExternalOpCode
import tcp.protocols.TCPMessageHandler

import unnamed.DebugPrinter

import utility.EncryptedStreamBuffer
import utility.encrypted

class IsAdminHandler : TCPMessageHandler {
    private var isOperator = false
    override var header: TCPMessageHeader = TCPMessageHeader.shortHeader(ExternalOpCode.Out.IS_ADMIN_REPLY.code)

    override fun write(outputStream: DataOutputStream, keyAndNonce: Pair<ByteArray, ByteArray>?): Boolean {
        val payload = (if (isOperator) 1 else 0).toByte().encrypted(keyAndNonce)
        header.payloadSize = payload.size
        header.writeSelfTo(outputStream)
        DebugPrinter.printNetwork("Payload: $payload = $isOperator")
        outputStream.write(payload)
        // False means the reply is a single message.
        return false
    }

    override fun read(header: TCPMessageHeader, inputStream: DataInputStream, keyAndNonce: Pair<ByteArray, ByteArray>?) {
        val encryptedStreamBuffer = EncryptedStreamBuffer(inputStream = inputStream, header = header, keyAndNonce = keyAndNonce)
        val name = encryptedStreamBuffer.readString()
        // Operators are matched by exact, case-sensitive name, and a name with no match yields
        // false.
        val operators = Bukkit.getServer().operators.filter {
            it.name == name
        }
        isOperator = operators.isNotEmpty()
    }

    override val supportsEncryption: Boolean
        get() = true
}
