/*
 * Stores chat messages: add inserts a row stamped with the current time inside its own transaction
 * and returns the generated id, and getMessageBy loads that row back through the Message entity.
 */
package database.models

import org.jetbrains.exposed.dao.IntIdTable
import org.jetbrains.exposed.sql.insertAndGetId
import org.jetbrains.exposed.sql.transactions.transaction
import unnamed.DebugPrinter

object Messages : IntIdTable(name = "Message") {
    val userIdFrom = integer("fromUser").references(Users.id)
    /**
     * Nullable, so a message can be stored with no recipient; both user columns must match an
     * existing Users id.
     */
    val userIdTo = integer("toUser").references(Users.id).nullable()
    val message = text(name = "message")
    val creationDate = long("creationDate")

    fun add(userIdFrom: Int, userIdTo: Int?, message: String): Int {
        DebugPrinter.printDataBase("Adding new message from $userIdFrom to $userIdTo, with message $message")
        // insertAndGetId yields an EntityID, and .value unwraps it to the plain Int that callers
        // pass to getMessageBy.
        val messageId = transaction {
            Messages.insertAndGetId {
                it[Messages.userIdFrom] = userIdFrom
                it[Messages.userIdTo] = userIdTo
                it[Messages.message] = message
                // Milliseconds since the Unix epoch, taken when the row is written.
                it[Messages.creationDate] = System.currentTimeMillis()
            }.value
        }
        return messageId
    }

    fun getMessageBy(id: Int): Message? {
        return transaction {
            Message.findById(id)
        }
    }
}
