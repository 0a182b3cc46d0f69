/*
 * Drives a test server through an operator's app connection. Admin queries and commands get
 * boolean replies, console lines arrive as opcode-99 JSON messages, and the port command and
 * LogReader paging are checked against logs/latest.log. One server and one operator client serve
 * every test, so messages and settings carry over between tests.
 */
package jobs

import com.google.gson.JsonParser
import database.models.MineConnectSettings
import galtaVik.PluginCommunication
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.function.ThrowingSupplier
import support.TestServer
import support.eventually
import unnamed.MineConnectServerPlugin
import utility.LogReader
import utility.MCChatColorManager

/**
 * The operator's console in the app, and the port command.
 */
class AdminConsoleTest {
    /**
     * Both are lazy, so whichever test first touches admin starts the server and signs Alice in as
     * an operator.
     */
    companion object {
        val server by lazy { TestServer() }
        val admin by lazy { server.signIn("Alice", operator = true) }
    }

    private val log get() = File(server.root, "logs/latest.log").readLines()

    /** Console lines sent to the operator, up to the first one ending with the text. */
    private fun linesUntil(text: String): List<String> {
        val lines = mutableListOf<String>()
        // Each opcode-99 message is JSON whose rawLine field holds one console line; every line up
        // to and including the match is kept.
        while (lines.none { it.endsWith(text) }) lines += JsonParser.parseString(admin.expect(99).text).asJsonObject["rawLine"].asString
        return lines
    }

    @Test
    fun `an operator asks who is admin, runs commands and reads the console`() {
        admin.sendString(13, "Alice")
        assertTrue(admin.expect(109).bool)
        admin.sendString(13, "Bob")
        assertFalse(admin.expect(109).bool)
        admin.sendString(3, "say hi")
        assertTrue(admin.expect(104).bool)
        admin.sendString(3, "nosuchcommand")
        assertFalse(admin.expect(104).bool)
        server.server.logger.info("Debug | hidden")
        server.server.logger.info("shown")
        val lines = linesUntil(": shown")
        // Command output reaches the live console feed, while lines containing "Debug |" are kept
        // out of it.
        assertTrue(lines.any { it.endsWith("[Server] hi") } && lines.none { "Debug |" in it }, lines.toString())

        admin.send(19, byteArrayOf(2, 0))
        // The tail asked for with bytes 2, 0 is compared with the file's own last two lines, not
        // with the filtered feed.
        assertEquals(log.takeLast(2), linesUntil(": shown"))
    }

    @Test
    fun `commands from two threads each get their own result, none waits without a server`() {
        val mainThreadFree = CountDownLatch(1)
        // The latch blocks the main thread, so both commands below have to wait for it.
        server.server.runOnMainThread { mainThreadFree.await() }
        val results = arrayOfNulls<Boolean>(2)
        val first = thread(isDaemon = true) { results[0] = PluginCommunication.executeCommand("say one") }
        // Both threads must be parked inside executeCommand before the latch opens, so both
        // results come from queued commands.
        eventually { first.state == Thread.State.WAITING }
        val second = thread(isDaemon = true) { results[1] = PluginCommunication.executeCommand("nosuchcommand") }
        eventually { second.state == Thread.State.WAITING }
        mainThreadFree.countDown()
        first.join(5000); second.join(5000)
        assertEquals(listOf(true, false), results.toList())

        val plugin = MineConnectServerPlugin.shared
        // With no plugin instance, executeCommand must return false within five seconds instead of
        // waiting; the finally block puts the instance back for later tests.
        MineConnectServerPlugin.shared = null
        try {
            assertFalse(assertTimeoutPreemptively(Duration.ofSeconds(5), ThrowingSupplier { PluginCommunication.executeCommand("say two") }))
        } finally {
            MineConnectServerPlugin.shared = plugin
        }
    }

    @Test
    fun `setPort stores a port and refuses what is not one`() {
        server.server.dispatchCommand(server.server.consoleSender, "setPort 26123")
        assertEquals(26123, MineConnectSettings.port)
        // 70000 is above the highest TCP port, 65535, so the stored port stays 26123 and the
        // console ends with the error-prefixed usage text.
        server.server.dispatchCommand(server.server.consoleSender, "setPort 70000")
        assertEquals(26123, MineConnectSettings.port)
        assertTrue(log.last().contains(MCChatColorManager.getMineConnectErrorPrefix() + "Usage"), log.last())
    }

    @Test
    fun `last gives the newest lines before the offset, and a long log goes to operators once`() {
        admin.received.clear()
        val reader = LogReader.currentReader!!
        repeat(510) { server.server.logger.info("flood $it") }
        // The second round finds more than 500 lines and reads the file afresh.
        reader.readLines()
        reader.readLines()
        server.server.logger.info("end")
        // Even after the file is re-read, "flood 0" reaches the operator exactly once.
        assertEquals(1, linesUntil(": end").count { it.endsWith(": flood 0") })

        val file = log
        assertEquals(file.takeLast(3), reader.last(3, 0).map { it.rawLine })
        // The offset skips the newest lines: with lines L1..Ln, last(3, 2) gives Ln-4, Ln-3 and
        // Ln-2.
        assertEquals(file.dropLast(2).takeLast(3), reader.last(3, 2).map { it.rawLine })
        // A count larger than the file gives the whole file, and an offset past its end gives an
        // empty list.
        assertEquals(file, reader.last(file.size + 5, 0).map { it.rawLine })
        assertEquals(listOf<String>(), reader.last(3, file.size + 1))
    }
}
