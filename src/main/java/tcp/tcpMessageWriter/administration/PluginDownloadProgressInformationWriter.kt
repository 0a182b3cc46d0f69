/*
 * Sends plugin download progress to the client as JSON. Gson serializes the information, which is
 * then encrypted with the key and nonce. A short header goes first, carrying the encrypted byte
 * count, and the payload follows it.
 */
package tcp.tcpMessageWriter.administration

import com.google.gson.Gson

import java.io.DataOutputStream

import pluginUpdate.PluginDownloadProgressInformation

import tcp.TCPMessageHeader
import tcp.opCode.ExternalOpCode
import tcp.protocols.TCPMessageWriter

import unnamed.DebugPrinter

import utility.encrypted

class PluginDownloadProgressInformationWriter(private val information: PluginDownloadProgressInformation): TCPMessageWriter {
	override var header: TCPMessageHeader = TCPMessageHeader.shortHeader(ExternalOpCode.Out.PLUGIN_DOWNLOAD_INFORMATION_PROGRESS.code)

	override fun write(outputStream: DataOutputStream, keyAndNonce: Pair<ByteArray, ByteArray>?): Boolean {

		val jsonData = Gson().toJson(information)
		// printNetwork prints nothing while its constant flag in DebugPrinter is false.
		DebugPrinter.printNetwork("PluginDownloadProgressInformationWriter: $jsonData")
		val payload = jsonData.encrypted(keyAndNonce)

		header.payloadSize = payload.size
		header.writeSelfTo(outputStream)

		outputStream.write(payload)

		return false
	}
}
