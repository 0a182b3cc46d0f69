// Stand-in for the game server's plug-in API: only what the plug-in and the stand-in server use.
package org.bukkit;

public final class Bukkit {
    private static volatile Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    public static void setServer(Server server) {
        Bukkit.server = server;
    }
}
