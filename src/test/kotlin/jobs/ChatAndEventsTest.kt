/*
 * Exercises chat, events and conversations end to end. Game actions and app messages go into one
 * shared test server, and results are read from app replies, player chat and the SQLite file.
 * Replies arrive as opcodes 105 (events), 112 (player info), 113 (conversation ids) and 114 (chat
 * JSON). Since every test shares the one operator connection, replies are matched by text rather
 * than by order.
 */
package jobs

import com.google.gson.Gson
import com.google.gson.JsonParser
import database.models.Conversations
import database.models.Events
import database.models.Messages
import database.models.Users
import java.nio.ByteBuffer
import java.sql.DriverManager
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.player.AsyncPlayerChatEvent
import standin.StandInPlayer
import support.AppClient
import support.TestServer
import support.eventually
import utility.MojangVerifyStatus

/**
 * Chat and events from the game side and from the app side, and the rules under them. The app user
 * Alice is an operator; each test uses players of its own.
 */
class ChatAndEventsTest {
    companion object {
        lateinit var s: TestServer
        lateinit var app: AppClient

        @BeforeAll @JvmStatic fun start() { s = TestServer(); app = s.signIn("Alice", operator = true) }

        @AfterAll @JvmStatic fun stop() { app.close(); s.stop() }
    }

    private val game get() = s.server

    /**
     * Finds an online player by name; first throws NoSuchElementException when none matches.
     */
    private fun player(name: String) = game.onlinePlayers.first { it.name == name } as StandInPlayer

    /**
     * Joins the player and waits until Users has the row, so later steps can look up the id.
     */
    private fun joined(name: String) = (game.join(name) as StandInPlayer).also { eventually { Users.getIdOf(name) != null } }

    /**
     * Takes messages of the opcode one after another until the first whose text contains part,
     * skipping messages left over by other tests.
     */
    private fun AppClient.next(opCode: Int, part: String) = generateSequence { expect(opCode) }.first { part in it.text }

    /**
     * Builds an app chat message; the tests send a null toUsername for the global conversation,
     * and conversationId and date are always 0.
     */
    private fun chatJson(from: String, to: String?, text: String) =
        Gson().toJson(mapOf("conversationId" to 0, "fromUsername" to from, "toUsername" to to, "message" to text, "date" to 0.0))

    /**
     * Packs ints big-endian, four bytes each; ints(7, 2, 1) gives 12 bytes.
     */
    private fun ints(vararg values: Int) = ByteBuffer.allocate(4 * values.size).apply { values.forEach { putInt(it) } }.array()

    private fun conversationIds(): List<Int> {
        app.sendRaw(5, ByteArray(0))
        val payload = ByteBuffer.wrap(app.expect(113).payload)
        // The 113 payload holds only ints, so its length divided by four is the id count; 12 bytes
        // give three ids.
        return List(payload.remaining() / 4) { payload.getInt() }
    }

    /**
     * Reads the plug-in's database file directly and returns the first column of each row, keeping
     * SQL NULL as null.
     */
    private fun sql(query: String): List<String?> =
        DriverManager.getConnection("jdbc:sqlite:${s.root}/plugins/MineConnect/mineconnect.db").use { connection ->
            val result = connection.createStatement().executeQuery(query)
            buildList { while (result.next()) add(result.getString(1)) }
        }

    /**
     * One entry per session of the user; a null logout marks a session that is still open.
     */
    private fun sessions(name: String) = sql("SELECT logout FROM user_online_time WHERE user_id = ${Users.getIdOf(name)}")

    @Test
    fun `a first join creates the user, opens a session and reaches the app`() {
        game.join("Jo")
        // The event text starts with its type name, and the player-info line ends with the online
        // flag.
        assertTrue(app.next(105, "Jo joined the game").text.startsWith("PlayerJoinEvent,"))
        assertTrue(app.next(112, "Jo,").text.endsWith(",true"))
        assertEquals(true, Users.getUserBy("Jo")?.online)
        assertEquals(listOf(null), sessions("Jo"))
    }

    @Test
    fun `a quit is stored, sent and closes the session`() {
        joined("Quinn")
        app.next(112, "Quinn,")
        game.quit("Quinn")
        assertTrue(app.next(105, "Quinn left the game").text.startsWith("PlayerQuitEvent,"))
        assertTrue(app.next(112, "Quinn,").text.endsWith(",false"))
        assertEquals(false, Users.getUserBy("Quinn")?.online)
        // Quitting fills in the logout of the single session that the join opened.
        assertTrue(sessions("Quinn").single() != null)
    }

    @Test
    fun `a death is stored and sent`() {
        joined("Dan")
        game.death("Dan", "Dan fell from a high place")
        assertTrue(app.next(105, "Dan fell from a high place").text.startsWith("PlayerDeathEvent,"))
        assertEquals(listOf("PlayerDeathEvent"), sql("SELECT t.name FROM event e JOIN event_type t ON t.id = e.type WHERE e.text = 'Dan fell from a high place'"))
    }

    @Test
    fun `in-game chat goes to the global conversation, unless another plug-in cancelled it`() {
        joined("Cleo")
        // This listener cancels only the text "muted", so the first line must be neither stored
        // nor sent, while the second line is both.
        game.pluginManager.registerEvents(object : Listener {
            @EventHandler fun mute(event: AsyncPlayerChatEvent) { event.isCancelled = event.message == "muted" }
        }, game.pluginManager.plugins.first())
        game.chat("Cleo", "muted")
        game.chat("Cleo", "hello from the game")
        assertTrue(app.next(114, "hello from the game").text.contains("\"conversationId\":0"))
        // Game chat is stored in conversation 0, the global one.
        assertEquals(listOf("0"), sql("SELECT c.conversationId FROM conversation c JOIN Message m ON m.id = c.message WHERE m.message = 'hello from the game'"))
        assertEquals(listOf("0"), sql("SELECT count(*) FROM Message WHERE message = 'muted'"))
    }

    @Test
    fun `sendMessage reaches the app user, without arguments it only tells the usage`() {
        val sam = joined("Sam")
        game.dispatchCommand(sam, "sendMessage Alice hi Alice")
        assertTrue(app.next(114, "hi Alice").text.contains("\"usernameTo\":\"Alice\""))
        // With a recipient but no text, the command only prints its usage, so Sam's stored message
        // count stays at 1.
        game.dispatchCommand(sam, "sendMessage Alice")
        assertTrue(sam.messages.last().contains("Usage: /sendMessage"))
        assertEquals(listOf("1"), sql("SELECT count(*) FROM Message WHERE fromUser = ${Users.getIdOf("Sam")}"))
    }

    @Test
    fun `tab completion offers matching user names for sendMessage only`() {
        val tom = joined("Tom")
        // Only the first argument of sendMessage is completed, from known user names; later
        // arguments and other commands get nothing.
        assertEquals(listOf("Alice"), game.tabComplete(tom, "sendMessage Ali"))
        assertEquals(listOf<String>(), game.tabComplete(tom, "sendMessage Alice he"))
        assertEquals(listOf<String>(), game.tabComplete(tom, "setPort 2"))
        assertEquals(listOf<String>(), game.tabComplete(tom, "registerMe "))
    }

    @Test
    fun `app chat goes to the game and the connections, unless the sender may not chat`() {
        val gina = joined("Gina")
        val bob = s.signIn("Bob")
        bob.sendUtf8(4, chatJson("Bob", null, "hi \uD83D\uDE00 \uD83D\uDE1B"))
        app.next(114, "hi \uD83D\uDE00")
        bob.next(114, "hi \uD83D\uDE00")
        // Players in the game see the emoji replaced by their ascii text, while the app copies
        // matched above still contain them.
        eventually { gina.messages.any { it.endsWith("<Bob>: hi :D :P") } }
        // Neither a message in another user's name nor one to an unknown user is taken.
        bob.sendUtf8(4, chatJson("Gina", null, "forged"))
        bob.sendUtf8(4, chatJson("Bob", "Nobody", "lost"))
        bob.sendUtf8(4, chatJson("Bob", "Gina", "psst"))
        // A direct message comes back to its sender as conversation JSON that names the other
        // user.
        assertTrue(bob.next(114, "psst").text.contains("\"nameB\":\"Gina\""))
        eventually { gina.messages.any { it.endsWith("<Bob>: psst") } }
        assertEquals(listOf("0"), sql("SELECT count(*) FROM Message WHERE message IN ('forged', 'lost')"))

        // Only verified users may chat now: Alice (operator, unverified) passes the firewall but is ignored.
        app.send(15, byteArrayOf(1)); app.expect(111)
        app.sendUtf8(4, chatJson("Alice", null, "unheard"))
        app.sendRaw(14, ByteArray(0)); app.expect(110)
        // Bob is verified directly in the database, so his next message passes the restriction.
        Users.setVerificationStatus("Bob", MojangVerifyStatus.VERIFIED)
        bob.sendUtf8(4, chatJson("Bob", null, "verified"))
        app.next(114, "verified")
        // Switching the restriction off again keeps it from reaching later tests on the shared
        // server.
        app.send(15, byteArrayOf(0)); app.expect(111)
        assertEquals(listOf("0"), sql("SELECT count(*) FROM Message WHERE message = 'unheard'"))
        bob.close()
    }

    @Test
    fun `conversations are listed, paged newest first and deleted`() {
        val hugo = joined("Hugo")
        listOf("m1", "m2", "m3").forEach { game.dispatchCommand(hugo, "sendMessage Alice $it") }
        val id = JsonParser.parseString(app.next(114, "m3").text).asJsonObject["conversationId"].asInt
        assertTrue(id in conversationIds())
        // The ints are conversation id, 2 and 1; of m1, m2 and m3, the newest (m3) is skipped, and
        // m2 then m1 come back.
        app.send(12, ints(id, 2, 1))
        val page = JsonParser.parseString(app.expect(114).text).asJsonObject["messages"].asJsonArray
        assertEquals(listOf("m2", "m1"), page.map { it.asJsonObject["message"].asString })
        // Another user gets nothing of it and cannot delete it.
        s.signIn("Ivy").use { ivy ->
            ivy.send(12, ints(id, 2, 0)); ivy.send(17, ints(id)); ivy.sendRaw(5, ByteArray(0)); ivy.expect(113)
            assertTrue(ivy.received.none { it.opCode == 114 && "m2" in it.text })
        }
        assertTrue(id in conversationIds())
        app.send(17, ints(id))
        assertTrue(id !in conversationIds())
        assertEquals(listOf("0"), sql("SELECT count(*) FROM conversation WHERE conversationId = $id"))
    }

    @Test
    fun `events before a date come one message each, newest first`() {
        joined("Evan")
        game.death("Evan", "Evan slipped")
        app.next(105, "Evan slipped")
        app.received.clear()
        // One byte 2, then a big-endian int of now plus two seconds, so both of Evan's events fall
        // before the date.
        app.send(6, ByteBuffer.allocate(5).put(2.toByte()).putInt((System.currentTimeMillis() / 1000 + 2).toInt()).array())
        assertTrue(app.expect(105).text.endsWith("Evan slipped"))
        // Each event comes as its own message, the death before the join.
        assertTrue(app.expect(105).text.endsWith("Evan joined the game"))
    }

    @Test
    fun `a message from the app is broadcast in game with the prefix`() {
        app.sendString(7, "Restart at noon")
        eventually { player("Alice").messages.any { it.contains("MineConnect:") && it.endsWith("Restart at noon") } }
    }

    @Test
    fun `conversation ids - global is 0, a pair keeps one id both ways, another pair gets a new one`() {
        // These users are created directly in the database, without joining the game.
        val (a, b, c) = listOf("Ra", "Rb", "Rc").map { Users.create(it); Users.getIdOf(it)!! }
        assertEquals(0, Conversations.writeToConversation(Messages.add(a, null, "g"), a, null))
        val ab = Conversations.writeToConversation(Messages.add(a, b, "1"), a, b)
        // Writing from b to a reuses the id of the a-to-b pair.
        assertEquals(ab, Conversations.writeToConversation(Messages.add(b, a, "2"), b, a))
        val ac = Conversations.writeToConversation(Messages.add(a, c, "3"), a, c)
        assertTrue(ab != 0 && ac != 0)
        assertNotEquals(ab, ac)
        assertEquals(listOf(0, ab, ac), Conversations.getConversationIds(a)!!.sorted())
        // Paging: newest first, bounded by count and offset; no count or a negative offset gives nothing.
        val text = { count: Int, offset: Int -> Conversations.getConversationWithMessages(ab, count, offset).map { Messages.getMessageBy(it.messageId)!!.message } }
        // ab holds "1" then "2": count 5 gives both, newest first; count 1 at offset 1 gives "1";
        // and offset 2 is past the end.
        assertEquals(listOf("2", "1"), text(5, 0))
        assertEquals(listOf("1"), text(1, 1))
        assertEquals(listOf<String>(), text(5, 2))
        assertEquals(listOf<String>(), text(0, 0))
        assertEquals(listOf<String>(), text(1, -1))
    }

    @Test
    fun `events before a date - strictly before, newest first, at most count`() {
        // Every event date in the database is used, including those from other tests.
        val dates = sql("SELECT date FROM event ORDER BY date").map { it!!.toLong() }
        // The middle date is the cut, so the strict check leaves out the event at the cut itself.
        val cut = dates[dates.size / 2]
        val before = Events.getEventsBeforeDate(100, cut)!!.map { it.date }
        assertEquals(dates.filter { it < cut }.sortedDescending(), before)
        assertEquals(before.take(1), Events.getEventsBeforeDate(1, cut)!!.map { it.date })
        assertEquals(0, Events.getEventsBeforeDate(0, cut)!!.size)
    }
}
