/*
 * Maps the "user" table with Exposed: an auto-increment integer id, a unique username, online and
 * last-join fields, a verification code and optional tokens. Most public methods wrap a query
 * helper in its own transaction. create checks for an existing username before inserting, and
 * getStringToSendFrom builds a comma-joined line from a loaded user.
 */
package database.models

import org.jetbrains.exposed.dao.IntIdTable
import org.jetbrains.exposed.sql.update
import org.jetbrains.exposed.sql.transactions.transaction

import utility.MojangVerifyStatus

object Users : IntIdTable("user") {
    val username = varchar(
        "username",
        length = 100
    ).uniqueIndex()

    var online =
        bool("online").default(false)

    var lastJoin =
        long("lastJoin").nullable()

    /**
     * Holds the integer code that getVerifiedStatusFor turns into a MojangVerifyStatus after
     * converting it to a byte.
     */
    val verified = integer("verified").default(0)

    val authToken = text("authToken").nullable()


    val pushToken = text("pushToken").nullable()

    val pushTokenIOS = text("pushTokenIOS").nullable()

    fun onlineCount() = transaction { onlineCountQuery() }

    fun create(username: String, authToken: String? = null, pushToken: String? = null, pushTokenIOS: String? = null) {
        // Passing both push tokens throws before any database access; the existence check and the
        // insert then run in two separate transactions.
        if (pushToken != null && pushTokenIOS != null) {
            // User can only have either
            throw IllegalArgumentException("Only Android or iOS pushToken should be set!")
        }
        if (getUserBy(username) == null) {
            transaction {
                createUserQuery(this, username, pushTokenIOS, pushToken)
            }
        }
    }

    fun numberOfOnlinePlayers() = transaction { numberOfOnlinePlayersQuery() }

    fun numberOfPlayersJoinedLastWeek() = transaction { numberOfPlayersJoinedLastWeekQuery() }

    fun setAllOffline() = transaction { setAllOfflineQuery() }

    fun setOnline(username: String) {
        transaction {
            // Sets online on every row matching the username, so an unknown name changes nothing.
            update({ Users.username eq username }) {
                it[online] = true
            }
        }
    }


    fun getUsersSortedByLastOnlineDate(): ArrayList<User> {
        return ArrayList(transaction { usersSortedByLastOnlineDateQuery() })
    }

    fun exists(username: String): Boolean {
        return transaction {
            existsQuery(username)
        }
    }

    fun setVerificationStatus(username: String, isVerified: MojangVerifyStatus) = transaction {
        setVerificationStatusQuery(username, isVerified)
    }

    fun search(usernameFragment: String): List<String>? = transaction { searchQuery(usernameFragment) }

    fun getIdOf(username: String): Int? = transaction { getIdOfQuery(username) }

    fun getUserBy(id: Int): User? = transaction { getUserByIdQuery(id) }

    fun getUserBy(name: String): User? = transaction { getUserByNameQuery(name) }

    fun getVerifiedStatusFor(name: String): MojangVerifyStatus? {
        // A null code becomes 0 before the byte conversion.
        val code = transaction { getVerifiedStatusForCodeQuery(name) } ?: 0
        return MojangVerifyStatus.from(code.toByte())
    }

    fun getStringToSendFrom(userId: Int): String? {
        // A user "a" with lastJoin 5 who is online gives "a,5,true"; a null lastJoin prints as
        // "null", and an unknown id returns null.
        return getUserBy(userId)?.let { "${it.username},${it.lastJoin},${it.online}" }
    }
}
