/*
 * Each chat message a player sends, unless a prior handler cancelled it, is passed with the
 * player's name to ServerCommunication on the database thread's queue.
 */
package eventListeners

import database.MineDB

import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.player.AsyncPlayerChatEvent

import galtaVik.ServerCommunication

class ChatListener() : Listener {

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    fun wroteMessage(event: AsyncPlayerChatEvent) {
        // The sender and the text are read inside the queued task, not on the chat thread.
        MineDB.dbThread.addToQueue(Runnable {
            val playerFromName = event.player.name
            val messageString = event.message
            ServerCommunication.addGlobalMessage(playerFromName, messageString)
        })
    }

}
