// Stand-in for net.minecraftforge.server.ServerLifecycleHooks (Forge 47): the running server (set by the host).
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;

public class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    /** Host: the server that is running (null when stopped). */
    public static void setCurrentServer(MinecraftServer server) {
        currentServer = server;
    }
}
