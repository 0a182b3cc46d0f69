/*
 * Sends two player counts as one encrypted payload. The online count and the count joined in the
 * last week are concatenated in that order, encrypted, and written after a header sized to the
 * encrypted length.
 */
package tcp.tcpMessageWriter

import database.models.Users

import java.io.DataOutputStream

import tcp.TCPMessageHeader
import tcp.opCode.ExternalOpCode
import tcp.protocols.TCPMessageWriter

import unnamed.DebugPrinter

import utility.encrypted
import utility.toByteArray

class NumberOfOnlinePlayerChangedWriter : TCPMessageWriter {
    /**
     * Both counts are read when the writer is constructed, so a later write sends those values
     * rather than fresh ones.
     */
    private val numberOfOnlinePlayers = Users.numberOfOnlinePlayers()
    private val numberOfLastWeekPlayed = Users.numberOfPlayersJoinedLastWeek()
    private val payload = numberOfOnlinePlayers.toByteArray() + numberOfLastWeekPlayed.toByteArray()

    override var header: TCPMessageHeader =
        TCPMessageHeader.shortHeader(ExternalOpCode.Out.NUMBER_OF_ONLINE_PLAYERS_CHANGED.code)

    override fun write(outputStream: DataOutputStream, keyAndNonce: Pair<ByteArray, ByteArray>?): Boolean {
        DebugPrinter.printNetwork("NumberOfOnlinePLayers: $numberOfOnlinePlayers")
        DebugPrinter.printNetwork("NumberOfPlayersJoinedLastWeek: $numberOfLastWeekPlayed")
        val encrypted = payload.encrypted(keyAndNonce)
        header.payloadSize = encrypted.size
        header.writeSelfTo(outputStream)
        outputStream.write(encrypted)
        return false
    }
}
