// Stand-in for the game server's plug-in API: only what the plug-in and the stand-in server use.
package org.bukkit.scheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    int scheduleSyncDelayedTask(Plugin plugin, Runnable task);

    <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task);
}
