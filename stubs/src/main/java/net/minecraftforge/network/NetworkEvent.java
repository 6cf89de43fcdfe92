// Stand-in for net.minecraftforge.network.NetworkEvent (Forge 47): the context a packet handler gets.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;
import net.minecraft.server.level.ServerPlayer;
import stubhost.Sides;

public class NetworkEvent {
    public static class Context {
        private final boolean toServer;
        private final ServerPlayer sender;
        private boolean packetHandled;

        /** Host: toServer = received by the server from sender; else received by the client (sender null). */
        public Context(boolean toServer, ServerPlayer sender) {
            this.toServer = toServer;
            this.sender = sender;
        }

        public ServerPlayer getSender() {
            return sender;
        }

        /** Runs r on the receiving side's next tick. */
        public CompletableFuture<Void> enqueueWork(Runnable r) {
            CompletableFuture<Void> future = new CompletableFuture<>();
            (toServer ? Sides.SERVER : Sides.CLIENT).execute(() -> {
                try {
                    r.run();
                    future.complete(null);
                } catch (Throwable t) {
                    System.err.println("[network] packet work failed on the " + (toServer ? "server" : "client") + ":");
                    t.printStackTrace();
                    future.completeExceptionally(t);
                }
            });
            return future;
        }

        public void setPacketHandled(boolean handled) {
            this.packetHandled = handled;
        }
    }
}
