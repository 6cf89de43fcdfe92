/*
 * Lets a client report which map chunks it already holds, then streams it the rest, while also
 * broadcasting every online player's position and dimension to all clients. The client sends chunk
 * keys in numbered batches; batch 0 creates the per-player buffers, and batches that arrive before
 * it are dropped. Once every distinct batch id has arrived, startDeltaSync asks
 * MapStorage.SERVER_INDEX for the missing chunks and stores them as a SyncTask in SYNC_QUEUES.
 * Each server tick then drains up to CHUNKS_PER_TICK positions per task, chaining the async loads
 * and sends so one completion step can follow the last send.
 */
package com.obdenix.serverworldmap_k.core;

import com.obdenix.serverworldmap_k.ServerWorldMap_k;
import com.obdenix.serverworldmap_k.cache.MapStorage;
import com.obdenix.serverworldmap_k.network.Networking;
import com.obdenix.serverworldmap_k.network.packets.S2CMapDataPacket;
import com.obdenix.serverworldmap_k.network.packets.S2CPlayerSyncPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber
public class MapSyncManager {

    private static class SyncTask {
        public final ResourceKey<Level> dimension;
        public final Queue<ChunkPos> queue;
        /**
         * Starts as an already completed future so the first allOf in onServerTick has something
         * to chain onto; after that it completes only when every send queued so far has finished.
         */
        public CompletableFuture<Void> sent = CompletableFuture.completedFuture(null);
        public SyncTask(ResourceKey<Level> dim, Queue<ChunkPos> q) { this.dimension = dim; this.queue = q; }
    }

    /**
     * A plain HashMap shared by the packet handler and the tick handler, so writes and the
     * iteration both lock on the map itself.
     */
    private static final Map<UUID, SyncTask> SYNC_QUEUES = new HashMap<>();
    private static final int CHUNKS_PER_TICK = 100;

    /**
     * These three maps hold one in-progress upload per player UUID and are cleared as soon as the
     * upload completes.
     */
    private static final Map<UUID, Set<Long>> INCOMING_BUFFERS = new ConcurrentHashMap<>();
    private static final Map<UUID, Set<Integer>> BATCH_TRACKER = new ConcurrentHashMap<>();
    private static final Map<UUID, String> INCOMING_DIMS = new ConcurrentHashMap<>();

    public static int playerSyncFps = 1;

    // Collects the chunk keys a client already has; once every batch has arrived, the missing chunks are queued.
    public static void handleIncomingBatch(ServerPlayer player, int batchId, int totalBatches, String dimension, long[] keys) {
        UUID id = player.m_20148_();

        // Malformed batches are ignored without any reply: a batch id must lie in [0,
        // totalBatches).
        if (keys == null || dimension == null || totalBatches <= 0 || batchId < 0 || batchId >= totalBatches) return;
        if (ResourceLocation.tryParse(dimension) == null) return;

        // Batch 0 always starts a fresh upload and discards any partial one for this player, so
        // re-sending from batch 0 restarts the exchange.
        if (batchId == 0) {
            INCOMING_BUFFERS.put(id, new HashSet<>());
            BATCH_TRACKER.put(id, new HashSet<>());
            INCOMING_DIMS.put(id, dimension);
        }

        Set<Long> buffer = INCOMING_BUFFERS.get(id);
        Set<Integer> tracker = BATCH_TRACKER.get(id);

        // A batch for a different dimension than the one batch 0 named is dropped, so two
        // dimensions' keys never mix in one buffer.
        if (buffer == null || tracker == null || !dimension.equals(INCOMING_DIMS.get(id))) return;

        synchronized(buffer) {
            for (long k : keys) {
                buffer.add(k);
            }
        }
        synchronized(tracker) {
            tracker.add(batchId);

            // The tracker is a set, so duplicate batch ids count once. With totalBatches 3 and
            // batches arriving as 0, 2, 2, 1, the size reaches 3 only on batch 1, which then
            // starts the sync.
            if (tracker.size() == totalBatches) {
                startDeltaSync(player, dimension, buffer);

                INCOMING_BUFFERS.remove(id);
                BATCH_TRACKER.remove(id);
                INCOMING_DIMS.remove(id);
            }
        }
    }

    private static void startDeltaSync(ServerPlayer player, String dimension, Set<Long> clientKnownChunks) {
        ResourceKey<Level> dimKey = ResourceKey.m_135785_(Registries.f_256858_, ResourceLocation.parse(dimension));

        List<ChunkPos> missingChunks = MapStorage.SERVER_INDEX.getMissingChunks(dimKey, clientKnownChunks);

        if (missingChunks.isEmpty()) {
            ServerWorldMap_k.LOGGER.SendToLoggerInfo("Map (" + dimension + ") is up to date!", ChatFormatting.WHITE);
            return;
        }

        ServerWorldMap_k.LOGGER.SendToLoggerInfo("Syncing " + missingChunks.size() + " missing chunks for " + dimension + "...", ChatFormatting.WHITE);

        synchronized (SYNC_QUEUES) {
            // Replaces any task the player already had, so a finished upload restarts the chunk
            // stream from the new missing list.
            SYNC_QUEUES.put(player.m_20148_(), new SyncTask(dimKey, new ConcurrentLinkedQueue<>(missingChunks)));
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;

        // The divisor is 20 / playerSyncFps. With playerSyncFps 1 a broadcast goes out when the
        // value is a multiple of 20; with 4 it is a multiple of 5.
        if (ServerLifecycleHooks.getCurrentServer().m_129921_() % (20 / playerSyncFps) == 0) {
            List<S2CPlayerSyncPacket.PlayerData> onlinePlayers = new ArrayList<>();
            for (ServerPlayer sp : ServerLifecycleHooks.getCurrentServer().m_6846_().m_11314_()) {
                onlinePlayers.add(new S2CPlayerSyncPacket.PlayerData(
                        sp.m_20148_(),
                        sp.m_6302_(),
                        sp.m_20185_(), sp.m_20189_(),
                        sp.m_146908_(),
                        sp.m_9236_().m_46472_().m_135782_().toString()
                ));
            }
            Networking.INSTANCE.send(PacketDistributor.ALL.noArg(), new S2CPlayerSyncPacket(onlinePlayers));
        }

        if (SYNC_QUEUES.isEmpty()) return;

        synchronized (SYNC_QUEUES) {
            Iterator<Map.Entry<UUID, SyncTask>> iterator = SYNC_QUEUES.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<UUID, SyncTask> entry = iterator.next();
                UUID playerId = entry.getKey();
                SyncTask task = entry.getValue();

                ServerPlayer player = ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(playerId);
                // Tasks for players who are no longer found, or whose target level is missing, are
                // dropped without sending anything more.
                if (player == null) { iterator.remove(); continue; }

                ServerLevel targetLevel = player.f_8924_.m_129880_(task.dimension);
                if (targetLevel == null) { iterator.remove(); continue; }

                // Chunks are loaded off-thread and sent back on the server thread.
                for (int i = 0; i < CHUNKS_PER_TICK && !task.queue.isEmpty(); i++) {
                    ChunkPos pos = task.queue.poll();

                    // A null load result sends nothing for that chunk, but it still joins the
                    // chain, so completion waits for it.
                    task.sent = CompletableFuture.allOf(task.sent, CompletableFuture.supplyAsync(() -> MapStorage.load(targetLevel, pos))
                            .thenAcceptAsync(data -> {
                                if (data != null) {
                                    Networking.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
                                            new S2CMapDataPacket(task.dimension.m_135782_().toString(), data));
                                }
                            }, player.f_8924_));
                }

                if (task.queue.isEmpty()) {
                    // Once the last chunks are loaded and sent
                    task.sent.whenCompleteAsync((v, e) -> {
                        // whenCompleteAsync runs even if some load or send failed, so the message
                        // and saveAll still happen; the exception argument is not checked.
                        player.m_213846_(Component.m_237113_("Map Sync Complete!"));
                        MapStorage.saveAll();
                    }, player.f_8924_);
                    // The task leaves the map now, while its completion callback runs later on the
                    // executor.
                    iterator.remove();
                }
            }
        }
    }

}
