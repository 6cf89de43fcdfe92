// Stand-in for net.minecraftforge.event.server.ServerAboutToStartEvent (Forge 47): server lifecycle event.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerAboutToStartEvent extends ServerLifecycleEvent {
    public ServerAboutToStartEvent(MinecraftServer server) {
        super(server);
    }
}
