package com.obdenix.serverworldmap_k.cache;

import com.obdenix.serverworldmap_k.ServerWorldMap_k;
import com.obdenix.serverworldmap_k.client.gui.MapScreen;
import com.obdenix.serverworldmap_k.network.Networking;
import com.obdenix.serverworldmap_k.network.packets.C2SRequestSyncPacket;
import com.obdenix.serverworldmap_k.network.packets.S2CPlayerSyncPacket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-Side Map Storage and Cache Manager.
 * <p>
 * This class is the central hub for all client-side map data. It handles:
 * <ul>
 *     <li><b>Persistence:</b> Saving/Loading map data to disk (`worldmap_client_cache` in the game directory, or the world's `worldmap` folder in singleplayer).</li>
 *     <li><b>Caching:</b> Keeping active chunks in memory for the renderer.</li>
 *     <li><b>Networking:</b> Sending synchronization requests to the server.</li>
 *     <li><b>Preview Mode:</b> Handling "Dummy" dimensions for viewing maps outside of gameplay.</li>
 * </ul>
 * It utilizes a dedicated single-thread executor for I/O operations to prevent frame drops.
 */
@Mod.EventBusSubscriber(value = Dist.CLIENT)
public class ClientMapStorage {

    // ==========================================================
    // 1. CONFIGURATION & DATA FIELDS
    // ==========================================================

    /** Background thread for asynchronous File I/O. Ensures the game doesn't freeze while saving regions. */
    private static final ExecutorService IO_EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        // The thread is a daemon so a pending save can never keep the JVM alive at exit. Because
        // the executor is single-threaded, all region writes, index loads and saves and closeAll
        // run one at a time in the order they were submitted.
        Thread t = new Thread(r, "RPGMap-IO-Thread");
        t.setDaemon(true);
        return t;
    });

    private static int saveTicker = 0;
    // --- Main Dimension (Real Game) ---
    /** Live list of player positions for entity radar. */
    public static final Map<UUID, S2CPlayerSyncPacket.PlayerData> TRACKED_PLAYERS = new ConcurrentHashMap<>();
    /** In-Memory Cache for Surface Maps. Keeps recently accessed chunks loaded for fast rendering. */
    private static final Map<Long, MapChunkData> RENDER_CACHE = new ConcurrentHashMap<>();
    /** LRU Cache for open Region File handles. Limits max open files to 16; full regions are closed early. */
    private static final Map<String, MapRegionFile> CLIENT_REGION_CACHE = Collections.synchronizedMap(new LinkedHashMap<>(16, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, MapRegionFile> eldest) {
            // Access order makes the eldest entry the least recently used region. It is evicted
            // once more than 16 are open, or as soon as it is full, so a full region's handle
            // closes on the next put. The handle is closed before the entry is dropped, so no file
            // is left open without a cache entry.
            if (this.size() > 16 || eldest.getValue().isFull()) {
                try { eldest.getValue().close(); } catch (IOException ignored) {}
                return true;
            }
            return false;
        }
    });

    /** Index mapping discovered chunks to Regions (Prevents scanning disk every time). */
    private static final ClientMapIndex INDEX = new ClientMapIndex();
    public static ResourceKey<Level> currentDimension;

    // --- Preview Mode (Dummy Dimension) ---
    // Used to view the map of a dimension the player is not currently in.
    public static ResourceKey<Level> dummyDimension = null;
    private static final ClientMapIndex DUMMY_INDEX = new ClientMapIndex();
    private static final Map<Long, MapChunkData> DUMMY_RENDER_CACHE = new ConcurrentHashMap<>();

    // --- Cave Mode Data ---
    private static final Map<Long, MapChunkData> CAVE_RENDER_CACHE = new ConcurrentHashMap<>();
    private static final Map<String, MapRegionFile> CAVE_REGION_CACHE = Collections.synchronizedMap(new LinkedHashMap<>(16, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, MapRegionFile> eldest) {
            if (this.size() > 16 || eldest.getValue().isFull()) {
                try { eldest.getValue().close(); } catch (IOException ignored) {}
                return true;
            }
            return false;
        }
    });
    private static final ClientMapIndex CAVE_INDEX = new ClientMapIndex();

    private static final Map<Long, MapChunkData> DUMMY_CAVE_RENDER_CACHE = new ConcurrentHashMap<>();
    private static final ClientMapIndex DUMMY_CAVE_INDEX = new ClientMapIndex();

    // --- Player Layer (Temporary) ---
    public static final Map<Long, MapChunkData> PLAYER_LAYER_CACHE = new ConcurrentHashMap<>();

    /** Tracks the last chunk received to help the renderer know when to refresh. */
    public static ChunkPos lastReceivedChunk = null;
    public static long lastReceivedTime = 0;

    // ==========================================================
    // 2. INDEX & LIFECYCLE MANAGEMENT
    // ==========================================================

    /**
     * Loads the index for the current world/dimension from disk.
     */
    private static void loadDimensionIndex() {
        // The caches are cleared first so chunks from the previous dimension aren't served under
        // the same chunk keys.
        RENDER_CACHE.clear();
        CAVE_RENDER_CACHE.clear();

        if (Minecraft.m_91087_().m_91091_()) return;
        IO_EXECUTOR.submit(() -> {
            // currentDimension is read when the task runs, not when it was queued. A dimension
            // change in between loads the newer dimension's index.
            Path dimDir = getDimensionDir(currentDimension, (byte) 0);
            Path caveDir = getDimensionDir(currentDimension, (byte) 1);

            INDEX.load(dimDir);
            CAVE_INDEX.load(caveDir);
        });
    }

    /**
     * Loads a "Dummy" dimension for the Preview GUI.
     * This loads map data without marking the player as being in that world.
     *
     * @param dim The Resource Key of the dimension to preview, or null to close.
     */
    public static void setDummyDimension(ResourceKey<Level> dim) {
        // Queued rather than called directly, so region saves already waiting on the IO thread
        // finish before their handles are closed.
        IO_EXECUTOR.submit(ClientMapStorage::closeAll); // Close currently open region files to free resources, after the queued saves

        dummyDimension = dim;
        DUMMY_RENDER_CACHE.clear();
        DUMMY_CAVE_RENDER_CACHE.clear();

        if (dim != null) {
            // In singleplayer the integrated server provides the preview data, so no client index is loaded.
            var mc = Minecraft.m_91087_();
            if (mc.m_91091_() && mc.m_91092_() != null) return;

            // The sync request runs after both dummy indexes have loaded on the IO thread, so the
            // known-key list sent to the server includes what is on disk.
            IO_EXECUTOR.submit(() -> {
                Path dimDir = getDimensionDir(dim, (byte) 0);
                Path caveDir = getDimensionDir(dim, (byte) 1);

                DUMMY_INDEX.load(dimDir);
                DUMMY_CAVE_INDEX.load(caveDir);
                // Immediately request missing data from server (Multiplayer Only)
                sendSyncRequest();
            });
        }
    }

    /**
     * Calculates the path to the dimension folder.
     * <p>
     * Handles automatic migration from the old underscore format (`minecraft_overworld`)
     * to the new tilde format (`minecraft~overworld`).
     * </p>
     *
     * @param dim The dimension key.
     * @param mapMode 0 for surface map, 1 for cave map.
     * @return The {@link Path} to the folder containing `.rpg` files.
     */
    public static Path getDimensionDir(ResourceKey<Level> dim, byte mapMode) {
        Minecraft mc = Minecraft.m_91087_();

        String newDimName = dim.m_135782_().toString().replace(":", "~");
        String oldDimName = dim.m_135782_().toString().replace(":", "_");

        Path basePath;
        if (mc.m_91091_() && mc.m_91092_() != null) {
            basePath = mc.m_91092_().m_129843_(LevelResource.f_78182_).resolve("worldmap");
        } else {
            String serverId = "local";
            // Every character other than letters, digits, '.' and '-' becomes '_', so "host:25565"
            // maps to the folder "host_25565".
            if (mc.m_91089_() != null) serverId = mc.m_91089_().f_105363_.replaceAll("[^a-zA-Z0-9.-]", "_");
            basePath = mc.f_91069_.toPath().resolve("worldmap_client_cache").resolve(serverId);
        }

        Path newPath = basePath.resolve(newDimName);
        Path oldPath = basePath.resolve(oldDimName);

        // Migration Logic
        if (!Files.exists(newPath) && Files.exists(oldPath)) {
            try { Files.move(oldPath, newPath, StandardCopyOption.REPLACE_EXISTING); }
            catch (IOException e) { ServerWorldMap_k.LOGGER.SendToLoggerInfo("Failed to migrate dimension folder: " + e, ChatFormatting.RED); }
        }

        Path finalPath = newPath;
        // Cave maps live in a "cave" subfolder of the surface folder for the same dimension.
        if (mapMode == 1) finalPath = finalPath.resolve("cave");

        return finalPath;
    }

    // ==========================================================
    // 3. RECEIVING DATA
    // ==========================================================

    /**
     * Receives a single chunk of map data from the server.
     */
    public static void receiveData(String dimension, MapChunkData data) {
        ResourceLocation dimLoc = ResourceLocation.parse(dimension);

        // Case 1: Real Game Dimension
        if (currentDimension != null && currentDimension.m_135782_().equals(dimLoc)) {
            RENDER_CACHE.put(ChunkPos.m_45589_(data.chunkX, data.chunkZ), data);
            INDEX.add(data.chunkX, data.chunkZ);
            saveToDisk(currentDimension, data, (byte) 0);

            // Only real-dimension chunks update the last-received marker. Preview data leaves it
            // unchanged.
            lastReceivedChunk = new ChunkPos(data.chunkX, data.chunkZ);
            lastReceivedTime = System.currentTimeMillis();
        }
        // Case 2: Dummy Dimension (Preview)
        else if (dummyDimension != null && dummyDimension.m_135782_().equals(dimLoc)) {
            DUMMY_RENDER_CACHE.put(ChunkPos.m_45589_(data.chunkX, data.chunkZ), data);
            DUMMY_INDEX.add(data.chunkX, data.chunkZ);
            saveToDisk(dummyDimension, data, (byte) 0);
        }
    }

    /**
     * Receives Cave data.
     * Only keeps data in memory if the MapScreen is currently open.
     */
    public static void receiveCaveData(MapChunkData data) {
        if (currentDimension == null) return;
        // Cave chunks are always indexed and saved. They are kept in memory only while the map
        // screen is open.
        if (Minecraft.m_91087_().f_91080_ instanceof MapScreen) {
            CAVE_RENDER_CACHE.put(ChunkPos.m_45589_(data.chunkX, data.chunkZ), data);
        }
        CAVE_INDEX.add(data.chunkX, data.chunkZ);
        saveToDisk(currentDimension, data, (byte) 1);
    }

    /**
     * Receives Player Layer data.
     * Only cached if the MapScreen is currently open.
     */
    public static void receivePlayerLayerData(MapChunkData data){
        if (currentDimension == null) return;

        // Player-layer data is dropped when the map screen is closed and is never written to disk.
        if (Minecraft.m_91087_().f_91080_ instanceof MapScreen){
            PLAYER_LAYER_CACHE.put(ChunkPos.m_45589_(data.chunkX, data.chunkZ), data);
        }
    }

    // ==========================================================
    // 4. RETRIEVING DATA (GETTERS)
    // ==========================================================

    /**
     * Retrieves data for a specific chunk.
     * Prioritizes in-memory cache, falls back to disk if needed.
     */
    public static MapChunkData getChunkData(int x, int z, byte mapMode) {
        // The order of precedence is the preview file, then the dummy dimension, then the player
        // layer, then the cache, then storage.
        if (PreviewMapStorage.currentPreviewPath != null) return PreviewMapStorage.getChunkData(x,z);
        if (dummyDimension != null) return getDummyChunkData(x, z, mapMode);
        long key = ChunkPos.m_45589_(x, z);

        // The player layer is memory-only and is never saved or indexed.
        if (mapMode == 2) return PLAYER_LAYER_CACHE.get(key); // Instant return for temporary layers

        Map<Long, MapChunkData> cache = (mapMode == 1) ? CAVE_RENDER_CACHE : RENDER_CACHE;
        ClientMapIndex index = (mapMode == 1) ? CAVE_INDEX : INDEX;

        if (cache.containsKey(key)) {
            return cache.get(key);
        }

        Minecraft mc = Minecraft.m_91087_();
        // With the integrated server, surface data comes from MapStorage and the client index is
        // not consulted. Cave lookups fall through to the client files.
        if (mc.m_91091_() && mc.m_91092_() != null && mapMode == 0) {
            ServerLevel serverLevel = mc.m_91092_().m_129880_(currentDimension);
            if (serverLevel != null) {
                MapChunkData data = MapStorage.load(serverLevel, new ChunkPos(x, z));
                if (data != null) { cache.put(key, data); return data; }
            }
            return null;
        }

        // The index check comes first because getRegionFile creates the directory and a region
        // file. Chunks that were never received must not cause files to be created.
        if (!index.has(key)) return null;

        // A failed read is not cached, so the next call tries the disk again.
        MapChunkData data = loadFromDisk(currentDimension, x, z, mapMode);
        if (data != null) cache.put(key, data);
        return data;
    }

    /** Internal helper to load data for the Dummy Preview dimension. */
    private static MapChunkData getDummyChunkData(int x, int z, byte mapMode) {
        long key = ChunkPos.m_45589_(x, z);
        if (mapMode == 2) return PLAYER_LAYER_CACHE.get(key);

        Map<Long, MapChunkData> cache = (mapMode == 1) ? DUMMY_CAVE_RENDER_CACHE : DUMMY_RENDER_CACHE;
        ClientMapIndex index = (mapMode == 1) ? DUMMY_CAVE_INDEX : DUMMY_INDEX;

        if (cache.containsKey(key)) return cache.get(key);

        Minecraft mc = Minecraft.m_91087_();
        if (mc.m_91091_() && mc.m_91092_() != null && mapMode == 0) {
            ServerLevel serverLevel = mc.m_91092_().m_129880_(dummyDimension);
            if (serverLevel != null) {
                MapChunkData data = MapStorage.load(serverLevel, new ChunkPos(x, z));
                if (data != null) { cache.put(key, data); return data; }
            }
            return null;
        }

        if (!index.has(key)) return null;

        // Any exception, including a malformed NBT payload, makes this chunk read as missing.
        try {
            MapRegionFile region = getRegionFile(dummyDimension, x, z, mapMode);
            byte[] bytes = region.readChunk(x, z);
            if (bytes == null) return null;
            MapChunkData data = MapChunkData.readFromNbt(NbtIo.m_128939_(new ByteArrayInputStream(bytes)));
            cache.put(key, data);
            return data;
        } catch (Exception e) { return null; }
    }

    /**
     * Retrieves only the heightmap for a chunk.
     */
    public static byte[] getSurfaceHeightmap(int chunkX, int chunkZ) {
        Minecraft mc = Minecraft.m_91087_();
        ResourceKey<Level> targetDim = (dummyDimension != null) ? dummyDimension : currentDimension;

        // Outside singleplayer the region file is read directly, without the index or the render
        // cache.
        if (!(mc.m_91091_() && mc.m_91092_() != null)) {
            try {
                MapRegionFile rf = getRegionFile(targetDim, chunkX, chunkZ, (byte) 0);
                byte[] bytes = rf.readChunk(chunkX, chunkZ);
                if (bytes == null) return null;
                return MapChunkData.readFromNbt(NbtIo.m_128939_(new ByteArrayInputStream(bytes))).heightmap;
            } catch (Exception e) { return null; }
        }
        ServerLevel serverLevel = mc.m_91092_().m_129880_(targetDim);
        if (serverLevel != null) {
            MapChunkData data = MapStorage.load(serverLevel, new ChunkPos(chunkX, chunkZ));
            if (data != null) return data.heightmap;
        }
        return null;
    }

    /**
     * Sends a request to the server with a list of chunks we already have.
     */
    public static void sendSyncRequest() {
        if (Minecraft.m_91087_().m_91091_()) return;

        // Request data for the currently active dimension (Dummy if previewing, Real otherwise)
        ResourceKey<Level> targetDim = (dummyDimension != null) ? dummyDimension : currentDimension;

        if (targetDim == null) return;

        ServerWorldMap_k.LOGGER.SendToLoggerInfo("Sending Sync Request to the Server for " + targetDim.m_135782_() +"...", ChatFormatting.WHITE);

        Set<Long> knownKeys = (dummyDimension != null) ? DUMMY_INDEX.getKeys() : INDEX.getKeys();

        Long[] allKeys = knownKeys.toArray(new Long[0]);
        int totalSize = allKeys.length;

        // Keys go out in chunks of 3000. For example, 7000 keys make ceil(7000 / 3000) = 3 packets
        // of 3000, 3000 and 1000. Each packet carries its index i and the total so the server can
        // tell when the set is complete.
        int batchSize = 3000;
        int totalBatches = (totalSize == 0) ? 1 : (int) Math.ceil((double)totalSize / batchSize);

        String dimStr = targetDim.m_135782_().toString();

        // Send the known chunk keys in batches; an empty index still sends one empty batch
        for (int i = 0; i < totalBatches; i++) {
            long[] batch;
            int start = i * batchSize;
            // An empty index still sends a single empty batch (0 of 1), so the server always gets
            // a request.
            if (totalSize == 0) {
                batch = new long[0];
            } else {
                int end = Math.min(start + batchSize, totalSize);
                batch = new long[end - start];
                for (int k = 0; k < batch.length; k++) batch[k] = allKeys[start + k];
            }

            Networking.INSTANCE.sendToServer(new C2SRequestSyncPacket(i, totalBatches, dimStr, batch));
        }
    }

    // ==========================================================
    // 5. UTILITIES (Rebuild, Delete, Save/Load)
    // ==========================================================

    /**
     * Scans the disk to rebuild the index from scratch.
     */
    public static void forceRebuild(MapScreen mapScreen) {
        Minecraft mc = Minecraft.m_91087_();
        IO_EXECUTOR.submit(() -> {
            if (mc.m_91091_() && mc.m_91092_() != null) {
                MapStorage.SERVER_INDEX.rebuildFromDisk(mc.m_91092_());
            } else {
                Path dimDir = getDimensionDir(currentDimension, (byte) 0);
                INDEX.rebuild(dimDir);
            }
            mapScreen.invalidateMapCache();
        });
    }

    // Save helpers
    private static void saveToDisk(ResourceKey<Level> dim, MapChunkData data, byte mapMode) {
        // Surface saves are skipped when m_91091_() is true. Cave data is always written to the
        // client files.
        if (Minecraft.m_91087_().m_91091_() && mapMode == 0) return;
        IO_EXECUTOR.submit(() -> {
            try {
                MapRegionFile region = getRegionFile(dim, data.chunkX, data.chunkZ, mapMode);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                NbtIo.m_128947_(data.writeToNbt(), baos);
                // The chunk is serialized when the IO task runs, not when it was received.
                region.writeChunk(data.chunkX, data.chunkZ, baos.toByteArray());
            } catch (IOException e) { ServerWorldMap_k.LOGGER.SendToLoggerInfo("Failed To Save Map Data: Chunk [" + data.chunkX + " - " + data.chunkZ + "] E" + e, ChatFormatting.RED); }
        });
    }
    private static void saveToDisk(ResourceKey<Level> dim, MapChunkData data) { saveToDisk(dim, data, (byte)0); }

    // Load helper
    private static MapChunkData loadFromDisk(ResourceKey<Level> dim, int x, int z, byte mapMode) {
        try {
            MapRegionFile region = getRegionFile(dim, x, z, mapMode);
            byte[] bytes = region.readChunk(x, z);
            if (bytes == null) return null;
            return MapChunkData.readFromNbt(NbtIo.m_128939_(new ByteArrayInputStream(bytes)));
        } catch (IOException e) { return null; }
    }

    // Region File Cache logic
    private static MapRegionFile getRegionFile(ResourceKey<Level> dim, int x, int z, byte mapMode) throws IOException {
        // A region holds 32x32 chunks. The arithmetic shift floors negative values: chunk 31 is
        // region 0, chunk 32 is region 1, chunk -1 is region -1.
        int rX = x >> 5; int rZ = z >> 5;
        String dimStr = dim.m_135782_().toString().replace(":", "~");
        // The dimension is part of the key so regions with equal coordinates in different
        // dimensions never share a handle. deleteRegions rebuilds keys in exactly this format.
        String key = dimStr + "_" + rX + "_" + rZ + (mapMode == 1 ? "_cave" : "");

        if (mapMode == 1) {
            // Locking the synchronizedMap wrapper uses the same monitor as its own methods, so the
            // check, create and put happen as one step. Two threads can't open two handles on one
            // region file.
            synchronized (CAVE_REGION_CACHE) {
                if (CAVE_REGION_CACHE.containsKey(key)) return CAVE_REGION_CACHE.get(key);
                Path baseDir = getDimensionDir(dim, mapMode);
                if (!Files.exists(baseDir)) Files.createDirectories(baseDir);
                Path file = baseDir.resolve("r." + rX + "." + rZ + ".rpg");
                MapRegionFile rf = new MapRegionFile(file);
                CAVE_REGION_CACHE.put(key, rf);
                return rf;
            }
        } else {
            synchronized (CLIENT_REGION_CACHE) {
                if (CLIENT_REGION_CACHE.containsKey(key)) return CLIENT_REGION_CACHE.get(key);
                Path baseDir = getDimensionDir(dim, mapMode);
                if (!Files.exists(baseDir)) Files.createDirectories(baseDir);
                Path file = baseDir.resolve("r." + rX + "." + rZ + ".rpg");
                MapRegionFile rf = new MapRegionFile(file);
                CLIENT_REGION_CACHE.put(key, rf);
                return rf;
            }
        }
    }

    /** Deletes region files from disk and memory. */
    public static int deleteRegions(ResourceKey<Level> dim, int minRx, int minRz, int maxRx, int maxRz) {
        // Bounds are normalized so callers may pass the corners in either order.
        int minX = Math.min(minRx, maxRx);
        int maxX = Math.max(minRx, maxRx);
        int minZ = Math.min(minRz, maxRz);
        int maxZ = Math.max(minRz, maxRz);
        for(int rX = minX; rX <= maxX; rX++) {
            for(int rZ = minZ; rZ <= maxZ; rZ++) {
                for (int x = 0; x < 32; x++) {
                    for (int z = 0; z < 32; z++) {
                        // Converts a region plus an offset back to chunk coordinates, e.g. region
                        // -1 with offset 0 gives chunk -32.
                        long chunkKey = ChunkPos.m_45589_((rX << 5) + x, (rZ << 5) + z);
                        RENDER_CACHE.remove(chunkKey);
                        DUMMY_RENDER_CACHE.remove(chunkKey);
                    }
                }
            }
        }
        Minecraft mc = Minecraft.m_91087_();
        // With the integrated server, deletion goes to MapStorage, and only the render caches
        // above are cleared here.
        if (mc.m_91091_() && mc.m_91092_() != null) {
            ServerLevel serverLevel = mc.m_91092_().m_129880_(dim);
            if (serverLevel != null) return MapStorage.deleteRegions(serverLevel, minRx, minRz, maxRx, maxRz);
            return 0;
        }
        int deletedCount = 0;
        String dimStr = dim.m_135782_().toString().replace(":", "~");
        Path dimDir = getDimensionDir(dim, MapScreen.mapMode);
        // Any dimension other than the current one uses the dummy indexes. The folder and index
        // follow the map screen's current mode.
        ClientMapIndex index = (dim != currentDimension) ? (MapScreen.mapMode == 1 ? DUMMY_CAVE_INDEX : DUMMY_INDEX) : (MapScreen.mapMode == 1 ? CAVE_INDEX : INDEX);

        for(int rX = minX; rX <= maxX; rX++) {
            for(int rZ = minZ; rZ <= maxZ; rZ++) {
                String key = dimStr + "_" + rX + "_" + rZ;
                // Cached handles for the region are closed and dropped before the file is deleted.
                // Otherwise a later write through a stale handle could touch the removed file.
                MapRegionFile rf = CLIENT_REGION_CACHE.remove(key);
                if (rf != null) try { rf.close(); } catch (IOException ignored) {}
                rf = CAVE_REGION_CACHE.remove(key + "_cave");
                if (rf != null) try { rf.close(); } catch (IOException ignored) {}
                Path file = dimDir.resolve("r." + rX + "." + rZ + ".rpg");
                try {
                    if (Files.deleteIfExists(file)) deletedCount++;
                } catch (IOException e) { ServerWorldMap_k.LOGGER.SendToLoggerInfo("Failed to delete client region file: " + file, ChatFormatting.RED); }
                // The region is removed from the index even when no file existed, so the index
                // never points at deleted data.
                index.removeRegion(rX, rZ);
            }
        }
        // The index is written back only when at least one file was actually removed.
        if (deletedCount > 0) IO_EXECUTOR.submit(index::save);
        return deletedCount;
    }

    /** Closes all open file handles. */
    public static void closeAll() {
        // Iterating a synchronizedMap's values must hold the map's lock, or a concurrent put
        // during the loop could fail.
        synchronized (CLIENT_REGION_CACHE) {
            CLIENT_REGION_CACHE.values().forEach(r -> { try { r.close(); } catch (IOException ignored) {} });
            CLIENT_REGION_CACHE.clear();
        }
        synchronized (CAVE_REGION_CACHE) {
            CAVE_REGION_CACHE.values().forEach(r -> { try { r.close(); } catch (IOException ignored) {} });
            CAVE_REGION_CACHE.clear();
        }
    }

    public static void clearRenderCache() {
        RENDER_CACHE.clear();
        DUMMY_RENDER_CACHE.clear();
        CAVE_RENDER_CACHE.clear();
        DUMMY_CAVE_RENDER_CACHE.clear();
        PLAYER_LAYER_CACHE.clear();
    }

    // ==========================================================
    // 6. FORGE EVENTS (Lifecycle & Ticks)
    // ==========================================================

    @SubscribeEvent
    public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        IO_EXECUTOR.submit(INDEX::save);
        RENDER_CACHE.clear();
        IO_EXECUTOR.submit(CAVE_INDEX::save);
        CAVE_RENDER_CACHE.clear();
        IO_EXECUTOR.submit(ClientMapStorage::closeAll);
        clearRenderCache();
    }

    @SubscribeEvent
    public static void onJoinWorld(ClientPlayerNetworkEvent.LoggingIn event) {
        // Just load the index here.
        loadDimensionIndex();
    }

    private static ResourceKey<Level> lastDimension = null;

    @SubscribeEvent
    public static void onDisconnect(ClientPlayerNetworkEvent.LoggingOut event) {
        // Saving and closing in one task guarantees the indexes are written before the handles
        // close.
        IO_EXECUTOR.submit(() -> {
            INDEX.save();
            CAVE_INDEX.save();
            closeAll();
        });

        RENDER_CACHE.clear();
        CAVE_RENDER_CACHE.clear();
        TRACKED_PLAYERS.clear();
        // Clearing both fields makes the next login detect its dimension afresh and reload the
        // index.
        currentDimension = null;
        lastDimension = null;
    }

    private static boolean deathWaypointSaved = false;

    /**
     * Client Tick: Handles index saving, dimension changes, and Death Waypoints.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase == TickEvent.Phase.END) {
            var mc = Minecraft.m_91087_();

            if (mc.f_91074_ != null && mc.f_91073_ != null) {
                currentDimension = mc.f_91073_.m_46472_();

                // Dimension change handling
                if (lastDimension != currentDimension) {
                    lastDimension = currentDimension;
                    // A failure while loading the map config is ignored so the dimension switch
                    // and index reload still happen.
                    try {
                        MapScreen.loadStaticConfig();
                    } catch (Exception e) {
                    }
                    // These saves are queued ahead of the load task that loadDimensionIndex
                    // submits, so the single IO thread runs them first.
                    IO_EXECUTOR.submit(INDEX::save);
                    IO_EXECUTOR.submit(CAVE_INDEX::save);
                    loadDimensionIndex();
                }

                // Auto-save Death Waypoint
                if (mc.f_91074_.m_21224_()) {
                    // The flag limits this to one waypoint per death. It resets only once
                    // m_21224_() is false again.
                    if (!deathWaypointSaved) {
                        deathWaypointSaved = true;
                        Player p = mc.f_91074_;
                        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("MM/dd HH:mm");
                        String time = dtf.format(LocalDateTime.now());

                        MapScreen.Waypoint wp = new MapScreen.Waypoint(
                                (int)p.m_20185_(), (int)p.m_20186_(), (int)p.m_20189_(), "Death " + time, -43691
                        );

                        MapScreen.addWaypointToConfig(p.m_9236_().m_46472_(), wp, "Deaths", -43691);
                        p.m_5661_(Component.m_237113_("§c☠ Death Waypoint saved!"), false);
                    }
                } else {
                    deathWaypointSaved = false;
                }
            }

            // The counter advances on every END tick, even with no player. At 20 ticks per second,
            // 2400 ticks is two minutes between index saves.
            saveTicker++;
            if (saveTicker >= 2400) {
                saveTicker = 0;
                IO_EXECUTOR.submit(CAVE_INDEX::save);
                IO_EXECUTOR.submit(INDEX::save);
            }
        }
    }
}
