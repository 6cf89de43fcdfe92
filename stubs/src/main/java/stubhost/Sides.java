// Stand-in host: the hub that joins the stand-in server, the stand-in client and the stand-in network in one JVM.
package stubhost;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public final class Sides {
    /** Work queued for the server's next tick (MinecraftServer.execute, NetworkEvent.Context.enqueueWork on the server). */
    public static final TaskQueue SERVER = new TaskQueue();
    /** Work queued for the client's next tick (Minecraft.execute, NetworkEvent.Context.enqueueWork on the client). */
    public static final TaskQueue CLIENT = new TaskQueue();
    /** The server-side player whose connection is the one client in this JVM (null when no client is joined). */
    public static volatile net.minecraft.server.level.ServerPlayer clientPlayer;

    private Sides() {}

    public static final class TaskQueue implements Executor {
        private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

        @Override
        public void execute(Runnable task) {
            tasks.add(task);
        }

        /** Runs what was queued before this call; work queued while running waits for the next tick. */
        public void runQueued() {
            int n = tasks.size();
            for (int i = 0; i < n; i++) {
                Runnable r = tasks.poll();
                if (r == null) break;
                r.run();
            }
        }

        public void clear() {
            tasks.clear();
        }
    }
}
