package unnamed

import commands.MCCommandHandler
import commands.MineConnectCommand
import commands.RegisterNewUserCommand
import commands.SendMessageCommand
import commands.SetPortCommand

import database.models.Events
import database.models.MineConnectSettingType
import database.models.MineConnectSettings
import database.models.Users

import eventListeners.ChatListener
import eventListeners.DeathListener
import eventListeners.LoginListener
import eventListeners.LogoutListener

import java.util.logging.Level

import org.bukkit.command.Command
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player
import org.bukkit.plugin.java.JavaPlugin

import pluginUpdate.UpdateManager

import galtaVik.ServerCommunication

import utility.LogReader
import utility.PushNotificationManager

/**
 * The Bukkit plugin that starts and stops the MineConnect server
 */
class MineConnectServerPlugin : JavaPlugin() {

    /**
     * shared stays null until onEnable runs; isShuttingDown becomes true only at the end of
     * onDisable.
     */
    companion object {
        //easy access of the plugin from everywhere
        var shared: MineConnectServerPlugin? = null

        //set to true while the plugin is being disabled
        var isShuttingDown = false
    }

    /**
     * the listeners used by the plugin
     */
    private val listeners = arrayOf(
            LoginListener(), DeathListener(), LogoutListener(), ChatListener()
    )

    /**
     * the commands used by the plugin
     */
    private val commands: Array<MineConnectCommand> = arrayOf(
            RegisterNewUserCommand, SendMessageCommand, SetPortCommand
    )


    /**
     * When Plugin has loaded, this function gets executed and starts the MineConnect server
     */

    override fun onEnable() {
        // Reset first so a re-enable after onDisable does not keep the previous shutdown flag.
        isShuttingDown = false
        // Assigned before the remaining steps so anything they start can already reach the plugin
        // through shared.
        shared = this

        //Add Listener to the sever
        registerListeners()

        //Make sure that the server is running
        MineConnectServer.main(arrayOf(""))


        //reset all main constraints
        Users.setAllOffline()
        UpdateManager.setup()

        setOtherPluginRelevantSettings()


        // Must follow setAllOffline: players still connected when the plugin enables are marked
        // online again.
        server.onlinePlayers.forEach { Users.setOnline(it.name) }


        Events.add(event="ServerStartEvent", content = "Server started", databaseID = -1)

        // onDisable stops the reader through currentReader, so the new reader has to be stored
        // there.
        LogReader.currentReader=LogReader()
    }

    private  fun setOtherPluginRelevantSettings(){

        // Reset to false first so the flag is rewritten on every enable and drops when the plugin
        // is removed. It turns true when any loaded plugin's name contains "dynmap", ignoring
        // case.
        MineConnectSettings.setBooleanForType(MineConnectSettingType.DYNMAP,false)
        server.pluginManager.plugins.forEach {
            if(it.name.toLowerCase().contains("dynmap")){
               MineConnectSettings.setBooleanForType(MineConnectSettingType.DYNMAP,true)
            }
        }

    }

    /**
     * When plugin is unloaded, this functions executes and stops the server
     */
    override fun onDisable() {
        Events.add(event="ServerShutdownEvent", content = "Server was shut down", databaseID = -1)
        PushNotificationManager.sendServerStopPushNotifications()
        Users.setAllOffline()
        MineConnectServer.stop()

        server.onlinePlayers.forEach {
            ServerCommunication.addLogoutEvent("PlayerQuitEvent", "${it.name} left the game", it.name)
        }

        MineConnectServer.logger.log(Level.INFO, "MineConnect-Logger: Disable plugin...")

        LogReader.currentReader?.stopReading()

        // Set last, so the flag turns true only after every shutdown step above has run.
        isShuttingDown = true
    }

    override fun onTabComplete(sender: CommandSender, command: Command, alias: String, args: Array<out String>): MutableList<String>? {
        // Throws NoSuchElementException when command.name matches no NAME in commands.
        return this.commands.first { it.NAME == command.name }.onTabComplete(sender, command, alias, args).toMutableList()
    }

    private fun registerListeners() {
        for(listener in listeners) {
            server.pluginManager.registerEvents(listener, this)
        }
    }

    override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<out String>): Boolean {
        // The player is null for the console and other non-player senders.
        return MCCommandHandler.handle(command, args, sender as? Player)
    }
}
