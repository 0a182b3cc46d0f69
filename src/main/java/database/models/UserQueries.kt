/*
 * Holds the Users queries as functions that run inside a transaction the caller already holds,
 * mostly as its receiver, so several of them can share one transaction. They read and update Users
 * through both the SQL DSL and the User entity.
 */
package database.models

import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.insertAndGetId
import org.jetbrains.exposed.sql.select
import org.jetbrains.exposed.sql.update

import utility.MojangVerifyStatus

// The queries behind Users; each runs inside the caller's transaction.

internal fun Transaction.onlineCountQuery(): Int = Users.select { Users.online eq true }.count()

/**
 * Inserts the row, then loads it as a User by the generated id; only the username and the two push
 * tokens are set here.
 */
internal fun createUserQuery(transaction: Transaction, username: String, pushTokenIOS: String?, pushToken: String?): User {
    val id = Users.insertAndGetId {
        it[Users.username] = username
        it[Users.pushTokenIOS] = pushTokenIOS
        it[Users.pushToken] = pushToken
    }
    return User[id]
}

internal fun Transaction.numberOfOnlinePlayersQuery(): Int = onlineCountQuery()

internal fun Transaction.numberOfPlayersJoinedLastWeekQuery(): Int {
    // Seven days in milliseconds is 7 × 24 × 60 × 60 × 1000 = 604,800,000, counted back from now.
    val weekAgo = System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000
    return Users.select { Users.lastJoin greaterEq weekAgo }.count()
}

internal fun Transaction.setAllOfflineQuery() = Users.update { it[Users.online] = false }

/**
 * All users are loaded and then sorted in memory; a null lastJoin counts as 0, so those users come
 * last.
 */
internal fun Transaction.usersSortedByLastOnlineDateQuery(): List<User> =
    User.all().sortedByDescending { it.lastJoin ?: 0 }

internal fun Transaction.existsQuery(username: String): Boolean = getIdOfQuery(username) != null

internal fun Transaction.setVerificationStatusQuery(username: String, status: MojangVerifyStatus) =
    Users.update({ Users.username eq username }) { it[Users.verified] = status.code.toInt() }

/**
 * The fragment is placed into a LIKE pattern unchanged, so "al" matches both "alex" and "sally",
 * and any % or _ in the fragment act as wildcards.
 */
internal fun Transaction.searchQuery(usernameFragment: String): List<String> =
    Users.select { Users.username like "%$usernameFragment%" }.map { it[Users.username] }

internal fun Transaction.getIdOfQuery(username: String): Int? =
    Users.select { Users.username eq username }.firstOrNull()?.get(Users.id)?.value

internal fun Transaction.getUserByIdQuery(id: Int): User? = User.findById(id)

internal fun Transaction.getUserByNameQuery(name: String): User? = User.find { Users.username eq name }.firstOrNull()

/**
 * Returns the stored status code as an Int, or null when no user has that name.
 */
internal fun Transaction.getVerifiedStatusForCodeQuery(name: String): Int? =
    Users.select { Users.username eq name }.firstOrNull()?.get(Users.verified)
