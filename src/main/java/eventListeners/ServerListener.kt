/*
 * Logs the event name of each ServerEvent handed to this listener, at MONITOR priority.
 */
package eventListeners

import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.server.ServerEvent

import unnamed.DebugPrinter

class ServerListener() : Listener {
    @EventHandler(priority = EventPriority.MONITOR)
    fun monitorServerEvent(event: ServerEvent) {
        DebugPrinter.printEvent("Monitoring new server event: ${event.eventName}")
    }
}
