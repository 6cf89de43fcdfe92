/*
 * Builds cave-layer (mode 1) and player-layer (mode 2) map data on the client from chunks it has
 * loaded, and only while a MapScreen is open. tick scans the chunks around the player. For each
 * chunk that lacks data for the current mode, is loaded and is not already queued, it submits
 * generate to a two-thread, low-priority pool. generate scans each of the 256 columns downward:
 * first to a start height, then to an open gap, then to the first coloured floor below that gap.
 * It records a colour and a height per column, samples biomes, and passes the result to
 * ClientMapStorage. Each mode has its own queue set, and a key stays in it from submission until
 * generate's finally block, so the same chunk is never queued twice at once.
 */
package com.obdenix.serverworldmap_k.client;

import com.obdenix.serverworldmap_k.cache.ClientMapStorage;
import com.obdenix.serverworldmap_k.cache.MapChunkData;
import com.obdenix.serverworldmap_k.client.gui.MapScreen;
import com.obdenix.serverworldmap_k.core.MapServerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class ClientCaveMapper {

    // Глобальное смещение слоя "Игрока" относительно Y игрока
    public static int playerLayerYOffset = 4;

    // Очереди отдельно для каждого режима
    private static final Set<Long> QUEUED_CHUNKS = ConcurrentHashMap.newKeySet();        // Для Mode 1 (Пещеры)
    private static final Set<Long> QUEUED_PLAYER_CHUNKS = ConcurrentHashMap.newKeySet(); // Для Mode 2 (Игрок)

    /**
     * Two workers run generate jobs. The queue sets are concurrent because tick adds keys while
     * the workers remove them.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "RPGMap-CaveMapper");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });

    /**
     * Clears only the player queue. A job already running still removes its key when it finishes.
     */
    public static void clearPlayerQueue() {
        QUEUED_PLAYER_CHUNKS.clear();
    }

    public static void tick() {
        Minecraft mc = Minecraft.m_91087_();
        if (!(mc.f_91080_ instanceof MapScreen)) return;

        int mode = MapScreen.mapMode;
        if (mode == 0) return;

        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        // When dummyDimension is set, chunks are generated only for a level whose key matches it.
        if (ClientMapStorage.dummyDimension != null && mc.f_91073_.m_46472_() != ClientMapStorage.dummyDimension) return;

        ChunkPos center = mc.f_91074_.m_146902_();
        // The radius is capped at 8, so at most 17×17 = 289 chunks are checked per tick.
        int radius = Math.min(8, mc.f_91066_.m_231984_().m_231551_());

        // Выбираем очередь
        Set<Long> queue = (mode == 2) ? QUEUED_PLAYER_CHUNKS : QUEUED_CHUNKS;

        // Для Mode 2 берём Y игрока со смещением
        int playerY = (mode == 2) ? mc.f_91074_.m_146904_() + playerLayerYOffset : 0;

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                int cx = center.f_45578_ + dx;
                int cz = center.f_45579_ + dz;
                long key = ChunkPos.m_45589_(cx, cz);

                // Проверяем наличие данных СООТВЕТСТВУЮЩЕГО РЕЖИМА
                if (ClientMapStorage.getChunkData(cx, cz, (byte)mode) == null) {
                    // The key is added before submitting, so later ticks skip this chunk while its
                    // job is pending. The chunk object is fetched on the ticking thread and then
                    // read on a worker.
                    if (!queue.contains(key) && mc.f_91073_.m_7726_().m_5563_(cx, cz)) {
                        queue.add(key);
                        ChunkAccess chunk = mc.f_91073_.m_6325_(cx, cz);
                        final Level level = mc.f_91073_;

                        EXECUTOR.submit(() -> generate(level, chunk, key, mode, playerY));
                    }
                }
            }
        }
    }

    private static void generate(Level level, ChunkAccess chunk, long key, int mode, int startY) {
        try {
            // Both arrays are indexed as x + z * 16. A colour of 0 marks a column with no floor.
            byte[] colors = new byte[256];
            byte[] heights = new byte[256];
            boolean hasData = false;

            BlockPos.MutableBlockPos mPos = new BlockPos.MutableBlockPos();
            int minBuildHeight = level.m_141937_();
            boolean hasCeiling = level.m_6042_().f_63856_();

            byte[] surfaceHeights = null;
            // In a level with a ceiling, mode 1 starts from the surface heights already held by
            // ClientMapStorage. If those heights are null, it falls back to the heightmap scan
            // below.
            if (mode == 1 && hasCeiling) {
                surfaceHeights = ClientMapStorage.getSurfaceHeightmap(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_);
            }

            String dimPath = level.m_46472_().m_135782_().m_135815_();

            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    int worldX = chunk.m_7697_().m_45604_() + x;
                    int worldZ = chunk.m_7697_().m_45605_() + z;

                    int surfaceY;
                    int currentY;

                    if (mode == 2) {
                        // --- РЕЖИМ ИГРОКА ---
                        surfaceY = startY;
                        currentY = startY;
                    } else {
                        // --- РЕЖИМ ПЕЩЕР ---
                        if (hasCeiling && surfaceHeights != null) {
                            // Stored heights are bytes read as unsigned. In "overworld", values
                            // above 192 are treated as negative: a stored -16 reads as 240 and
                            // becomes -16 again. The scan then starts one block below that height.
                            surfaceY = surfaceHeights[x + z * 16] & 255;
                            if (surfaceY > 192 && dimPath.equals("overworld")) surfaceY -= 256;
                            currentY = surfaceY - 1;
                        } else {
                            // Walks down from the heightmap top to the first block that passes
                            // every check in the condition. That block becomes surfaceY, and the
                            // gap search starts one block below it. A column at or below the
                            // minimum build height is left empty.
                            currentY = chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, worldX, worldZ);
                            if (currentY <= minBuildHeight) { colors[x + z * 16] = 0; heights[x + z * 16] = (byte)minBuildHeight; continue; }

                            while (currentY > minBuildHeight) {
                                mPos.m_122178_(worldX, currentY, worldZ);
                                BlockState s = chunk.m_8055_(mPos);
                                if (!s.m_60795_() && s.m_60819_().m_76178_() && !s.m_204336_(BlockTags.f_13035_) && !s.m_204336_(BlockTags.f_13106_) && !s.m_60812_(level, mPos).m_83281_()) break;
                                currentY--;
                            }
                            surfaceY = currentY;
                            currentY--;
                        }
                    }

                    // 2. ПОИСК ВОЗДУХА (Пещера / Полость)
                    boolean foundAir = false;
                    // The gap search stops at the first block whose shape is empty and which has
                    // no fluid. In mode 2, this can be the start height itself.
                    while (currentY > minBuildHeight) {
                        mPos.m_122178_(worldX, currentY, worldZ);
                        BlockState s = chunk.m_8055_(mPos);
                        if (s.m_60812_(level, mPos).m_83281_() && s.m_60819_().m_76178_()) {
                            foundAir = true;
                            break;
                        }
                        currentY--;
                    }

                    // When no gap is found, the column keeps colour 0 and the surface height, and
                    // it does not count toward hasData.
                    if (!foundAir) {
                        colors[x + z * 16] = 0;
                        heights[x + z * 16] = (byte) surfaceY;
                        continue;
                    }

                    // 3. ПОИСК ПОЛА (Для любого режима)
                    // В Mode 2 мы ищем пол НИЖЕ стартового уровня, чтобы получить цвет блока под ногами.
                    int mapY = currentY;
                    BlockState mapState = null;
                    boolean foundFloor = false;

                    while (currentY > minBuildHeight) {
                        mPos.m_122178_(worldX, currentY, worldZ);
                        BlockState s = chunk.m_8055_(mPos);
                        boolean isSolid = !s.m_60812_(level, mPos).m_83281_();

                        // Блоки без цвета на карте пропускаем
                        boolean hasNoMapColor = s.m_284242_(level, mPos).f_283805_ == 0;

                        // The floor is the first block that is solid or holds fluid and has a
                        // non-zero map colour. Uncoloured blocks are passed over, and the scan
                        // continues below them.
                        if ((isSolid || !s.m_60819_().m_76178_()) && !hasNoMapColor) {
                            mapY = currentY;
                            mapState = s;
                            foundFloor = true;
                            break;
                        }
                        currentY--;
                    }

                    if (foundFloor) {
                        // mPos still points at the floor, because the loop breaks right after the
                        // match. The height is cast to a byte, so Y -16 is stored as 240 when read
                        // unsigned.
                        colors[x + z * 16] = (byte) mapState.m_284242_(level, mPos).f_283805_;
                        heights[x + z * 16] = (byte) mapY;
                        hasData = true;
                    } else {
                        colors[x + z * 16] = 0;
                        heights[x + z * 16] = (byte) surfaceY;
                    }
                }
            }

            // --- БИОМЫ ---
            ResourceLocation[] biomePalette = new ResourceLocation[] { ResourceLocation.fromNamespaceAndPath("minecraft", "plains") };
            byte[] biomeIndices = new byte[MapServerManager.BIOME_INDICES_BYTES];

            if (hasData) {
                ResourceLocation[] biomeGrid = new ResourceLocation[MapServerManager.BIOME_GRID_SAMPLES];
                Arrays.fill(biomeGrid, ResourceLocation.fromNamespaceAndPath("minecraft", "plains"));

                for (int gridX = 0; gridX < MapServerManager.BIOME_GRID_SIZE; gridX++) {
                    for (int gridZ = 0; gridZ < MapServerManager.BIOME_GRID_SIZE; gridZ++) {
                        // Samples are taken at the centre of each cell. With a grid size of 4,
                        // gridX 0 to 3 gives localX 2, 6, 10 and 14.
                        int localX = (gridX * 16 + 8) / MapServerManager.BIOME_GRID_SIZE;
                        int localZ = (gridZ * 16 + 8) / MapServerManager.BIOME_GRID_SIZE;
                        int worldX = chunk.m_7697_().m_45604_() + localX;
                        int worldZ = chunk.m_7697_().m_45605_() + localZ;

                        // Uses the same unsigned decode as the surface heights, so each biome is
                        // sampled at the height of the floor that was found.
                        int mapY = heights[localX + localZ * 16] & 255; // Берем Y блока на карте
                        if (mapY > 192 && dimPath.equals("overworld")) mapY -= 256;
                        // Shifting right by 2 gives one sample per 4 blocks, and negative
                        // coordinates round down.
                        Holder<Biome> biomeHolder = chunk.m_203495_(worldX >> 2, mapY >> 2, worldZ >> 2);
                        if (biomeHolder.m_203543_().isPresent()) {
                            biomeGrid[gridZ * MapServerManager.BIOME_GRID_SIZE + gridX] = biomeHolder.m_203543_().get().m_135782_();
                        }
                    }
                }
                // createBiomePalette returns the palette at index 0 and the index bytes at index
                // 1.
                Object[] paletteData = MapChunkData.createBiomePalette(biomeGrid);
                biomePalette = (ResourceLocation[]) paletteData[0];
                biomeIndices = (byte[]) paletteData[1];
            }

            MapChunkData data = new MapChunkData(
                    chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_,
                    colors, heights,
                    biomeIndices, biomePalette, new ArrayList<>()
            );

            // Отправляем в нужный кэш в зависимости от режима
            if (mode == 2) {
                ClientMapStorage.receivePlayerLayerData(data);
            } else {
                ClientMapStorage.receiveCaveData(data);
            }

        } catch (Exception e) {
            // Any exception discards this chunk's result. The finally block still frees the key,
            // so a later tick can queue the chunk again while it still has no data.
            System.err.println("Client Mapper Failed: " + e.getMessage());
        } finally {
            // Удаляем из очереди по завершению
            if (mode == 2) {
                QUEUED_PLAYER_CHUNKS.remove(key);
            } else {
                QUEUED_CHUNKS.remove(key);
            }
        }
    }
}
