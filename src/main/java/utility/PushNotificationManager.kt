/*
 * Builds and queues push notifications for server and player events. Each public method fetches a
 * pair of token lists, from PushNotificationBooleanSettings for server-wide events or from
 * PushNotificationSettings for per-player event types, then logs the size of both lists. It
 * returns early when both lists are empty. Otherwise it wraps the category, header, body, tokens,
 * server version as integers and optional conversation data in a PushNotificationRequest and hands
 * it to PushRequest.enque. The only state shared between calls is a flag that limits the
 * plugin-update notification to one enqueue per run.
 */
package utility

import database.models.Conversations
import database.models.PushNotificationBooleanSettings
import database.models.PushNotificationSettings

import io.PushRequest

import unnamed.DebugPrinter
import unnamed.MineConnectServer
import unnamed.MineConnectServerPlugin

/**
 * Everything lives in the companion object, so callers use PushNotificationManager.sendX without
 * creating an instance.
 */
class PushNotificationManager {
    companion object {
        /**
         * Passed unchanged as the mcCode of every request this class builds.
         */
        private val firstVersionAuthCode = "<AUTH_CODE>"

        /**
         * Reads PushNotificationBooleanSettings.adminTokens. Calls after the first successful one
         * still read tokens and build the request, but they stop at the flag check, so nothing
         * more is queued.
         */
        fun sendNewPluginVersionPushNotification() {
            DebugPrinter.printPushNotification("Sending new plugin available notification request")

            val tokens = PushNotificationBooleanSettings.adminTokens

            DebugPrinter.printPushNotification("Token count: first:${tokens.first.size}, second: ${tokens.second.size}")

            // A size can't be negative, so this returns only when both lists are empty. One
            // non-empty list is enough to continue.
            if (tokens.first.size <= 0 && tokens.second.size <= 0) return

            // Each element of externalVersion is converted with toInt, so the request carries the
            // version as a list of numbers. Every method repeats this step.
            val serverVersion = MineConnectServer.externalVersion.map { it.toInt() }

            val pushNotificationData = PushNotificationRequest(
                firstVersionAuthCode,
                "pluginUpdate",
                "A new Plugin version is available.",
                "You can download the new version directly from your phone.",
                tokens,
                serverVersion,
                "",
                null
            )

            // The flag is raised only after the empty-token return has been passed. A run that
            // starts with no admin tokens therefore leaves it false, and a later call can still
            // send.
            if (!hasSendNewVersionPushNotification) {
                hasSendNewVersionPushNotification = true
                PushRequest(pushNotificationData).enque()
            }
        }

        /**
         * Recipients come from the shared newUserTokens list rather than from a per-player lookup.
         * The caller's text becomes the header.
         */
        fun sendNewUserEvent(userId: Int, text: String, username: String) {
            DebugPrinter.printPushNotification("Sending new user joined notification request.")

            val tokens = PushNotificationBooleanSettings.newUserTokens

            DebugPrinter.printPushNotification("Token count: first:${tokens.first.size}, second: ${tokens.second.size}")

            if (tokens.first.size <= 0 && tokens.second.size <= 0) return

            // Fixed welcome body, e.g. username "Sam" gives "Sam is here for the first time.
            // Welcome! :)".
            val message = "$username is here for the first time. Welcome! :)"
            val serverVersion = MineConnectServer.externalVersion.map { it.toInt() }

            val pushNotificationData = PushNotificationRequest(
                firstVersionAuthCode,
                "joinEvent",
                text,
                message,
                tokens,
                serverVersion,
                "",
                null
            )

            PushRequest(pushNotificationData).enque()
        }

        fun sendJoinNotification(userId: Int, text: String) {
            DebugPrinter.printPushNotification("Sending user joined notification request.")
            // No recipient id is passed here, only the acting player's id and the JOIN code 0.
            // sendPrivateChatEvent is the only method that fills the first argument.
            val tokens = PushNotificationSettings.getPushTokensFor(null, userId, PushNotificationType.JOIN.code)

            DebugPrinter.printPushNotification("Token count: first:${tokens.first.size}, second: ${tokens.second.size}")

            if (tokens.first.size <= 0 && tokens.second.size <= 0) return

            val serverVersion = MineConnectServer.externalVersion.map { it.toInt() }

            // Join notifications carry only a header: message is null and conversationPartner is
            // an empty string. The leave and death requests pass null for conversationPartner
            // instead.
            val pushNotificationData = PushNotificationRequest(
                firstVersionAuthCode,
                "joinEvent",
                text,
                null,
                tokens,
                serverVersion,
                "",
                null
            )

            PushRequest(pushNotificationData).enque()
        }

        fun sendLeaveEvent(userId: Int, text: String) {
            DebugPrinter.printPushNotification("Sending user left notification request.")
            // Same query as for joins, but with the LEAVE code 1.
            val tokens = PushNotificationSettings.getPushTokensFor(null, userId, PushNotificationType.LEAVE.code)

            DebugPrinter.printPushNotification("Token count: first:${tokens.first.size}, second: ${tokens.second.size}")

            if (tokens.first.size <= 0 && tokens.second.size <= 0) return

            val serverVersion = MineConnectServer.externalVersion.map { it.toInt() }

            val pushNotificationData = PushNotificationRequest(
                firstVersionAuthCode,
                "leaveEvent",
                text,
                null,
                tokens,
                serverVersion,
                null,
                null
            )

            PushRequest(pushNotificationData).enque()
        }

        fun sendDeathEvent(userId: Int, text: String) {
            DebugPrinter.printPushNotification("Sending user died notification request.")

            // Same query as for joins, but with the DEATH code 2.
            val tokens = PushNotificationSettings.getPushTokensFor(null, userId, PushNotificationType.DEATH.code)

            DebugPrinter.printPushNotification("Token count: first:${tokens.first.size}, second: ${tokens.second.size}")

            if (tokens.first.size <= 0 && tokens.second.size <= 0) return

            val serverVersion = MineConnectServer.externalVersion.map { it.toInt() }

            val pushNotificationData = PushNotificationRequest(
                firstVersionAuthCode,
                "deathEvent",
                text,
                null,
                tokens,
                serverVersion,
                null,
                null
            )

            PushRequest(pushNotificationData).enque()
        }

        fun sendChatEvent(userId: Int, username: String, text: String) {
            DebugPrinter.printPushNotification("Sending global chat notification request.")
            // GLOBAL_MESSAGE code 3. The id passed is the sender's, since no recipient argument is
            // given.
            val tokens = PushNotificationSettings.getPushTokensFor(null, userId, PushNotificationType.GLOBAL_MESSAGE.code)
            DebugPrinter.printPushNotification("Token count: first:${tokens.first.size}, second: ${tokens.second.size}")

            if (tokens.first.size <= 0 && tokens.second.size <= 0) return

            // A sender named Sam produces the title "Sam @ GlobalChat".
            val title = "$username @ GlobalChat"

            val serverVersion = MineConnectServer.externalVersion.map { it.toInt() }

            // The fixed partner name "Global Chat" and conversation id 0 give global messages the
            // same request shape as private ones, using the "chatMessage" category.
            val pushNotificationData = PushNotificationRequest(
                firstVersionAuthCode,
                "chatMessage",
                title,
                text,
                tokens,
                serverVersion,
                "Global Chat",
                0
            )

            PushRequest(pushNotificationData).enque()
        }

        fun sendPrivateChatEvent(toUserId: Int, userId: Int, username: String, text: String) {
            DebugPrinter.printPushNotification("Sending private chat notification request.")
            // Here the first argument is the recipient and the second the sender, with
            // PRIVATE_MESSAGE code 4.
            val tokens = PushNotificationSettings.getPushTokensFor(toUserId, userId, PushNotificationType.PRIVATE_MESSAGE.code)
            DebugPrinter.printPushNotification("Token count: first:${tokens.first.size}, second: ${tokens.second.size}")

            // The conversation lookup runs before the empty-token check, so it happens even when
            // nothing is sent.
            val conversationId = Conversations.getIdOfConversationBetween(toUserId, userId)

            if (tokens.first.size <= 0 && tokens.second.size <= 0) return

            val title = "Private message from $username."

            val serverVersion = MineConnectServer.externalVersion.map { it.toInt() }

            // The sender's name becomes the conversation partner, and the looked-up id links the
            // notification to that conversation.
            val pushNotificationData = PushNotificationRequest(
                firstVersionAuthCode,
                "chatMessage",
                title,
                text,
                tokens,
                serverVersion,
                username,
                conversationId
            )

            PushRequest(pushNotificationData).enque()
        }

        fun sendServerStartPushNotifications() {
            DebugPrinter.printPushNotification("Sending server start notification request.")
            val tokens = PushNotificationBooleanSettings.serverStartTokens
            DebugPrinter.printPushNotification("Token count: first:${tokens.first.size}, second: ${tokens.second.size}")

            if (tokens.first.size <= 0 && tokens.second.size <= 0) return

            // Falls back to "The server" when the plugin instance or its server is null. A server
            // named Lobby gives "Lobby started!".
            val message = "${MineConnectServerPlugin.shared?.server?.name ?: "The server"} started!"

            val serverVersion = MineConnectServer.externalVersion.map { it.toInt() }

            // Start and stop notifications put the whole text in the header and send an
            // empty-string body.
            val pushNotificationData = PushNotificationRequest(
                firstVersionAuthCode,
                "serverStart",
                message,
                "",
                tokens,
                serverVersion,
                null,
                null
            )

            PushRequest(pushNotificationData).enque()
        }

        fun sendServerStopPushNotifications() {
            DebugPrinter.printPushNotification("Sending server stop notification request.")
            val tokens = PushNotificationBooleanSettings.serverStopTokens
            DebugPrinter.printPushNotification("Token count: first:${tokens.first.size}, second: ${tokens.second.size}")

            if (tokens.first.size <= 0 && tokens.second.size <= 0) return

            val message = "${MineConnectServerPlugin.shared?.server?.name ?: "The server"} is shutting down!"

            val serverVersion = MineConnectServer.externalVersion.map { it.toInt() }

            val pushNotificationData = PushNotificationRequest(
                firstVersionAuthCode,
                "serverStop",
                message,
                "",
                tokens,
                serverVersion,
                null,
                null
            )

            PushRequest(pushNotificationData).enque()
        }

        // The plugin update notification is only sent once per run
        private var hasSendNewVersionPushNotification = false
    }
}
