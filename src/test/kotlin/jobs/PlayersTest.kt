/*
 * Checks the players list, the online figures and the per-day online chart, all against one
 * TestServer that both tests share. The test writes last-join times and session rows into the
 * database directly, then reads the replies the signed-in client receives. Users that other tests
 * created also appear in the replies, so the assertions pick out only the names and figures this
 * class controls.
 */
package jobs

import com.google.gson.JsonParser
import database.models.UserOnlineTimes
import database.models.Users
import java.nio.ByteBuffer
import java.time.LocalDate
import java.time.ZoneId
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.update
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import support.TestServer
import support.eventually

/**
 * The players list, the online figures and the chart of players online per day.
 */
class PlayersTest {
    /**
     * Built lazily on first use and kept for both tests, so users and sessions from one test stay
     * visible in the other.
     */
    companion object {
        val server by lazy { TestServer() }
    }

    /**
     * Creates the user and reads back its id; the `!!` turns a failed lookup into an immediate
     * failure.
     */
    private fun userId(name: String): Int {
        Users.create(name)
        return Users.getIdOf(name)!!
    }

    @Test
    fun `a user gets every player by last online date and the online figures`() {
        server.server.join("Carl")
        // Carl must have a stored last-join time before the older users are written; otherwise he
        // could not be placed between Bob and Erin in the sorted list.
        eventually { Users.getUserBy("Carl")?.lastJoin != null }
        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86 400 000.
        val day = 24 * 60 * 60 * 1000L
        for ((name, daysAgo) in listOf("Dave" to 8, "Erin" to 6)) {
            val id = userId(name)
            // Last-join times are set straight in the database to 8 and 6 days before now, because
            // no real session could produce past dates.
            transaction { Users.update({ Users.id eq id }) { it[lastJoin] = System.currentTimeMillis() - daysAgo * day } }
        }
        val bob = server.signIn("Bob")

        bob.send(16)
        // The reply sends one 112 message per user row, so the count of Users decides how many
        // messages are read; the name is the text before the first comma.
        val names = List(transaction { Users.selectAll().count() }) { bob.expect(112).text.substringBefore(',') }
        // Other tests' users are filtered out, leaving the expected newest-first order: Bob signed
        // in last, then Carl, then Erin (6 days), then Dave (8 days).
        assertEquals(listOf("Bob", "Carl", "Erin", "Dave"), names.filter { it in listOf("Bob", "Carl", "Dave", "Erin") })
        bob.send(8)
        // The payload is read as two big-endian ints, which is ByteBuffer's default order.
        val figures = ByteBuffer.wrap(bob.expect(106).payload)
        // Online: Bob, Carl and whoever the other test signed in; in the last week also Erin, not Dave.
        val online = server.server.onlinePlayers.size
        // Compared with the server's own online list at this moment, so players signed in by the
        // other test are counted as well.
        assertEquals(online, figures.int)
        assertEquals(online + 1, figures.int)
        // Any message that arrived unasked while waiting for 112 or 106 would sit in received;
        // none may.
        assertEquals(listOf<Int>(), bob.received.map { it.opCode })
    }

    @Test
    fun `players online per day count each player once on every day a session touches`() {
        val client = server.signIn("Gus")
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)
        // Epoch milliseconds for the given hour on the day `daysAgo` days before today, in the
        // system zone that the chart also uses.
        fun at(daysAgo: Long, hour: Int) = today.minusDays(daysAgo).atTime(hour, 0).atZone(zone).toInstant().toEpochMilli()
        val (ann, ben) = listOf(userId("Ann"), userId("Ben"))
        transaction {
            // Ann's first session runs from 22:00 three days ago to 02:00 two days ago, so it
            // touches two days. Her second session and Ben's session both fall three days ago,
            // which lets the test check that Ann is counted only once there.
            for ((user, login, logout) in listOf(Triple(ann, at(3, 22), at(2, 2)), Triple(ann, at(3, 12), at(3, 13)), Triple(ben, at(3, 14), at(3, 15)))) {
                UserOnlineTimes.insert {
                    it[userId] = user
                    it[this.login] = login
                    it[this.logout] = logout
                }
            }
        }

        client.send(20)
        val days = JsonParser.parseString(client.expect(115).text).asJsonArray.map { it.asJsonObject }
        // Four entries, one per day from three days ago to today, oldest first; each date is the
        // day's start as epoch seconds, not milliseconds.
        assertEquals((3L downTo 0).map { today.minusDays(it).atStartOfDay(zone).toEpochSecond() }, days.map { it["date"].asLong })
        // Three days ago: Ann and Ben, giving 2. Two days ago: only Ann's session past midnight,
        // giving 1. Yesterday: 0. Today's count is not checked.
        assertEquals(listOf(2, 1, 0), days.take(3).map { it["count"].asInt })
    }
}
