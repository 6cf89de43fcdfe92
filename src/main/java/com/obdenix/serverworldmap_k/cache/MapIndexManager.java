/*
 * Tracks which chunks have map data in each dimension, keeping one 1024-bit set per 32x32 chunk
 * region so that presence checks and listing stay cheap. add and removeRegion change the index and
 * mark it dirty. save writes the index with Java serialization to a temporary file that is then
 * moved over savePath, and load replaces the in-memory index from that file. rebuildFromDisk
 * discards the index and refills it by scanning the region files under the world's worldmap
 * folder. getMissingChunks compares the index with the chunk keys a client reports and returns the
 * ones the client lacks.
 */
package com.obdenix.serverworldmap_k.cache;

import com.obdenix.serverworldmap_k.ServerWorldMap_k;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

public class MapIndexManager
{
    /**
     * Maps a dimension id string to region keys, and each region key to its chunk bits. Both
     * levels are concurrent maps so that add can run from several threads, and each BitSet is
     * locked on itself while a bit is set.
     */
    private final Map<String, Map<Long, BitSet>> index = new ConcurrentHashMap<>();
    private final Path savePath;
    private boolean isDirty = false;

    public MapIndexManager(Path savePath)
    {
        this.savePath = savePath;
    }

    /**
     * The region is the chunk coordinate shifted right by 5, and the bit is the chunk's position
     * inside that region. For example, chunk (-1, 33) lands in region (-1, 1) at local (31, 1),
     * which is bit 31 + 1*32 = 63. This works because the shift and mask round negative values
     * toward negative infinity.
     */
    public void add(ResourceKey<Level> dim, int x, int z)
    {
        String dimKey = dim.m_135782_().toString();
        long rKey = ChunkPos.m_45589_(x >> 5, z >> 5);
        int localBit = (x & 31) + (z & 31) * 32;

        BitSet bits = index.computeIfAbsent(dimKey, k -> new ConcurrentHashMap<>()).computeIfAbsent(rKey, k -> new BitSet(1024));

        synchronized (bits)
        {
            bits.set(localBit);
        }
        isDirty = true;
    }

    public boolean has(ResourceKey<Level> dim, int x, int z)
    {
        String dimKey = dim.m_135782_().toString();
        Map<Long, BitSet> dimMap = index.get(dimKey);
        if (dimMap == null) return false;

        long rKey = ChunkPos.m_45589_(x >> 5, z >> 5);
        BitSet bits = dimMap.get(rKey);
        return bits != null && bits.get((x & 31) + (z & 31) * 32);
    }

    /**
     * Takes region coordinates, not chunk coordinates, and drops all 1024 chunks of that region at
     * once. Only an actual removal marks the index dirty.
     */
    public void removeRegion(ResourceKey<Level> dim, int rX, int rZ)
    {
        String dimKey = dim.m_135782_().toString();
        Map<Long, BitSet> dimMap = index.get(dimKey);
        if (dimMap != null)
        {
            if (dimMap.remove(ChunkPos.m_45589_(rX, rZ)) != null)
            {
                isDirty = true;
            }
        }
    }

    /**
     * Turns each set bit back into chunk coordinates by reversing the layout used in add, so bit
     * 63 of region (-1, 1) becomes chunk (-1, 33). It keeps each chunk whose key, built the same
     * way from chunk coordinates, is not in clientKnownKeys. An unknown dimension yields an empty
     * list.
     */
    public List<ChunkPos> getMissingChunks(ResourceKey<Level> dim, Set<Long> clientKnownKeys)
    {
        List<ChunkPos> missing = new ArrayList<>();

        Map<Long, BitSet> dimMap = index.get(dim.m_135782_().toString());

        if (dimMap == null) return missing;

        for (Map.Entry<Long, BitSet> entry : dimMap.entrySet())
        {
            long rKey = entry.getKey();

            int rX = ChunkPos.m_45592_(rKey);
            int rZ = ChunkPos.m_45602_(rKey);
            BitSet bits = entry.getValue();

            for (int i = bits.nextSetBit(0); i >= 0; i = bits.nextSetBit(i + 1))
            {
                int localX = i % 32;
                int localZ = i / 32;

                int absX = (rX << 5) + localX;
                int absZ = (rZ << 5) + localZ;

                if (!clientKnownKeys.contains(ChunkPos.m_45589_(absX, absZ)))
                {
                    missing.add(new ChunkPos(absX, absZ));
                }
            }
        }
        return missing;
    }

    /**
     * Skips writing when nothing has changed. The concurrent inner maps are copied into HashMaps
     * because load casts to exactly this shape, and changing either side stops files already
     * written from loading.
     */
    public void save()
    {
        if (!isDirty) return;
        try
        {
            if (!Files.exists(savePath.getParent()))
            {
                Files.createDirectories(savePath.getParent());
            }

            // Writing to a sibling .tmp file and then moving it over savePath means a failed write
            // leaves the previous index file in place.
            Path tempPath = savePath.resolveSibling(savePath.getFileName() + ".tmp");

            try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(tempPath.toFile())))
            {
                Map<String, HashMap<Long, BitSet>> serializableMap = new HashMap<>();
                index.forEach((k, v) -> serializableMap.put(k, new HashMap<>(v)));

                oos.writeObject(serializableMap);
            }
            Files.move(tempPath, savePath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);

            isDirty = false;
        }
        catch (IOException e)
        {
            // isDirty stays true after a failure, so the next call tries again.
            ServerWorldMap_k.LOGGER.SendToLoggerInfo("WorldMap: Failed To Save Server Index Cache: " + e, ChatFormatting.RED);
        }
    }

    /**
     * A successful load leaves isDirty unchanged. Any read or cast failure ends in the catch,
     * which clears the index, so the index is left empty rather than partly filled.
     */
    public void load()
    {
        if (!Files.exists(savePath)) return;

        try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(savePath.toFile())))
        {
            @SuppressWarnings("unchecked") Map<String, HashMap<Long, BitSet>> loaded = (Map<String, HashMap<Long, BitSet>>) ois.readObject();

            index.clear();

            loaded.forEach((k, v) ->
            {
                // Inner maps become ConcurrentHashMaps again so that add keeps working from
                // several threads after a load.
                Map<Long, BitSet> concurrentMap = new ConcurrentHashMap<>(v);
                index.put(k, concurrentMap);
            });
            ServerWorldMap_k.LOGGER.SendToLoggerInfo("World Map: Server Index loaded successfully.", ChatFormatting.WHITE);
        }
        catch (Exception e)
        {
            ServerWorldMap_k.LOGGER.SendToLoggerInfo("WorldMap: Failed To Load Server Index Cache: " + e, ChatFormatting.RED);
            index.clear();
        }
    }

    /**
     * The index is cleared first. If the worldmap folder is missing, the method returns with an
     * empty index and without saving, so the old index file stays on disk until the next save.
     */
    public void rebuildFromDisk(MinecraftServer server)
    {
        index.clear();
        ServerWorldMap_k.LOGGER.SendToLoggerInfo("World Map: Starting Server Index Rebuild...", ChatFormatting.WHITE);
        Path root = server.m_129843_(LevelResource.f_78182_).resolve("worldmap");
        if (!Files.exists(root)) return;

        try (Stream<Path> walk = Files.walk(root))
        {
            walk.filter(Files::isRegularFile).filter(p -> p.toString().endsWith(".rpg")).forEach(path ->
            {
                // A failure in one file, such as a name that does not parse or an unreadable
                // region file, skips only that file.
                try
                {
                    String filename = path.getFileName().toString();
                    Path dimDir = path.getParent();
                    String dimDirName = dimDir.getFileName().toString();

                    // The folder name maps back to a dimension id. If it contains any ~, each ~
                    // becomes a colon; otherwise only the first _ does, so minecraft_the_nether
                    // becomes minecraft:the_nether.
                    String dimId = dimDirName.contains("~") ? dimDirName.replace("~", ":") : dimDirName.replaceFirst("_", ":");

                    ServerLevel serverLevel = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, ResourceLocation.parse(dimId)));

                    // Both branches give a key for the same id, so a level that is not loaded does
                    // not cause the file to be skipped.
                    ResourceKey<Level> dimensionKey = serverLevel != null ? serverLevel.m_46472_() : ResourceKey.m_135785_(Registries.f_256858_, ResourceLocation.parse(dimId));

                    // The region coordinates are the second and third dot-separated parts of the
                    // file name, so name.3.-2.rpg gives region (3, -2).
                    String[] parts = filename.split("\\.");

                    int rX = Integer.parseInt(parts[1]);
                    int rZ = Integer.parseInt(parts[2]);

                    try (MapRegionFile rf = new MapRegionFile(path))
                    {
                        for (int x = 0; x < 32; x++)
                            for (int z = 0; z < 32; z++)
                            {
                                if (rf.hasChunk(x, z))
                                {
                                    int absX = (rX << 5) + x;
                                    int absZ = (rZ << 5) + z;

                                    add(dimensionKey, absX, absZ);
                                }
                            }
                    }
                }
                catch (Exception ignored)
                {
                }
            });
        }
        catch (IOException e)
        {
            ServerWorldMap_k.LOGGER.SendToLoggerInfo("Failed To Rebuild Map Data: E" + e, ChatFormatting.RED);
        }
        // The index is marked dirty even after a walk error, so whatever was rebuilt, possibly
        // only part of the data, is still written.
        isDirty = true;
        save();
        ServerWorldMap_k.LOGGER.SendToLoggerInfo("World Map: Index Cache Rebuild Done!", ChatFormatting.WHITE);
    }
}
