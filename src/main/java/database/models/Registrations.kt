/*
 * Keeps a queue of pending registrations in the registration table. Rows are appended with a
 * username and auth token, the oldest is found by lowest id, and rows are removed by username.
 * Each call runs in its own transaction.
 */
package database.models

import org.jetbrains.exposed.dao.EntityID
import org.jetbrains.exposed.dao.IntEntity
import org.jetbrains.exposed.dao.IntEntityClass
import org.jetbrains.exposed.dao.IntIdTable
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction

/**
 * Account tokens waiting for the RegistrationChecker, oldest first.
 */
object Registrations : IntIdTable(name = "registration") {
    val username = varchar("username", 100)
    val authToken = text("authToken")
    /**
     * Nullable, and add never sets it, so rows created through add leave it null.
     */
    val pushToken = text("pushToken").nullable()

    fun add(username: String, authToken: String) {
        transaction {
            Registrations.insert {
                it[Registrations.username] = username
                it[Registrations.authToken] = authToken
            }
        }
    }

    fun count(): Int = transaction { selectAll().count() }

    /**
     * Loads every row and picks the smallest id in memory, so ids 4, 7 and 9 give 4; an empty
     * table gives null.
     */
    fun next(): Registration? = transaction { Registration.all().minByOrNull { it.id.value } }

    fun delete(username: String) {
        // Removes all rows with that username, so a name that was added twice leaves the queue
        // completely.
        transaction { deleteWhere { Registrations.username eq username } }
    }
}

class Registration(id: EntityID<Int>) : IntEntity(id) {
    companion object : IntEntityClass<Registration>(Registrations)

    var username by Registrations.username
    var authToken by Registrations.authToken
    var pushToken by Registrations.pushToken
}
