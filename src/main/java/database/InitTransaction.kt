package database

import database.models.Conversations
import database.models.EventTypes
import database.models.Events
import database.models.Messages
import database.models.MineConnectSettings
import database.models.PushNotificationBooleanSettings
import database.models.PushNotificationSettings
import database.models.Registrations
import database.models.UserOnlineTimes
import database.models.Users

import org.jetbrains.exposed.sql.SchemaUtils
import org.jetbrains.exposed.sql.Transaction

/**
 * Every table of the plug-in's database.
 */
internal val allTables = arrayOf(
    Users, EventTypes, Events, Messages, Conversations, MineConnectSettings, PushNotificationSettings,
    PushNotificationBooleanSettings, UserOnlineTimes, Registrations
)

/**
 * Creates the tables that are missing, then the initial rows.
 */
internal val InitTransaction: Transaction.() -> Unit = {
    SchemaUtils.create(*allTables)
    SetInitialValuesTransaction(this)
}
