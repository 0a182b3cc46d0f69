/*
 * Reads a version string, decoded as UTF-8, from an encrypted message and passes it to
 * UpdateManager.download. No reply is written here.
 */
package tcp.tcpMessageHandler.administration

import java.io.DataInputStream

import pluginUpdate.UpdateManager

import tcp.TCPMessageHeader
import tcp.protocols.TCPMessageReader

import utility.EncryptedStreamBuffer

class PluginUpdateHandler : TCPMessageReader {

    override fun read(header: TCPMessageHeader, inputStream: DataInputStream, keyAndNonce: Pair<ByteArray, ByteArray>?) {
        val streamBuffer = EncryptedStreamBuffer(inputStream, header, keyAndNonce)
        val versionString = streamBuffer.readStringAsUTF8()
        UpdateManager.download(versionString)
    }

}
