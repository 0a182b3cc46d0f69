/*
 * Handles /setPort from a player or the console. Exactly one argument that parses as an Int in
 * 1..65535 is stored as text in the PORT setting; anything else produces the usage line. The reply
 * goes to the player, or to the server log at INFO when the console sends the command.
 */
package commands

import java.util.logging.Level

import org.bukkit.command.Command
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player

import database.models.MineConnectSettingType
import database.models.MineConnectSettings

import unnamed.MineConnectServer

import utility.MCChatColorManager

/**
 * /setPort <port>: stores the port that the connection service opens at the next start.
 */
object SetPortCommand : MineConnectCommand {
    override val NAME = "setPort"

    override fun onTabComplete(sender: CommandSender, command: Command, alias: String, args: Array<out String>): List<String> = listOf()

    fun handle(command: Command, options: Array<out String>, player: Player?): Boolean {
        // singleOrNull is null for zero or several arguments, and toIntOrNull is null for text
        // such as "abc"; both lead to the usage reply, as do 0 and 70000.
        val port = options.singleOrNull()?.toIntOrNull()
        val reply = if (port == null || port !in 1..65535) {
            MCChatColorManager.getMineConnectErrorPrefix() + "Usage: /$NAME <port>, a port is a number from 1 to 65535."
        } else {
            // The value is only stored here; the running service keeps its current port.
            MineConnectSettings.setStringForType(MineConnectSettingType.PORT, port.toString())
            MCChatColorManager.mineConnectPrefix + "The port is now $port. It is used after the next restart."
        }
        // The player is null for the console, so the reply goes to the log instead.
        player?.sendMessage(reply) ?: MineConnectServer.logger.log(Level.INFO, reply)
        return true
    }
}
