/*
 * Handles the registerMe command: for a player it gets an auth token keyed by the player's name
 * and sends it back with the configured port, highlighting the token in red when colored chat is
 * supported.
 */
package commands

import database.models.MineConnectSettings
import java.util.logging.Level
import net.md_5.bungee.api.ChatColor
import org.bukkit.command.Command
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player
import galtaVik.ServerCommunication
import unnamed.MineConnectServer
import utility.MCChatColorManager

object RegisterNewUserCommand : MineConnectCommand {
    override val NAME = "registerMe"
    /**
     * No suggestions are offered for any arguments.
     */
    override fun onTabComplete(
        sender: CommandSender,
        command: Command,
        alias: String,
        args: Array<out String>
    ): List<String> = mutableListOf()

    fun handle(command: Command, options: Array<out String>, player: Player?): Boolean {
        // A null player only logs a warning; true is returned either way, so the command always
        // counts as handled.
        if (player == null) {
            MineConnectServer.logger.log(Level.WARNING, "MineConnect AuthError: No player found")
        } else {
            val name = player.name
            val token = ServerCommunication.setAuthTokenForUser(name)
            // Only the red highlight around the token differs between the two messages.
            if (MCChatColorManager.supportsColorChat) {
                player.sendMessage(MCChatColorManager.mineConnectPrefix + "Your code is ${ChatColor.RED}$token${ChatColor.RESET}.\n\nOpen the MineConnect app and sign in with your username and the code. The port is ${MineConnectSettings.port}.")
            } else {
                player.sendMessage(MCChatColorManager.mineConnectPrefix + "Your code is $token.\n\nOpen the MineConnect app and sign in with your username and the code. The port is ${MineConnectSettings.port}.")
            }
        }
        return true
    }
}
