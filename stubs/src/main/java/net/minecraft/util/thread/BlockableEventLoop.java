// Stand-in for net.minecraft.util.thread.BlockableEventLoop (Minecraft 1.20.1): an executor whose tasks run on its side's tick.
package net.minecraft.util.thread;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

public abstract class BlockableEventLoop<R extends Runnable> implements Executor {
    /** submit: runs the task through execute(Runnable) (the subclass queues it on its side) */
    public <V> CompletableFuture<V> m_18691_(Supplier<V> task) {
        return CompletableFuture.supplyAsync(task, this);
    }
}
