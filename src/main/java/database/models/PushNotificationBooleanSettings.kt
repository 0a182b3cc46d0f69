/*
 * Keeps per-user on/off flags for push notification types and gathers the device tokens of users
 * to notify. A missing row counts as enabled, so isEnabledFor falls back to true and setSetting
 * writes a row only when a user changes a flag. The token getters scan every User, keep those with
 * the relevant type enabled, and return iOS tokens as first and pushToken values, logged as
 * Android, as second. adminTokens instead picks the server's operators and ignores the flags.
 */
package database.models

import org.jetbrains.exposed.dao.IntIdTable
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.select
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.update
import unnamed.DebugPrinter
import unnamed.MineConnectServerPlugin
import utility.PushNotificationType

object PushNotificationBooleanSettings : IntIdTable(name = "push_notification_boolean_setting") {
    val userId = integer("user_id").references(Users.id)
    val type = integer("type")
    /**
     * Default true matches the true that isEnabledFor returns when no row exists.
     */
    var isEnabled = bool("isEnabled").default(true)

    val serverStartTokens: Pair<List<String>, List<String>>
        get() {
            // Both lists are filled in place and returned typed as read-only List.
            val returnPair = Pair(mutableListOf<String>(), mutableListOf<String>())
            transaction {
                User.all().forEach { user ->
                    if (isEnabledFor(PushNotificationType.SERVER_START, user.id.value)) {
                        user.pushTokenIOS?.let { token -> returnPair.first.add(token) }
                        user.pushToken?.let { token -> returnPair.second.add(token) }
                    }
                }
            }
            DebugPrinter.printNetwork("Server start Tokens_iOS: ${returnPair.first.joinToString(",")}")
            DebugPrinter.printNetwork("Server start Tokens_Android: ${returnPair.second.joinToString(",")}")
            return returnPair
        }

    val newUserTokens: Pair<List<String>, List<String>>
        get() {
            val returnPair = Pair(mutableListOf<String>(), mutableListOf<String>())
            transaction {
                User.all().forEach { user ->
                    if (isEnabledFor(PushNotificationType.NEW_USER_JOINED, user.id.value)) {
                        user.pushTokenIOS?.let { token -> returnPair.first.add(token) }
                        user.pushToken?.let { token -> returnPair.second.add(token) }
                    }
                }
            }
            DebugPrinter.printNetwork("New user Tokens_iOS: ${returnPair.first.joinToString(",")}")
            DebugPrinter.printNetwork("New user Tokens_Android: ${returnPair.second.joinToString(",")}")
            return returnPair
        }

    val adminTokens: Pair<List<String>, List<String>>
        get() {
            val returnPair = Pair(mutableListOf<String>(), mutableListOf<String>())
            // If the plugin instance or its server is null, the loop is skipped and an empty pair
            // is returned.
            MineConnectServerPlugin.shared?.server?.operators?.forEach {
                // Operators are matched to users by name; a null name is looked up as an empty
                // string.
                Users.getUserBy(name = it.name ?: "")?.pushTokenIOS?.let { token ->
                    returnPair.first.add(token)
                }
                Users.getUserBy(name = it.name ?: "")?.pushToken?.let { token ->
                    returnPair.second.add(token)
                }
            }
            return returnPair
        }

    val serverStopTokens: Pair<List<String>, List<String>>
        get() {
            val returnPair = Pair(mutableListOf<String>(), mutableListOf<String>())
            transaction {
                User.all().forEach { user ->
                    if (isEnabledFor(PushNotificationType.SERVER_SHUTDOWN, user.id.value)) {
                        user.pushTokenIOS?.let { token -> returnPair.first.add(token) }
                        user.pushToken?.let { token -> returnPair.second.add(token) }
                    }
                }
            }
            DebugPrinter.printNetwork("Server stop Tokens_iOS: ${returnPair.first.joinToString(",")}")
            DebugPrinter.printNetwork("Server stop Tokens_Android: ${returnPair.second.joinToString(",")}")
            return returnPair
        }

    fun isEnabledFor(type: PushNotificationType, userId: Int): Boolean {
        return transaction {
            // Filters on both user and type code and reads the first match. For example, user 5
            // with no SERVER_START row gets true.
            select {
                (PushNotificationBooleanSettings.userId eq userId) and
                        (PushNotificationBooleanSettings.type eq type.code)
            }.firstOrNull()?.get(PushNotificationBooleanSettings.isEnabled) ?: true
        }
    }

    fun setSetting(isEnabled: Boolean, type: PushNotificationType, username: String) {
        // An unknown username leaves the database untouched and logs nothing.
        val user = Users.getIdOf(username = username)
        if (user != null) {
            // Only types whose isBoolean() is true are stored in this table; other types are
            // logged and dropped.
            if (type.isBoolean()) {
                transaction {
                    val updated = update({
                        (PushNotificationBooleanSettings.userId eq user) and
                                (PushNotificationBooleanSettings.type eq type.code)
                    }) {
                        it[PushNotificationBooleanSettings.isEnabled] = isEnabled
                    }
                    // update returns the number of changed rows, and 0 means this user has no row
                    // for this type yet. For example, the first call for user 3 and
                    // NEW_USER_JOINED inserts a row, and later calls update it.
                    if (updated == 0) {
                        insert {
                            it[PushNotificationBooleanSettings.userId] = user
                            it[PushNotificationBooleanSettings.type] = type.code
                            it[PushNotificationBooleanSettings.isEnabled] = isEnabled
                        }
                    }
                }
            } else {
                DebugPrinter.printNetwork("Trying to set a pushNotification setting that is user specific as an boolean setting")
            }
        }
    }
}
