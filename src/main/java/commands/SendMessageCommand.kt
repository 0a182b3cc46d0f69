/*
 * Handles /sendMessage. The console is refused with a logged warning, and a player with fewer than
 * two arguments gets the usage line. Otherwise the first argument names the receiver, and the
 * remaining words, joined with single spaces, go to ServerCommunication.writePrivateChat. Tab
 * completion suggests matching usernames only while the first argument is typed.
 */
package commands

import java.util.logging.Level

import org.bukkit.command.Command
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player

import galtaVik.ServerCommunication

import database.models.Users

import unnamed.MineConnectServer

import utility.MCChatColorManager

/**
 * /sendMessage <username> <message>: a player writes a private message to an app user.
 */
object SendMessageCommand : MineConnectCommand {
    override val NAME = "sendMessage"

    override fun onTabComplete(sender: CommandSender, command: Command, alias: String, args: Array<out String>): List<String> {
        // Users.search may return null, which becomes an empty list, and the message words after
        // the first argument get no suggestions.
        return if (args.size == 1) Users.search(args[0]) ?: listOf() else listOf()
    }

    fun handle(command: Command, options: Array<out String>, player: Player?): Boolean {
        if (player == null) {
            MineConnectServer.logger.log(Level.WARNING, "MineConnect: Only players can send private messages")
        } else if (options.size < 2) {
            player.sendMessage(MCChatColorManager.getMineConnectErrorPrefix() + "Usage: /$NAME <username> <message>")
        } else {
            // For "/sendMessage alex hi   there", options is [alex, hi, there], so the message
            // becomes "hi there" and the original spacing is lost.
            val message = options.drop(1).joinToString(" ")
            ServerCommunication.writePrivateChat(message, player.name, options[0], true)
        }
        // Every branch has already answered the sender, so the result is true in each case.
        return true
    }
}
