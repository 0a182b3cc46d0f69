// Stand-in for the game server's plug-in API: only what the plug-in and the stand-in server use.
package org.bukkit;

import java.util.Collection;
import java.util.Set;
import java.util.logging.Logger;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    String getName();

    Collection<? extends Player> getOnlinePlayers();

    Set<OfflinePlayer> getOperators();

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    boolean dispatchCommand(CommandSender sender, String commandLine);

    ConsoleCommandSender getConsoleSender();

    int broadcastMessage(String message);

    boolean hasWhitelist();

    Set<OfflinePlayer> getWhitelistedPlayers();

    Set<OfflinePlayer> getBannedPlayers();

    void reload();

    Logger getLogger();
}
