/*
 * Reads nothing from the incoming message; the header, stream and key are all ignored, and the
 * only action is UpdateManager.restart().
 */
package tcp.tcpMessageReader.administration

import java.io.DataInputStream

import pluginUpdate.UpdateManager

import tcp.TCPMessageHeader
import tcp.protocols.TCPMessageReader

class PluginInstallReader : TCPMessageReader {
    override fun read(header: TCPMessageHeader, inputStream: DataInputStream, keyAndNonce: Pair<ByteArray, ByteArray>?) {
        UpdateManager.restart()
    }
}
