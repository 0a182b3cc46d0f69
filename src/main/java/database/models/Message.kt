package database.models

import org.jetbrains.exposed.dao.EntityID
import org.jetbrains.exposed.dao.IntEntity
import org.jetbrains.exposed.dao.IntEntityClass

/**
 * A chat message; userIdTo is null in the global chat.
 */
class Message(id: EntityID<Int>) : IntEntity(id) {
    companion object : IntEntityClass<Message>(Messages)

    var userIdFrom by Messages.userIdFrom
    var userIdTo by Messages.userIdTo
    var message by Messages.message
    var creationDate by Messages.creationDate
}
