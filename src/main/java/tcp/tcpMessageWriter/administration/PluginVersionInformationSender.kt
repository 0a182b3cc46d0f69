/*
 * Sends the client the plugin's current version and the versions known to UpdateManager as one
 * encrypted JSON message. The current version and the version list go into a
 * VersionInformationForClient. Gson serializes it, and the result is encrypted. A short header
 * with the encrypted size is written before the bytes.
 */
package tcp.tcpMessageWriter.administration

import com.google.gson.Gson

import java.io.DataOutputStream

import pluginUpdate.UpdateManager
import pluginUpdate.VersionInformationForClient

import tcp.TCPMessageHeader
import tcp.opCode.ExternalOpCode
import tcp.protocols.TCPMessageWriter

import unnamed.DebugPrinter
import unnamed.MineConnectServerPlugin

import utility.encrypted

class PluginVersionInformationSender: TCPMessageWriter {
	override var header: TCPMessageHeader = TCPMessageHeader.shortHeader(ExternalOpCode.Out.PLUGIN_VERSION_INFORMATION.code)

	override fun write(outputStream: DataOutputStream, keyAndNonce: Pair<ByteArray, ByteArray>?): Boolean {

		DebugPrinter.printNetwork("PluginVersionInformationSender: Writing versions to client: ${UpdateManager.versions}")

		// Falls back to "0.0.0" when the plugin instance, its description or its version is null.
		val version = MineConnectServerPlugin.shared?.description?.version ?: "0.0.0"

		val information = VersionInformationForClient(
			version,
			UpdateManager.versions
		)

		DebugPrinter.printNetwork("PluginVersionInformationSender: " +
			"CurrentVersion $version" +
			"\n" +
			"Information: $information"
		)

		val json = Gson().toJson(information)
		val encrypted = json.encrypted(keyAndNonce)
		header.payloadSize = encrypted.size
		header.writeSelfTo(outputStream)
		outputStream.write(encrypted)

		return false
	}

}
