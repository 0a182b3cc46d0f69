// Stand-in for the game server's plug-in API: only what the plug-in and the stand-in server use.
package org.bukkit.event;

/** Listeners are called in the order of these constants. */
public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
