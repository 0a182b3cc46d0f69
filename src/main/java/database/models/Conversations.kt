package database.models

import org.jetbrains.exposed.dao.EntityID
import org.jetbrains.exposed.dao.IntEntity
import org.jetbrains.exposed.dao.IntEntityClass
import org.jetbrains.exposed.dao.IntIdTable
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.max
import org.jetbrains.exposed.sql.or
import org.jetbrains.exposed.sql.select
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction

/**
 * One row per message of a conversation. Conversation 0 is the global chat, whose rows have no
 * userBId; every other id belongs to one pair of users.
 */
object Conversations : IntIdTable(name = "conversation") {
    val conversationId = integer("conversationId")
    val userAId = integer("userA").nullable()
    val userBId = integer("userB").nullable()
    val messageId = integer("message").references(Messages.id)

    /**
     * Adds the message to the conversation between the two users, or to the global chat when there
     * is no receiver, and returns the conversation id.
     */
    fun writeToConversation(messageId: Int, userFromId: Int, userToId: Int?): Int {
        return transaction {
            val id = if (userToId == null) 0 else getIdOfConversationBetween(userFromId, userToId)
                ?: ((Conversations.slice(conversationId.max()).selectAll().firstOrNull()?.get(conversationId.max()) ?: 0) + 1)
            Conversations.insert {
                it[conversationId] = id
                it[userAId] = userFromId
                it[userBId] = userToId
                it[Conversations.messageId] = messageId
            }
            id
        }
    }

    /**
     * Up to count rows of the conversation, newest message first, skipping offset rows.
     */
    fun getConversationWithMessages(conversationId: Int, count: Int, offset: Int): List<Conversation> {
        if (count <= 0 || offset < 0) return listOf()
        return transaction {
            Conversation.find { Conversations.conversationId eq conversationId }
                .orderBy(Conversations.messageId to SortOrder.DESC).limit(count, offset).toList()
        }
    }

    fun getConversationIds(userId: Int): List<Int>? {
        return transaction {
            Conversations.select { (userAId eq userId) or (userBId eq userId) }.map { it[conversationId] }.distinct()
        }
    }

    fun getIdOfConversationBetween(userAId: Int, userBId: Int): Int? {
        return transaction {
            Conversations.select {
                ((Conversations.userAId eq userAId) and (Conversations.userBId eq userBId)) or
                        ((Conversations.userAId eq userBId) and (Conversations.userBId eq userAId))
            }.firstOrNull()?.get(conversationId)
        }
    }

    /**
     * Removes the conversation with its messages.
     */
    fun delete(conversationId: Int) {
        transaction {
            val messageIds = Conversations.select { Conversations.conversationId eq conversationId }.map { it[messageId] }
            Conversations.deleteWhere { Conversations.conversationId eq conversationId }
            messageIds.forEach { id -> Messages.deleteWhere { Messages.id eq id } }
        }
    }
}

class Conversation(id: EntityID<Int>) : IntEntity(id) {
    companion object : IntEntityClass<Conversation>(Conversations)

    var conversationId by Conversations.conversationId
    var userAId by Conversations.userAId
    var userBId by Conversations.userBId
    var messageId by Conversations.messageId
}
