/*
 * On each player death, reads the player's name and the death message while still in the event,
 * then queues a Runnable on MineDB.dbThread that records them through
 * ServerCommunication.addDeathEvent.
 */
package eventListeners

import database.MineDB

import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.entity.PlayerDeathEvent

import galtaVik.ServerCommunication

class DeathListener : Listener {

    @EventHandler(priority = EventPriority.MONITOR)
    fun died(event: PlayerDeathEvent) {
        val playerName = event.entity.name
        // The death message can be null, so the fallback reads, for example, "alex died".
        val deathMessage = event.deathMessage ?: "$playerName died"
        MineDB.dbThread.addToQueue(Runnable {
            ServerCommunication.addDeathEvent("PlayerDeathEvent", deathMessage, playerName)
        })
    }
}
