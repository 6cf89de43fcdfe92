// Stand-in for net.minecraftforge.client.event.ClientPlayerNetworkEvent (Forge 47): the client joined / left a server.
package net.minecraftforge.client.event;

import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.eventbus.api.Event;

public class ClientPlayerNetworkEvent extends Event {
    /**
     * Stored without a getter, unlike Forge, whose event exposes the player.
     */
    private final LocalPlayer player;

    public ClientPlayerNetworkEvent(LocalPlayer player) {
        this.player = player;
    }

    public static class LoggingIn extends ClientPlayerNetworkEvent {
        public LoggingIn(LocalPlayer player) {
            super(player);
        }
    }

    public static class LoggingOut extends ClientPlayerNetworkEvent {
        public LoggingOut(LocalPlayer player) {
            super(player);
        }
    }
}
