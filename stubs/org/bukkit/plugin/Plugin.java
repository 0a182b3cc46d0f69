// Stand-in for the game server's plug-in API: only what the plug-in and the stand-in server use.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;
import org.bukkit.Server;

public interface Plugin {
    String getName();

    PluginDescriptionFile getDescription();

    Server getServer();

    Logger getLogger();

    File getDataFolder();

    boolean isEnabled();

    void onEnable();

    void onDisable();
}
