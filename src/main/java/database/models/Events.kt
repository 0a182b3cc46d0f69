package database.models

import org.jetbrains.exposed.dao.EntityID
import org.jetbrains.exposed.dao.IntEntity
import org.jetbrains.exposed.dao.IntEntityClass
import org.jetbrains.exposed.dao.IntIdTable
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.insertAndGetId
import org.jetbrains.exposed.sql.transactions.transaction

import unnamed.DebugPrinter

/**
 * Game and server events. userId is the player's database id, -1 for the server's own events.
 */
object Events : IntIdTable(name = "event") {
    val type = reference("type", EventTypes)
    val text = text("text")
    val userId = integer("user_id")
    val date = long("date")

    /**
     * Stores an event of the type with this name and returns its id.
     */
    fun add(event: String, content: String, databaseID: Int): Int {
        DebugPrinter.printDataBase("Adding event $event: $content")
        return transaction {
            val eventType = EventType.find { EventTypes.name eq event }.first()
            Events.insertAndGetId {
                it[type] = eventType.id
                it[text] = content
                it[userId] = databaseID
                it[date] = System.currentTimeMillis()
            }.value
        }
    }

    fun getStringToSendFrom(eventId: Int): String? = transaction { Event.findById(eventId)?.stringToSend() }

    /**
     * The newest count events before the date (epoch milliseconds), newest first.
     */
    fun getEventsBeforeDate(count: Int, millis: Long): List<Event>? {
        if (count <= 0) return listOf()
        return transaction {
            Event.find { Events.date less millis }.orderBy(Events.date to SortOrder.DESC).limit(count).toList()
        }
    }
}

class Event(id: EntityID<Int>) : IntEntity(id) {
    companion object : IntEntityClass<Event>(Events)

    var type by EventType referencedOn Events.type
    var text by Events.text
    var userId by Events.userId
    var date by Events.date

    /**
     * "type,date in seconds,text", the text last as it may hold commas.
     */
    fun stringToSend(): String = transaction { "${type.name},${date / 1000},$text" }
}
