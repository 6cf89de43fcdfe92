/*
 * Turns a chunk into a MapChunkData snapshot made of one colour byte and one height byte for each
 * of its 256 columns, the structures whose start lies in the chunk, and a biome grid stored as a
 * palette plus indices. onChunkGenerated runs this on a small daemon thread pool, stores the
 * result through MapStorage and then sends it to every player in that level. getRetroChunkMapData
 * and updateMapData serve callers that map or refresh chunks later. The executor and the biome
 * grid size are shared static state; updateBiomeGrid changes the size, and sampleBiomeBlend and
 * the grid arrays read it.
 */
package com.obdenix.serverworldmap_k.core;

import com.obdenix.serverworldmap_k.ServerWorldMap_k;
import com.obdenix.serverworldmap_k.cache.MapChunkData;
import com.obdenix.serverworldmap_k.cache.MapStorage;
import com.obdenix.serverworldmap_k.network.Networking;
import com.obdenix.serverworldmap_k.network.packets.S2CMapDataPacket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.network.PacketDistributor;

public class MapServerManager {

    /**
     * Thread count and queue capacity are read only when initExecutor runs; a count below 1
     * becomes 1, and a capacity below 128 becomes 128.
     */
    public static byte threadpoolSize = 3;
    public static int chunkQueueSize = 128;
    public static ThreadPoolExecutor EXECUTOR;

    /**
     * Shuts down any previous pool before replacing it; shutdown lets already queued tasks finish
     * but accepts no new ones. When the bounded queue is full, DiscardOldestPolicy drops the
     * oldest waiting chunk job without running it. The threads are daemon threads, so they do not
     * keep the JVM alive.
     */
    public static void initExecutor() {
        if (EXECUTOR != null) EXECUTOR.shutdown();
        EXECUTOR = new ThreadPoolExecutor(
                Math.max(1, threadpoolSize),
                Math.max(1, threadpoolSize),
                60L, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(Math.max(128, chunkQueueSize)),
                r -> {
                    Thread t = new Thread(r, "RPGMap-Gen-Thread");
                    t.setDaemon(true); t.setPriority(Thread.MIN_PRIORITY);
                    return t;
                },
                new ThreadPoolExecutor.DiscardOldestPolicy()
        );
    }

    static { initExecutor(); }

    public static int BIOME_GRID_SIZE = 16;
    public static int BIOME_GRID_SAMPLES = BIOME_GRID_SIZE * BIOME_GRID_SIZE;
    /**
     * Half the sample count rounded up, e.g. 256 samples give 128 and 9 give 5.
     */
    public static int BIOME_INDICES_BYTES = (BIOME_GRID_SAMPLES + 1) / 2;

    /**
     * Returns early when m_5776_ is true or when MapStorage already holds the chunk, so stored
     * chunks are not mapped again.
     */
    public static void onChunkGenerated(WorldGenLevel level, ChunkAccess chunk) {
        if (level.m_5776_()) return;
        ServerLevel serverLevel = level.m_6018_();
        ChunkPos chunkPos = chunk.m_7697_();

        if (MapStorage.exists(serverLevel, chunkPos)) return;

        // Exceptions are caught inside the task because a failure in a submitted task would
        // otherwise only be kept in its unread Future.
        EXECUTOR.submit(() -> {
            try {
                MapChunkData data = getMapData(serverLevel, chunk);
                if (data == null) return;
                MapStorage.save(serverLevel, data);
                // The player loop and the sends are handed to m_7654_().execute instead of running
                // on the pool thread; every player in the level gets the packet, wherever they
                // are.
                serverLevel.m_7654_().execute(() -> {
                    String dimStr = serverLevel.m_46472_().m_135782_().toString();
                    for (ServerPlayer player : serverLevel.m_6907_()) {
                        Networking.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), new S2CMapDataPacket(dimStr, data));
                    }
                });
            } catch (Exception e) {
                ServerWorldMap_k.LOGGER.SendToLoggerInfo("Async map gen failed for chunk " + chunkPos, ChatFormatting.RED);
            }
        });
    }

    /**
     * Behaves like getMapData but returns null for a chunk whose status fails the m_62427_ check,
     * so callers must accept null.
     */
    public static MapChunkData getRetroChunkMapData(WorldGenLevel level, ChunkAccess chunk) {
        if (!chunk.m_6415_().m_62427_(ChunkStatus.f_62322_)) return null;
        return getMapData(level.m_6018_(), chunk);
    }

    /**
     * Affects only chunks mapped afterwards; e.g. a size of 8 gives 64 samples and 32 index bytes,
     * and sampleBiomeBlend then centres cells at local 1, 3, …, 15.
     */
    public static void updateBiomeGrid(int newSize) {
        BIOME_GRID_SIZE = newSize;
        BIOME_GRID_SAMPLES = newSize * newSize;
        BIOME_INDICES_BYTES = (BIOME_GRID_SAMPLES + 1) / 2;
    }

    /**
     * Returns null only when the outer try fails. Structure and biome failures are caught
     * separately, so colours and heights are still returned with a partial structure list and
     * plains in any unsampled biome cells.
     */
    public static MapChunkData getMapData(ServerLevel level, ChunkAccess chunk) {
        try {
            // Each column's index is x + z * 16, so x=3, z=2 lands at 35.
            byte[] colors = new byte[256];
            byte[] heights = new byte[256];
            ChunkPos pos = chunk.m_7697_();
            BlockPos.MutableBlockPos mPos = new BlockPos.MutableBlockPos();

            boolean hasCeiling = level.m_6042_().f_63856_();

            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    int worldX = pos.m_45604_() + x;
                    int worldZ = pos.m_45605_() + z;
                    int surfaceY;
                    BlockState state;

                    if (hasCeiling) {
                        // --- NETHER / CEILING DIMENSION LOGIC ---
                        int currentY = level.m_151558_() - 1;

                        // 1. Пропускаем воздух сверху до первого блока
                        while (currentY > level.m_141937_()) {
                            mPos.m_122178_(worldX, currentY, worldZ);
                            if (!chunk.m_8055_(mPos).m_60795_()) break;
                            currentY--;
                        }

                        int fallbackY = currentY; // Если никуда не уйдем, берем то, что нашли сверху
                        BlockState fallbackState = chunk.m_8055_(mPos);

                        // 2. Ищем полость из 5 открытых блоков подряд
                        int airRun = 0;
                        boolean foundCavern = false;
                        while (currentY > level.m_141937_()) {
                            mPos.m_122178_(worldX, currentY, worldZ);
                            BlockState s = chunk.m_8055_(mPos);
                            // For example, if the block found in step 1 is at Y 120 and 119 down
                            // to 115 are all open, the fifth open block sets foundCavern and
                            // leaves currentY at 115.
                            boolean isOpen = s.m_60812_(chunk, mPos).m_83281_() && s.m_60819_().m_76178_();

                            if (isOpen) {
                                airRun++;
                                if (airRun >= 5) {
                                    foundCavern = true;
                                    break;
                                }
                            } else {
                                airRun = 0;
                            }
                            currentY--;
                        }

                        int mapY = fallbackY;
                        BlockState mapState = fallbackState;

                        // 3. Полость найдена - ищем под ней твердый блок для отрисовки
                        if (foundCavern) {
                            // The scan continues below the fifth open block, and the first block
                            // that is not open becomes the drawn floor; in the example, a floor at
                            // 100 gives mapY 100. If the lower bound is reached first, the
                            // fallback from step 1 stays.
                            while (currentY > level.m_141937_()) {
                                mPos.m_122178_(worldX, currentY, worldZ);
                                BlockState s = chunk.m_8055_(mPos);
                                boolean isOpen = s.m_60812_(chunk, mPos).m_83281_() && s.m_60819_().m_76178_();
                                if (!isOpen) {
                                    mapY = currentY;
                                    mapState = s;
                                    break;
                                }
                                currentY--;
                            }
                        }
                        surfaceY = mapY;
                        state = mapState;
                        // mPos is pointed at the chosen block again because the colour lookup
                        // after the branch reads it.
                        mPos.m_122178_(worldX, surfaceY, worldZ);

                    } else {
                        // --- OVERWORLD LOGIC ---
                        surfaceY = chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, worldX, worldZ);
                        // A column with no surface above the lower bound gets colour 0 and that
                        // bound as its height, and it skips the shared colour write below.
                        if (surfaceY <= level.m_141937_()) {
                            int index = x + z * 16;
                            colors[index] = 0;
                            heights[index] = (byte) level.m_141937_();
                            continue;
                        }
                        mPos.m_122178_(worldX, surfaceY, worldZ);
                        state = chunk.m_8055_(mPos);

                        // Walks down past blocks that are not drawn: those where m_60795_ holds,
                        // those whose map colour id is 0, and the three listed blocks where the
                        // biome's m_47554_() is at least 0.2. If the walk reaches the lower bound,
                        // that position is drawn.
                        while (surfaceY > level.m_141937_()) {
                            boolean skip = false;
                            if (state.m_60795_()) {
                                skip = true;
                            } else if (state.m_60713_(Blocks.f_50125_) || state.m_60713_(Blocks.f_152499_) || state.m_60713_(Blocks.f_50127_)) {
                                // Shifting by 2 maps block coordinates onto the 4-block cells that
                                // biomes are stored in, e.g. x=-5 becomes -2.
                                Holder<Biome> biomeHolder = chunk.m_203495_(worldX >> 2, surfaceY >> 2, worldZ >> 2);
                                if (biomeHolder.m_203334_().m_47554_() >= 0.2F) {
                                    skip = true;
                                }
                            } else if (state.m_284242_(level, mPos).f_283805_ == 0) {
                                skip = true;
                            }
                            if (!skip) break;
                            surfaceY--;
                            mPos.m_142448_(surfaceY);
                            state = chunk.m_8055_(mPos);
                        }
                    }

                    MapColor mapColor = state.m_284242_(level, mPos);
                    int index = x + z * 16;
                    colors[index] = (byte) mapColor.f_283805_;
                    heights[index] = (byte) surfaceY;
                }
            }

            List<MapChunkData.StructureData> structures = new ArrayList<>();
            try {
                Map<Structure, StructureStart> starts = chunk.m_6633_();
                for (Map.Entry<Structure, StructureStart> entry : starts.entrySet()) {
                    StructureStart start = entry.getValue();
                    if (start != null && start.m_73603_()) {
                        ChunkPos startChunk = start.m_163625_();
                        // Only starts whose chunk equals this one are kept, so a structure that
                        // spans several chunks is listed once, by the chunk holding its start.
                        if (startChunk.equals(pos)) {
                            ResourceLocation key = level.m_9598_().m_175515_(Registries.f_256944_).m_7981_(entry.getKey());
                            if (key != null) {
                                BlockPos center = start.m_73601_().m_162394_();
                                structures.add(new MapChunkData.StructureData(key.toString(), center));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                ServerWorldMap_k.LOGGER.SendToLoggerInfo("Structure Starts Failed for chunk map [" + chunk.m_7697_().f_45578_ + ", " + chunk.m_7697_().f_45579_ + "]: " + e, ChatFormatting.RED);
            }

            ResourceLocation[] biomeGrid = new ResourceLocation[BIOME_GRID_SAMPLES];
            // Every cell starts as plains, so cells that sampleBiomeBlend leaves unset, or every
            // cell when it throws, still name a biome.
            Arrays.fill(biomeGrid, ResourceLocation.fromNamespaceAndPath("minecraft", "plains"));
            try {
                int minX = pos.m_45604_();
                int minZ = pos.m_45605_();
                sampleBiomeBlend(level, chunk, biomeGrid, minX, minZ);
            } catch (Exception e) {
                ServerWorldMap_k.LOGGER.SendToLoggerInfo("Biome Colors Failed for chunk map[" + chunk.m_7697_().f_45578_ + ", " + chunk.m_7697_().f_45579_ + "]: " + e, ChatFormatting.RED);
            }

            // createBiomePalette returns the palette first and the indices second, and the casts
            // below rely on that order.
            Object[] paletteData = MapChunkData.createBiomePalette(biomeGrid);
            ResourceLocation[] biomePalette = (ResourceLocation[]) paletteData[0];
            byte[] biomeIndices = (byte[]) paletteData[1];

            return new MapChunkData(pos.f_45578_, pos.f_45579_, colors, heights, biomeIndices, biomePalette, structures);

        } catch (Exception e) {
            ServerWorldMap_k.LOGGER.SendToLoggerInfo("Failed to map chunk [" + chunk.m_7697_().f_45578_ + ", " + chunk.m_7697_().f_45579_ + "]: " + e, ChatFormatting.RED);
            return null;
        }
    }

    /**
     * Refreshes parts of an existing MapChunkData in place and leaves colours and heights
     * untouched; each part is replaced only when its flag is set. After a logged failure, whatever
     * was collected so far still replaces the old value.
     */
    public static void updateMapData(ServerLevel level, ChunkAccess chunk, MapChunkData oldData, boolean doBiomes, boolean doStructures) {
        try {
            if (doStructures) {
                List<MapChunkData.StructureData> structures = new ArrayList<>();
                try {
                    Map<Structure, StructureStart> starts = chunk.m_6633_();
                    for (Map.Entry<Structure, StructureStart> entry : starts.entrySet()) {
                        StructureStart start = entry.getValue();
                        if (start != null && start.m_73603_() && start.m_163625_().equals(chunk.m_7697_())) {
                            ResourceLocation key = level.m_9598_().m_175515_(Registries.f_256944_).m_7981_(entry.getKey());
                            if (key != null) structures.add(new MapChunkData.StructureData(key.toString(), start.m_73601_().m_162394_()));
                        }
                    }
                } catch (Exception e) {
                    ServerWorldMap_k.LOGGER.SendToLoggerInfo("Structure Rebuild Failed: " + e, ChatFormatting.RED);
                }
                oldData.structures = structures;
            }

            if (doBiomes) {
                ResourceLocation[] biomeGrid = new ResourceLocation[BIOME_GRID_SAMPLES];
                Arrays.fill(biomeGrid, ResourceLocation.fromNamespaceAndPath("minecraft", "plains"));
                try {
                    // The stored chunk coordinates, not the chunk argument, set the sample origin,
                    // e.g. chunkX -3 gives minX -48.
                    int minX = oldData.chunkX * 16;
                    int minZ = oldData.chunkZ * 16;
                    sampleBiomeBlend(level, chunk, biomeGrid, minX, minZ);
                } catch (Exception e) { ServerWorldMap_k.LOGGER.SendToLoggerInfo("Biome Rebuild Failed: " + e, ChatFormatting.RED); }

                Object[] paletteData = MapChunkData.createBiomePalette(biomeGrid);
                oldData.biomePalette = (ResourceLocation[]) paletteData[0];
                oldData.biomeIndices = (byte[]) paletteData[1];
            }

        } catch (Exception e) {
            ServerWorldMap_k.LOGGER.SendToLoggerInfo("Rebuild map chunk failed: " + e, ChatFormatting.RED);
        }
    }

    /**
     * Writes cell (gridX, gridZ) at index gridZ * BIOME_GRID_SIZE + gridX, so biomeGrid needs at
     * least BIOME_GRID_SAMPLES entries. A cell keeps its earlier value when the holder has no key.
     */
    private static void sampleBiomeBlend(ServerLevel level, ChunkAccess chunk, ResourceLocation[] biomeGrid, int minX, int minZ) {
        for (int gridX = 0; gridX < BIOME_GRID_SIZE; gridX++) {
            for (int gridZ = 0; gridZ < BIOME_GRID_SIZE; gridZ++) {
                // Центр ячейки сетки в локальных координатах чанка
                int localX = (gridX * 16 + 8) / BIOME_GRID_SIZE;
                int localZ = (gridZ * 16 + 8) / BIOME_GRID_SIZE;

                int worldX = minX + localX;
                int worldZ = minZ + localZ;

                // The height is read at the unshifted cell centre, and that same Y is used for the
                // shifted sample.
                int surfaceY = chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, worldX, worldZ);

                // Детерминированное смещение точки выборки на -3..4 блока
                int hash = (worldX * 73856093) ^ (worldZ * 19349663);
                int jLocalX = localX + ((hash & 7) - 3);
                int jLocalZ = localZ + (((hash >> 3) & 7) - 3);

                int jWorldX = minX + jLocalX;
                int jWorldZ = minZ + jLocalZ;

                Holder<Biome> biomeHolder;

                // Если смещение вышло за границы текущего чанка, берём биом из уровня
                if (jLocalX < 0 || jLocalX > 15 || jLocalZ < 0 || jLocalZ > 15) {
                    biomeHolder = level.m_203495_(jWorldX >> 2, surfaceY >> 2, jWorldZ >> 2);
                } else {
                    biomeHolder = chunk.m_203495_(jWorldX >> 2, surfaceY >> 2, jWorldZ >> 2);
                }

                if (biomeHolder.m_203543_().isPresent()) {
                    biomeGrid[gridZ * BIOME_GRID_SIZE + gridX] = biomeHolder.m_203543_().get().m_135782_();
                }
            }
        }
    }
}
