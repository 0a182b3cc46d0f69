package commands

import org.bukkit.command.Command
import org.bukkit.entity.Player

/**
 * Hands a command to the MineConnectCommand of the same name. The player is null for the console.
 */
object MCCommandHandler {
    fun handle(command: Command, args: Array<out String>, player: Player?): Boolean {
        return when (command.name) {
            RegisterNewUserCommand.NAME -> RegisterNewUserCommand.handle(command, args, player)
            SendMessageCommand.NAME -> SendMessageCommand.handle(command, args, player)
            SetPortCommand.NAME -> SetPortCommand.handle(command, args, player)
            else -> false
        }
    }
}
