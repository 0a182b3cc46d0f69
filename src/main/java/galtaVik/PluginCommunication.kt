/*
 * Relays messages and commands from outside the game into the running Minecraft server, which
 * every method reaches through MineConnectServerPlugin.shared. The chat helpers add a prefix from
 * MCChatColorManager and replace emoji before broadcasting or sending to one named online player.
 * The access checks consult the server's whitelist and ban list and log each refusal.
 * executeCommand hands a console command to the server scheduler and blocks its caller until the
 * command has run. When there is no shared instance or server, messages are dropped, both checks
 * let the name through and executeCommand returns false.
 */
package galtaVik

import java.util.concurrent.CountDownLatch
import java.util.logging.Level
import unnamed.DebugPrinter
import unnamed.MineConnectServer
import unnamed.MineConnectServerPlugin
import utility.MCChatColorManager
import utility.replaceEmojiWithAscii

class PluginCommunication {
    companion object {
        fun writeToGlobalChat(message: String, fromPlayer: String) {
            MineConnectServerPlugin.shared?.server?.broadcastMessage("${MCChatColorManager.chatMessagePrefix(fromPlayer)}${message.replaceEmojiWithAscii()}")
        }

        fun writePrivateChat(message: String, toPlayerName: String, fromPlayerName: String) {
            DebugPrinter.printNetwork("Sending private message to minecraft for player: $toPlayerName")
            // The name must match exactly; when no online player has it, player is null and the
            // message is dropped without notice.
            val player = MineConnectServerPlugin.shared?.server?.onlinePlayers?.filter { it.name == toPlayerName }?.firstOrNull()
            player?.sendMessage("${MCChatColorManager.privateChatMessagePrefix(fromPlayerName)}${message.replaceEmojiWithAscii()}")
        }

        fun writeMineConnectMessage(message: String) {
            // The message text is not passed through replaceEmojiWithAscii, unlike the other two
            // chat helpers.
            MineConnectServerPlugin.shared?.server?.broadcastMessage("${MCChatColorManager.mineConnectPrefix} ${message}")
        }

        /**
         * Returns false only when a whitelist is active and the name is missing from it; with the
         * whitelist off or no server, any name passes.
         */
        fun isPlayerWhiteListConform(name: String): Boolean {
            // The app clip user is always allowed
            if (name == "app_clips") {
                return true
            }
            val whiteListEnabled = MineConnectServerPlugin.shared?.server?.hasWhitelist()
            if (whiteListEnabled == true) {
                // A null whitelist counts as zero matches, so with the whitelist on the player is
                // then refused.
                val containsPlayer = (MineConnectServerPlugin.shared?.server?.whitelistedPlayers?.filter { it.name == name }?.size
                    ?: 0) >= 1
                if (!containsPlayer) {
                    MineConnectServer.logger.log(
                        Level.WARNING,
                        "$name tried to log in into MineConnect. He/She/It is not on the whitelist."
                    )
                    return false
                }
            }
            return true
        }

        fun isPlayerBlacklisted(name: String): Boolean {
            // Names are compared exactly; containsPlayer is null only when there is no server,
            // which gives false.
            val containsPlayer = MineConnectServerPlugin.shared?.server?.bannedPlayers?.filter { it.name == name }
            if (containsPlayer != null) {
                if (containsPlayer.isNotEmpty()) {
                    MineConnectServer.logger.log(
                        Level.WARNING,
                        "$name tried to log in into MineConnect. He/She/It is blacklisted."
                    )
                    return true
                }
            }
            return false
        }

        // Runs the command on the server thread and blocks until it has finished; each call waits
        // on its own latch, and false comes back at once when there is no server to run it
        fun executeCommand(command: String): Boolean {
            val doneSignal = CountDownLatch(1)
            // Set on the server thread and read here after await, and the latch orders the write
            // before the read.
            var returnValue = false
            val server = MineConnectServerPlugin.shared?.server
            DebugPrinter.printNetwork("Execute command: $command")
            if (server != null) {
                MineConnectServerPlugin.shared?.let {
                    // Queues the task for the server's main thread, not the caller's thread.
                    server.scheduler.scheduleSyncDelayedTask(it) {
                        DebugPrinter.printNetwork("running")
                        try {
                            val result = server.dispatchCommand(
                                server.consoleSender,
                                command
                            )
                            DebugPrinter.printNetwork("Result: $result")
                            returnValue = result
                        } catch (e: Exception) {
                            DebugPrinter.printNetwork(e.localizedMessage)
                        }
                        // Placed after the try/catch so the waiting caller is released even when
                        // dispatchCommand throws, in which case returnValue stays false.
                        doneSignal.countDown()
                    }
                    doneSignal.await()
                }
            }
            return returnValue
        }
    }
}
