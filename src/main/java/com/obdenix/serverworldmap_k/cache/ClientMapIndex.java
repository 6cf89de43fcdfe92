/*
 * Tracks which chunks have stored map data for one dimension directory, as a set of long keys from
 * ChunkPos.m_45589_ kept in a serialized index.dat. load must run first to set the index path; it
 * reads that file or, if it is missing or unreadable, rebuilds the set by scanning .rpg region
 * files. add and removeRegion change the set and mark it dirty, and save writes it only when
 * dirty. close resets everything, so save does nothing until the next load.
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
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.world.level.ChunkPos;

public class ClientMapIndex {
    private final Set<Long> knownKeys = ConcurrentHashMap.newKeySet();
    private Path currentIndexFile;
    /**
     * Set whenever the in-memory set differs from what index.dat holds; cleared only by a
     * successful save or by close.
     */
    private boolean isDirty = false;

    public void load(Path dimDir) {
        knownKeys.clear();
        currentIndexFile = dimDir.resolve("index.dat");
        boolean loaded = false;
        if (Files.exists(currentIndexFile)) {
            try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(currentIndexFile.toFile()))) {
                @SuppressWarnings("unchecked")
                Set<Long> set = (Set<Long>) ois.readObject();
                knownKeys.addAll(set);
                loaded = true;
            } catch (Exception e) {
                System.err.println("RPGMap Client: Index corrupt, rebuilding...");
            }
        }
        // A missing or unreadable index falls back to a scan, and rebuild marks the set dirty, so
        // the next save writes a fresh index.
        if (!loaded) rebuild(dimDir);
    }

    public void rebuild(Path dimDir) {
        knownKeys.clear();
        isDirty = true;
        if (Files.exists(dimDir)) {
            try (Stream<Path> walk = Files.walk(dimDir, 1)) {
                walk.filter(Files::isRegularFile)
                        .filter(path -> path.toString().endsWith(".rpg"))
                        .forEach(path -> {
                            String name = path.getFileName().toString();
                            // Region X and Z come from the second and third dot-separated parts,
                            // so "r.2.-3.rpg" gives rX 2 and rZ -3.
                            String[] parts = name.split("\\.");
                            int rX = Integer.parseInt(parts[1]);
                            int rZ = Integer.parseInt(parts[2]);

                            try (MapRegionFile rf = new MapRegionFile(path)) {
                                for (int x = 0; x < 32; x++) {
                                    for (int z = 0; z < 32; z++) {
                                        if (rf.hasChunk(x, z)) {
                                            // Each region spans 32 chunks per axis, so shifting by
                                            // 5 multiplies by 32; rX -1 with local x 3 gives chunk
                                            // -29.
                                            int absX = (rX << 5) + x;
                                            int absZ = (rZ << 5) + z;
                                            knownKeys.add(ChunkPos.m_45589_(absX, absZ));
                                        }
                                    }
                                }
                            } catch (IOException ignored) {
                                // unreadable region files are skipped
                            }
                        });
            } catch (IOException e) { ServerWorldMap_k.LOGGER.SendToLoggerInfo("Failed To Rebuild Map Data: E" + e, ChatFormatting.RED); }
        }
    }

    public void save() {
        if (!isDirty || currentIndexFile == null) return;
        try {
            if (!Files.exists(currentIndexFile.getParent())) Files.createDirectories(currentIndexFile.getParent());
            // Writing to a temporary file and then moving it over index.dat means an interrupted
            // write leaves the previous index intact.
            Path temp = currentIndexFile.resolveSibling("index.tmp");
            try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(temp.toFile()))) {
                // A plain HashSet copy of the concurrent set is what gets serialized, which
                // matches the Set that load reads back.
                oos.writeObject(new HashSet<>(knownKeys));
            }
            Files.move(temp, currentIndexFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            isDirty = false;
        } catch (IOException e) { ServerWorldMap_k.LOGGER.SendToLoggerInfo("Failed To Save Index Cache: E" + e, ChatFormatting.RED); }
    }

    public void add(int x, int z) {
        // Only a key that was not already present marks the index dirty, so repeated adds cost no
        // extra save.
        if (knownKeys.add(ChunkPos.m_45589_(x, z))) isDirty = true;
    }

    public void removeRegion(int rX, int rZ) {
        boolean changed = false;
        for(int x=0; x<32; x++) {
            for(int z=0; z<32; z++) {
                int absX = (rX << 5) + x;
                int absZ = (rZ << 5) + z;
                // Clears all 32 by 32 chunk keys of the region, using the same coordinate math as
                // rebuild.
                if(knownKeys.remove(ChunkPos.m_45589_(absX, absZ))) changed = true;
            }
        }
        if(changed) isDirty = true;
    }

    public void close() {
        currentIndexFile = null;
        isDirty = false;
        knownKeys.clear();
    }

    public boolean has(int x, int z) {
        return knownKeys.contains(ChunkPos.m_45589_(x, z));
    }

    public boolean has(long key) {
        return knownKeys.contains(key);
    }

    public Set<Long> getKeys() {
        // Callers get a copy, so changing it never alters the index.
        return new HashSet<>(knownKeys);
    }
}
