/*
 * Turns game-server happenings (deaths, joins, leaves, global chat and private chat) into stored
 * records, socket broadcasts and push notifications. The event and chat methods resolve a player
 * name to an id through Users, store an event or message, enqueue a writer paired with a
 * NullReader on MineConnectServer.publicSocket, and then call PushNotificationManager. If
 * publicSocket is null, the broadcast is skipped but the push is still sent. Only writePrivateChat
 * moves its work onto the database thread queue; the others run on the caller's thread.
 */
package galtaVik

import database.MineDB
import database.models.Conversations
import database.models.Events
import database.models.Messages
import database.models.UserOnlineTimes
import database.models.Users

import tcp.protocols.TCPMessageHandlerBuilder
import tcp.tcpMessageReader.NullReader
import tcp.tcpMessageWriter.ConversationWithMessagesWriter
import tcp.tcpMessageWriter.NewEventWriter
import tcp.tcpMessageWriter.PlayerInfoWriter

import unnamed.DebugPrinter
import unnamed.MineConnectServer

import utility.PushNotificationManager
import utility.RandomString

class ServerCommunication {

    companion object {
        /**
         * Creates a random token with RandomString(4) and stores it on the user. For an unknown
         * username the token is still returned, even though nothing was stored.
         */
        fun setAuthTokenForUser(username: String) : String {
            val token = RandomString(4).nextString()
            Users.getUserBy(username)?.MCAuthToken = token
            return token
        }
        fun addDeathEvent(eventName: String, deathMessage: String, playerName: String) {
            // An unknown player name produces no event, broadcast or push.
            Users.getIdOf(playerName)?.let { playerId ->
                val eventId = Events.add(eventName, deathMessage, playerId)
                // If Events.getStringToSendFrom returns null, an empty string is still enqueued as
                // the event payload.
                MineConnectServer.publicSocket?.enqueue(TCPMessageHandlerBuilder(NewEventWriter(Events.getStringToSendFrom(eventId) ?: ""), NullReader(), true))
                PushNotificationManager.sendDeathEvent(playerId, deathMessage)
            }
        }

        fun addLoginEvent(eventName: String, joinMessage: String, playerName: String) {
            // On a first login the user is created and the new-user push is sent. The id is then
            // looked up again, because the result of create is not used.
            if (Users.getIdOf(playerName) == null) {
                Users.create(playerName)
                Users.getIdOf(playerName)?.let { playerId ->
                    PushNotificationManager.sendNewUserEvent(playerId, joinMessage, playerName)
                }
            }
            // The login time is recorded by name before the id lookup, so it runs whether or not
            // that lookup succeeds.
            UserOnlineTimes.addLogin(playerName)
            Users.getIdOf(playerName)?.let { playerId ->
                Users.getUserBy(playerId)?.joined()
                val eventId = Events.add(eventName, joinMessage, playerId)
                MineConnectServer.publicSocket?.enqueue(TCPMessageHandlerBuilder(NewEventWriter(Events.getStringToSendFrom(eventId) ?: ""), NullReader(), true))
                // Player info is enqueued after the event, so both go out on the same public
                // socket in that order.
                MineConnectServer.publicSocket?.enqueue(TCPMessageHandlerBuilder(PlayerInfoWriter(playerId), NullReader(), true))

                PushNotificationManager.sendJoinNotification(playerId, joinMessage)
            }
        }


        fun addLogoutEvent(eventName: String, leaveMessage: String, playerName: String) {
            // As with login, the logout time is recorded by name before the id is resolved.
            UserOnlineTimes.addLogout(playerName)
            Users.getIdOf(playerName)?.let { playerId ->
                Users.getUserBy(playerId)?.disconnected()
                val eventId = Events.add(eventName, leaveMessage, playerId)
                MineConnectServer.publicSocket?.enqueue(TCPMessageHandlerBuilder(NewEventWriter(Events.getStringToSendFrom(eventId) ?: ""), NullReader(), true))
                MineConnectServer.publicSocket?.enqueue(TCPMessageHandlerBuilder(PlayerInfoWriter(playerId), NullReader(), true))

                PushNotificationManager.sendLeaveEvent(playerId, leaveMessage)
            }
        }

        fun addGlobalMessage(playerFromName: String, message: String) {
            Users.getIdOf(playerFromName)?.let { playerFromId ->
                val id = Messages.add(playerFromId, null, message)
                // A null recipient is what separates this global message from writePrivateChat,
                // which passes the receiver's id to the same two calls.
                val conversationId = Conversations.writeToConversation(id, playerFromId, null)
                val conversations = Conversations.getConversationWithMessages(conversationId, 1, 0)

                DebugPrinter.printNetwork("ADD GLOBAL MESSAGE CALL")
                // Both extra enqueue arguments are null here, while private chat fills them with
                // player names.
                MineConnectServer.publicSocket?.enqueue(TCPMessageHandlerBuilder(
                    ConversationWithMessagesWriter(conversations),
                    NullReader(),
                    true
                ), null, null)

                PushNotificationManager.sendChatEvent(playerFromId, playerFromName, message)
            }
        }

        fun writePrivateChat(message: String, playerNameFrom: String, playerNameTo: String, shouldSendPush: Boolean) {
            // The work is queued on the database thread, so this method returns before the message
            // is stored and never reports failure to the caller.
            MineDB.dbThread.addToQueue(Runnable {
                Users.getIdOf(playerNameFrom)?.let { playerFromId ->
                    Users.getIdOf(playerNameTo)?.let { playerToId ->
                        DebugPrinter.printNetwork("writePrivateChat MESSAGE CALL")
                        val id = Messages.add(playerFromId, playerToId, message)
                        val conversationId = Conversations.writeToConversation(id, playerFromId, playerToId)
                        val conversations = Conversations.getConversationWithMessages(conversationId, 1, 0)
                        MineConnectServer.publicSocket?.enqueue(TCPMessageHandlerBuilder(
                            ConversationWithMessagesWriter(conversations),
                            NullReader(), true), userFromName = playerNameTo, userToName = playerNameFrom)

                        // The socket broadcast above happens regardless of shouldSendPush; only
                        // the push depends on it.
                        if (shouldSendPush) {
                            PushNotificationManager.sendPrivateChatEvent(playerToId, playerFromId, playerNameFrom, message)
                        }
                    }
                }
            })
        }
    }
}
