/*
 * Maps event type ids to names of up to 50 characters. findById and new pass straight to the
 * EventType entity class, and new takes the id from the caller instead of letting the database
 * assign one.
 */
package database.models

import org.jetbrains.exposed.dao.EntityID
import org.jetbrains.exposed.dao.IntEntity
import org.jetbrains.exposed.dao.IntEntityClass
import org.jetbrains.exposed.dao.IntIdTable

/**
 * The kinds of event, by the name that Events.add is given.
 */
object EventTypes : IntIdTable(name = "event_type") {
    val name = varchar("name", 50)

    fun findById(id: Int): EventType? = EventType.findById(id)

    fun new(id: Int, init: EventType.() -> Unit): EventType = EventType.new(id, init)
}

class EventType(id: EntityID<Int>) : IntEntity(id) {
    companion object : IntEntityClass<EventType>(EventTypes)

    var name by EventTypes.name
}
