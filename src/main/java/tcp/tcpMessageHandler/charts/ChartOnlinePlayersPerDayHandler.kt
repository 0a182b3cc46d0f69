package tcp.tcpMessageHandler.charts

import com.google.gson.Gson

import database.models.UserOnlineTimes

import java.io.DataInputStream
import java.io.DataOutputStream

import tcp.TCPMessageHeader
import tcp.opCode.ExternalOpCode
import tcp.protocols.TCPMessageHandler

import utility.encrypted

/**
 * The request has no payload. Reply payload: JSON list of {"date": day start in seconds, "count":
 * players online that day} from the first recorded login until today, as an encrypted UTF-16 string.
 */
class ChartOnlinePlayersPerDayHandler : TCPMessageHandler {
    override val supportsEncryption = true
    override var header = TCPMessageHeader.shortHeader(ExternalOpCode.Out.CHART_DATA_ONLINE_PLAYERS_PER_DAY.code)

    override fun read(header: TCPMessageHeader, inputStream: DataInputStream, keyAndNonce: Pair<ByteArray, ByteArray>?) {}

    override fun write(outputStream: DataOutputStream, keyAndNonce: Pair<ByteArray, ByteArray>?): Boolean {
        val payload = Gson().toJson(UserOnlineTimes.onlinePlayersPerDay()).encrypted(keyAndNonce)
        header.payloadSize = payload.size
        header.writeSelfTo(outputStream)
        outputStream.write(payload)
        return false
    }
}
