package commands

import org.bukkit.command.Command
import org.bukkit.command.CommandSender

/**
 * A command of the plug-in; NAME is the command's name in plugin.yml.
 */
interface MineConnectCommand {
    val NAME: String

    fun onTabComplete(sender: CommandSender, command: Command, alias: String, args: Array<out String>): List<String>
}
