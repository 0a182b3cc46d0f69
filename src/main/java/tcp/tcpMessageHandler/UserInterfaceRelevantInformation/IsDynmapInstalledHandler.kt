/*
 * Tells a client whether the Dynmap setting is enabled, replying on one opcode with either the
 * configured map URL or an encrypted Boolean false. The request carries no payload, so read does
 * nothing and the answer is worked out fresh in write.
 */
package tcp.tcpMessageHandler.UserInterfaceRelevantInformation

import database.models.MineConnectSettingType
import database.models.MineConnectSettings

import java.io.DataInputStream
import java.io.DataOutputStream

import tcp.TCPMessageHeader
import tcp.opCode.ExternalOpCode
import tcp.protocols.TCPMessageHandler

import unnamed.DebugPrinter

import utility.encrypted

class IsDynmapInstalledHandler : TCPMessageHandler {
    override var header: TCPMessageHeader = TCPMessageHeader.shortHeader(ExternalOpCode.Out.IS_DYNMAP_INSTALLED.code)

    override fun read(header: TCPMessageHeader, inputStream: DataInputStream, keyAndNonce: Pair<ByteArray, ByteArray>?) {
    }
    override fun write(outputStream: DataOutputStream, keyAndNonce: Pair<ByteArray, ByteArray>?): Boolean {
        val isDynmapInstalled = MineConnectSettings.isEnabled(MineConnectSettingType.DYNMAP)
        // Both branches use the same header, so the client tells the two cases apart only by the
        // payload: a URL string or the encoded false.
        if(isDynmapInstalled) {
            val payload = MineConnectSettings.getDynmapURL().encrypted(keyAndNonce)
            header.payloadSize = payload.size
            header.writeSelfTo(outputStream)
            DebugPrinter.printNetwork("Dynmap url is ${MineConnectSettings.getDynmapURL()}")
            outputStream.write(payload)
        } else {
            val payload = isDynmapInstalled.encrypted(keyAndNonce)
            header.payloadSize = payload.size
            header.writeSelfTo(outputStream)
            DebugPrinter.printNetwork("Dynmap is not installed")
            outputStream.write(payload)
        }
        // Always one message, so false stops further writes.
        return false
    }

    override val supportsEncryption: Boolean
        get() = true
}
