/*
 * On each player quit, reads the name and the quit message while still in the event, then queues a
 * Runnable on MineDB.dbThread that records them through ServerCommunication.addLogoutEvent.
 */
package eventListeners

import database.MineDB

import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.player.PlayerQuitEvent

import galtaVik.ServerCommunication

class LogoutListener : Listener {

    @EventHandler(priority = EventPriority.MONITOR)
    fun left(event: PlayerQuitEvent) {
        val playerName = event.player.name
        // The quit message can be null, so the fallback reads, for example, "alex left the game".
        val quitMessage = event.quitMessage ?: "$playerName left the game"
        MineDB.dbThread.addToQueue(Runnable {
            ServerCommunication.addLogoutEvent("PlayerQuitEvent", quitMessage, playerName)
        })
    }
}
