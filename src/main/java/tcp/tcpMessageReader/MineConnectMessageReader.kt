/*
 * Decrypts a single string from the incoming message, logs it and hands it unchanged to
 * PluginCommunication.writeMineConnectMessage; the reader keeps no state and writes nothing back
 * to the client.
 */
package tcp.tcpMessageReader

import java.io.DataInputStream

import galtaVik.PluginCommunication

import tcp.TCPMessageHeader
import tcp.protocols.TCPMessageReader

import unnamed.DebugPrinter

import utility.EncryptedStreamBuffer

class MineConnectMessageReader : TCPMessageReader {

    override fun read(
        header: TCPMessageHeader,
        inputStream: DataInputStream,
        keyAndNonce: Pair<ByteArray, ByteArray>?
    ) {
        val encryptedStreamBuffer = EncryptedStreamBuffer(inputStream, header, keyAndNonce)
        val message = encryptedStreamBuffer.readString()
        DebugPrinter.printNetwork("MineConnectMessage: $message")
        PluginCommunication.writeMineConnectMessage(message)
    }
}
