/*
 * Answers a plugin version request. read asks UpdateManager for an update, then write sends the
 * version information through PluginVersionInformationSender.
 */
package tcp.tcpMessageHandler.administration

import java.io.DataInputStream
import java.io.DataOutputStream

import pluginUpdate.UpdateManager

import tcp.TCPMessageHeader
import tcp.opCode.ExternalOpCode
import tcp.protocols.TCPMessageHandler
import tcp.tcpMessageWriter.administration.PluginVersionInformationSender

/**
 * Responds with a server plugin information message; while a plugin update is downloading
 * or has been downloaded, also sends the download progress information.
 */
class PluginVersionInformationRequestHandler : TCPMessageHandler {

    override val supportsEncryption = true
    override var header: TCPMessageHeader = TCPMessageHeader.shortHeader(ExternalOpCode.Out.PLUGIN_VERSION_INFORMATION.code)

    override fun read(header: TCPMessageHeader, inputStream: DataInputStream, keyAndNonce: Pair<ByteArray, ByteArray>?) {
        // The request body is never read from the stream; receiving the message is the only
        // trigger needed.
        UpdateManager.requestUpdate()
    }

    override fun write(outputStream: DataOutputStream, keyAndNonce: Pair<ByteArray, ByteArray>?): Boolean {
        // When no download is running or finished, the sender's own return value is passed on.
        // Otherwise download progress follows the version message and false is returned.
        return if (!UpdateManager.isDownloading && !UpdateManager.hasDownloadedNewVersion) {
            PluginVersionInformationSender().write(outputStream, keyAndNonce)
        } else {
            PluginVersionInformationSender().write(outputStream, keyAndNonce)
            UpdateManager.sendDownloadProgressInformation()
            false
        }
    }

}
