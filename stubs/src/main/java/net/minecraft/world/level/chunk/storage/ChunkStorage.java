// Stand-in for net.minecraft.world.level.chunk.storage.ChunkStorage (Minecraft 1.20.1): chunk NBT in a folder of region files.
package net.minecraft.world.level.chunk.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

/**
 * Reads here run on the calling thread and return an already completed future, and writes rewrite
 * whole region files at once, where the game queues both on a background I/O worker.
 */
public class ChunkStorage {
    private final Path regionFolder;

    public ChunkStorage(Path regionFolder) {
        this.regionFolder = regionFolder;
    }

    private Path file(int chunkX, int chunkZ) {
        return regionFolder.resolve("r." + (chunkX >> 5) + "." + (chunkZ >> 5) + ".mca");
    }

    /** read: the chunk's stored NBT, empty when the region files hold none */
    public CompletableFuture<Optional<CompoundTag>> m_223454_(ChunkPos pos) {
        try {
            return CompletableFuture.completedFuture(Optional.ofNullable(readNow(pos)));
        } catch (IOException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    public synchronized CompoundTag readNow(ChunkPos pos) throws IOException {
        return RegionFile.read(file(pos.f_45578_, pos.f_45579_), RegionFile.index(pos.f_45578_, pos.f_45579_));
    }

    /** writes chunks, one rewrite per region file */
    public synchronized void writeAll(Map<ChunkPos, CompoundTag> chunks) {
        Map<Path, Map<Integer, CompoundTag>> byFile = new HashMap<>();
        for (Map.Entry<ChunkPos, CompoundTag> e : chunks.entrySet()) {
            ChunkPos p = e.getKey();
            byFile.computeIfAbsent(file(p.f_45578_, p.f_45579_), k -> new HashMap<>()).put(RegionFile.index(p.f_45578_, p.f_45579_), e.getValue());
        }
        try {
            for (Map.Entry<Path, Map<Integer, CompoundTag>> e : byFile.entrySet()) RegionFile.write(e.getKey(), e.getValue());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
