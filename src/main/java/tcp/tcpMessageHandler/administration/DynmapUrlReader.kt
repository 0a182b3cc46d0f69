/*
 * Receives an encrypted string from a client and stores it as the DYNMAP setting in
 * MineConnectSettings, replacing any earlier value. This class only reads and never replies.
 */
package tcp.tcpMessageHandler.administration

import database.models.MineConnectSettingType
import database.models.MineConnectSettings

import java.io.DataInputStream

import tcp.TCPMessageHeader
import tcp.protocols.TCPMessageReader

import unnamed.DebugPrinter

import utility.EncryptedStreamBuffer

class DynmapUrlReader : TCPMessageReader {

    override fun read(header: TCPMessageHeader, inputStream: DataInputStream, keyAndNonce: Pair<ByteArray, ByteArray>?) {
        val streamBuffer = EncryptedStreamBuffer(inputStream, header, keyAndNonce)

        val url = streamBuffer.readString()
        DebugPrinter.printNetwork("DynmapUrlReader: " + url)
        MineConnectSettings.setStringForType(MineConnectSettingType.DYNMAP, url)
    }
}
