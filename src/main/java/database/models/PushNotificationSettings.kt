package database.models

import org.jetbrains.exposed.dao.IntIdTable
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.select
import org.jetbrains.exposed.sql.transactions.transaction

import utility.PushNotificationModel
import utility.PushNotificationType

/**
 * Per-user push choices: the user with userId wants pushes of type about the user with
 * userToEnableId. Only userId references Users, so joins with Users follow it.
 */
object PushNotificationSettings : IntIdTable(name = "push_notification_setting") {
    val userId = integer("user_id").references(Users.id)
    val type = integer("type")
    val enabled = bool("enabled").default(false)
    val userToEnableId = integer("user_to_enable_id")

    /**
     * Replaces the user's per-user choices with the model's; unknown usernames are skipped.
     */
    fun setSettings(username: String, model: PushNotificationModel) {
        val id = Users.getIdOf(username) ?: return
        transaction {
            deleteWhere { userId eq id }
            model.userSettings.forEach { (otherName, types) ->
                val otherId = Users.getIdOf(otherName) ?: return@forEach
                types.forEach { (code, isEnabled) ->
                    insert {
                        it[userId] = id
                        it[type] = code.toInt()
                        it[enabled] = isEnabled
                        it[userToEnableId] = otherId
                    }
                }
            }
        }
    }

    /**
     * The user's choices in the form that setSettings takes.
     */
    fun getSettings(username: String): PushNotificationModel {
        val id = Users.getIdOf(username) ?: return PushNotificationModel(mapOf(), mapOf())
        val userSettings = transaction {
            select { userId eq id }.groupBy({ Users.getUserBy(it[userToEnableId])?.username ?: "" }) {
                it[type].toByte() to it[enabled]
            }.filterKeys { it.isNotEmpty() }.mapValues { it.value.toMap() }
        }
        val boolSettings = PushNotificationType.values().filter { it.isBoolean() }
            .associate { it.code.toByte() to PushNotificationBooleanSettings.isEnabledFor(it, id) }
        return PushNotificationModel(userSettings, boolSettings)
    }

    /**
     * iOS and Android tokens of the offline users who want this type of push about the sender;
     * for private messages only the recipient's.
     */
    fun getPushTokensFor(recipientId: Int?, senderId: Int, type: Int): Pair<List<String>, List<String>> {
        return transaction(statement = PushTokensFetcher(type, recipientId, senderId))
    }
}
