// Stand-in for the game server's plug-in API: only what the plug-in and the stand-in server use.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
    Plugin[] getPlugins();

    void registerEvents(Listener listener, Plugin plugin);
}
