/*
 * Records play sessions per user and turns them into daily counts. A login opens a session row,
 * and a logout closes that user's newest open row; both skip usernames that Users does not know.
 * The daily report reads all sessions once and, for each local calendar day, counts the distinct
 * users whose sessions overlap that day.
 */
package database.models

import java.time.LocalDate
import java.time.ZoneId

import org.jetbrains.exposed.dao.IntIdTable
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.select
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.update

/**
 * One row per session in the game: login and logout in epoch milliseconds, logout null while the
 * player is online.
 */
object UserOnlineTimes : IntIdTable(name = "user_online_time") {
    val userId = integer("user_id").references(Users.id)
    val login = long("login")
    val logout = long("logout").nullable()

    /**
     * date is the day's start in epoch seconds, and count is the number of distinct users online
     * during that day.
     */
    class PlayersOnDay(val date: Long, val count: Int)

    fun addLogin(username: String) {
        val id = Users.getIdOf(username) ?: return
        transaction {
            insert {
                it[userId] = id
                it[login] = System.currentTimeMillis()
            }
        }
    }

    /**
     * Closes the player's latest open session.
     */
    fun addLogout(username: String) {
        val id = Users.getIdOf(username) ?: return
        transaction {
            // Only the newest open session is closed; any older rows of the same user that are
            // still open stay open.
            val open = select { (userId eq id) and logout.isNull() }.orderBy(login to SortOrder.DESC).firstOrNull() ?: return@transaction
            update({ UserOnlineTimes.id eq open[UserOnlineTimes.id] }) { it[logout] = System.currentTimeMillis() }
        }
    }

    /**
     * For each day from the first login until today, how many players were online on it.
     */
    fun onlinePlayersPerDay(): List<PlayersOnDay> {
        val sessions = transaction { selectAll().map { Triple(it[userId], it[login], it[logout]) } }
        // Day boundaries follow the server's default time zone, so the same sessions can give
        // other counts under another zone.
        val zone = ZoneId.systemDefault()
        val now = System.currentTimeMillis()
        // Counting starts at the local date of the earliest login; an empty table gives an empty
        // list.
        var day = sessions.minOfOrNull { it.second }?.let { java.time.Instant.ofEpochMilli(it).atZone(zone).toLocalDate() }
            ?: return listOf()
        val result = mutableListOf<PlayersOnDay>()
        while (!day.isAfter(LocalDate.now(zone))) {
            val start = day.atStartOfDay(zone).toInstant().toEpochMilli()
            val end = day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
            // A session counts for a day when it starts before the day ends and ends at or after
            // the day starts, with open sessions running until now. A session from 23:00 to 01:00
            // counts on both days, and a user with two sessions on one day counts once.
            val count = sessions.filter { it.second < end && (it.third ?: now) >= start }.map { it.first }.distinct().size
            // The start is converted from milliseconds to seconds.
            result.add(PlayersOnDay(start / 1000, count))
            day = day.plusDays(1)
        }
        return result
    }
}
