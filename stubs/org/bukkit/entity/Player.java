// Stand-in for the game server's plug-in API: only what the plug-in and the stand-in server use.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends OfflinePlayer, CommandSender {
}
