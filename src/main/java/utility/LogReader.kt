/*
 * Polls the server's latest log file every five seconds, keeps its lines in memory and forwards
 * each newly seen line to connected operators over the public socket. The timer started in init
 * calls readLines, which rereads the whole file and appends only the lines past those already
 * held. last returns recent slices from the same list. The timer thread and callers of last share
 * lines, sentLines and latestWriteToLines, so both entry points are synchronized. stopReading ends
 * the polling for good, because a cancelled Timer cannot be rescheduled.
 */
package utility

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask
import java.util.logging.Level

import kotlin.collections.emptyList

import org.bukkit.Bukkit
import org.bukkit.OfflinePlayer
import org.joda.time.DateTime

import tcp.protocols.TCPMessageHandlerBuilder
import tcp.tcpMessageReader.NullReader
import tcp.tcpMessageWriter.administration.ConsoleLineWriter

import unnamed.MineConnectServer

class LogReader {

    /**
     * The path is relative to the working directory of the process.
     */
    private var file : File = File("logs/latest.log")
    /**
     * Runs on a non-daemon thread, so it keeps the JVM alive until stopReading cancels it.
     */
    private var timer: Timer = Timer("mineconnect.logReader.timer", false)
    private var isReadingAllowed: Boolean = true
    private var lines: ArrayList<ConsoleLine> = ArrayList<ConsoleLine>()
    private var latestWriteToLines: DateTime = DateTime.now()
    // Lines of the file already sent to operators, so that reading it again after a clear sends
    // only the new ones; a new day starts a new file.
    private var sentLines = 0

    companion object {
        var currentReader: LogReader? = null
    }

    init {
        readLinesTimer()
    }

    private fun readLinesTimer() {
        // A one-shot task that schedules the next one only after its read finishes, so reads never
        // overlap and each gap of five seconds counts from the end of the previous read.
        timer.schedule(object : TimerTask() {
            override fun run() {
                readLines()
                if (isReadingAllowed) { readLinesTimer() }
            }
        }, 5000)
    }

    fun stopReading() {
        this.isReadingAllowed = false
        timer.cancel()
    }

    @Synchronized
    fun readLines() {
        // Compares the calendar dates of now and the last completed read, so the first read after
        // midnight counts as a new day.
        val isNewDay = !(DateTime.now().toLocalDate().equals(this.latestWriteToLines.toLocalDate()))
        if (this.lines.size > 500 || isNewDay) {
            this.lines.clear()
            if (isNewDay) { this.sentLines = 0 }
        }
        try {
            val fileInputStream = FileInputStream(file)
            val bufferedReader = BufferedReader(InputStreamReader(fileInputStream))
            var line: String? = ""
            var currentIndex = 0
            // use closes the reader and the file, also when a line cannot be read or sent
            bufferedReader.use {
                while (line != null) {
                    line = bufferedReader.readLine()
                    // Only indices past the held lines are new: with 3 lines held and 5 lines in
                    // the file, indices 3 and 4 are added.
                    if (currentIndex >= this.lines.size && line != null) {
                        val consoleLine = ConsoleLine(line)
                        this.lines.add(consoleLine)
                        if (currentIndex >= this.sentLines) {
                            sendNewLineToAdmin(consoleLine)
                            this.sentLines = currentIndex + 1
                        }
                    }
                    currentIndex += 1
                }
            }
            // Updated only after a full read; if the read fails the old date stays, so the new-day
            // check comes out the same next time.
            this.latestWriteToLines = DateTime.now()
        } catch (e: Exception) {
            // Every exception, including one thrown while sending, gets this same message and ends
            // the read early.
            MineConnectServer.logger.log(Level.WARNING, "Error while reading console logs. Make sure logs/latest.log exists.")
        }
    }

    private fun sendNewLineToAdmin(line: ConsoleLine) {
        // Lines containing "Debug |" are never forwarded.
        if (line.rawLine.contains("Debug |")) { return }
        val connectionCount = MineConnectServer.publicSocket?.connections?.size ?: 0
        if (connectionCount > 0) {
            val operators: Set<OfflinePlayer> = Bukkit.getServer().getOperators()
            for (admin in operators) {
                // An operator receives the line only if an open connection has the same username;
                // an operator without a name is compared as an empty string.
                if (MineConnectServer.publicSocket?.connections?.any { it.username == (admin.name ?: "") } == true) {
                    MineConnectServer.publicSocket?.enqueue(TCPMessageHandlerBuilder(ConsoleLineWriter(line), NullReader(), true), admin.name, null)
                }
            }
        }
    }

    @Synchronized
    fun last(numberOfMaxLines: Int, offset: Int) : List<ConsoleLine> {
        this.readLines()

        var lower =  this.lines.size - numberOfMaxLines - offset
        if (lower < 0) { lower = 0 }
        var upper = this.lines.size - offset
        // A negative offset pushes upper past the end, and this loop pulls it back to size. An
        // offset larger than size makes upper negative while lower is 0, so the result is empty.
        while (upper > this.lines.size) {
            upper -= 1
        }
        if (lower > upper) { return emptyList<ConsoleLine>() }
        else {
            // A copy, as the timer thread changes lines afterwards
            return this.lines.subList(fromIndex=lower, toIndex=upper).toList()
        }
    }

}
