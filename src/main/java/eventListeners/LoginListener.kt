/*
 * On each player join, reads the name and the join message while still in the event, then queues a
 * Runnable on MineDB.dbThread that records them through ServerCommunication.addLoginEvent.
 */
package eventListeners

import database.MineDB

import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.player.PlayerJoinEvent

import galtaVik.ServerCommunication

class LoginListener : Listener {

    @EventHandler(priority = EventPriority.MONITOR)
    fun joined(event: PlayerJoinEvent) {
        val playerName = event.player.name
        // The join message can be null, so the fallback reads, for example, "alex joined the
        // game".
        val joinMessage = event.joinMessage ?: "$playerName joined the game"
        MineDB.dbThread.addToQueue(Runnable {
            ServerCommunication.addLoginEvent("PlayerJoinEvent", joinMessage, playerName)
        })
    }
}
