/*
 * Checks the plug-in's lifecycle on one test server. Enabling builds the database, seeds its
 * tables and opens the configured port. Disabling records the shutdown and the quits, marks users
 * offline and closes the port. Enabling again marks the players still in the game as online.
 */
package jobs

import database.models.Users
import java.net.ConnectException
import java.net.Socket
import java.sql.DriverManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import support.AppClient
import support.TestServer
import support.eventually
import utility.LogReader

/**
 * The game server enables and disables the plug-in.
 */
class EnableDisableTest {

    private fun query(server: TestServer, sql: String): List<String> =
        DriverManager.getConnection("jdbc:sqlite:${server.root}/plugins/MineConnect/mineconnect.db").use { connection ->
            val result = connection.createStatement().executeQuery(sql)
            // The sequence stops at the first null, so a NULL in the first column ends the list
            // there.
            generateSequence { if (result.next()) result.getString(1) else null }.toList()
        }

    @Test
    fun `enable creates the database, opens the port from the setting and disable closes it`() {
        val server = TestServer()
        val tables = query(server, "SELECT name FROM sqlite_master WHERE type = 'table'")
        assertTrue(tables.containsAll(listOf("user", "event", "event_type", "Message", "conversation", "mineconnect_setting",
            "push_notification_setting", "push_notification_boolean_setting", "user_online_time", "registration")), tables.toString())
        assertEquals(listOf("PlayerDeathEvent", "PlayerJoinEvent", "PlayerQuitEvent", "ServerStartEvent", "ServerShutdownEvent"),
            query(server, "SELECT name FROM event_type ORDER BY id"))
        // mineconnect_setting is seeded with ids 0 to 4, and id 2 holds the port the server
        // listens on.
        assertEquals(listOf("0", "1", "2", "3", "4"), query(server, "SELECT id FROM mineconnect_setting ORDER BY id"))
        assertEquals(listOf("${server.port}"), query(server, "SELECT value FROM mineconnect_setting WHERE id = 2"))
        // A fresh database holds only the start event.
        assertEquals(listOf("Server started"), query(server, "SELECT text FROM event"))
        assertTrue(LogReader.currentReader != null)
        // An opcode-0 request on that port is answered with opcode 100 and the bytes 0, 0, 5.
        AppClient(server.port).use { it.send(0); assertEquals(listOf<Byte>(0, 0, 5), it.expect(100).payload.toList()) }

        server.server.join("Alice")
        eventually { Users.getUserBy("Alice")?.online == true }
        // Stopping with Alice in the game must log her quit and the shutdown, set her offline and
        // close the port.
        server.stop()

        eventually { query(server, "SELECT text FROM event").containsAll(listOf("Server was shut down", "Alice left the game")) }
        assertEquals(listOf("0"), query(server, "SELECT online FROM user"))
        assertThrows(ConnectException::class.java) { Socket("127.0.0.1", server.port).close() }

        // Enabled again while Alice is still in the game, as after a reload: she is online again.
        server.server.enablePlugins()
        eventually { Users.getUserBy("Alice")?.online == true }
        server.stop()
    }
}
