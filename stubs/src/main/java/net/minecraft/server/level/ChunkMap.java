// Stand-in for net.minecraft.server.level.ChunkMap (Minecraft 1.20.1): a level's loaded chunks; loads them from region files or generates them.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;
import net.minecraft.world.level.chunk.storage.ChunkStorage;
import net.minecraft.world.level.levelgen.RandomState;

public class ChunkMap extends ChunkStorage {
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private final StructureManager structureManager;
    private final Map<Long, LevelChunk> loaded = new ConcurrentHashMap<>();
    private final Map<Long, CompletableFuture<LevelChunk>> pending = new ConcurrentHashMap<>();
    private final Map<Long, Boolean> unsaved = new ConcurrentHashMap<>();
    private final Map<Long, Integer> lastUsed = new ConcurrentHashMap<>();

    public ChunkMap(ServerLevel level, ChunkGenerator generator, RandomState randomState, Path regionFolder) {
        super(regionFolder);
        this.level = level;
        this.generator = generator;
        this.randomState = randomState;
        this.structureManager = new StructureManager(level);
    }

    public ChunkGenerator generator() { return generator; }

    /** the chunk if loaded, else null */
    public LevelChunk getLoaded(int x, int z) {
        long key = ChunkPos.m_45589_(x, z);
        LevelChunk c = loaded.get(key);
        if (c != null) touch(key);
        return c;
    }

    /** the chunk, loaded from the region files or generated when neither loaded nor stored; one thread does the work per chunk */
    public LevelChunk getOrLoad(int x, int z) {
        long key = ChunkPos.m_45589_(x, z);
        LevelChunk c = loaded.get(key);
        if (c != null) {
            touch(key);
            return c;
        }
        CompletableFuture<LevelChunk> mine = new CompletableFuture<>();
        CompletableFuture<LevelChunk> other = pending.putIfAbsent(key, mine);
        if (other != null) return other.join();
        try {
            c = loaded.get(key);
            if (c == null) {
                c = loadOrGenerate(new ChunkPos(x, z));
                touch(key);
                loaded.put(key, c);
            }
            mine.complete(c);
            return c;
        } catch (RuntimeException | Error e) {
            mine.completeExceptionally(e);
            throw e;
        } finally {
            pending.remove(key);
        }
    }

    private void touch(long key) {
        lastUsed.put(key, level.m_7654_().m_129921_());
    }

    private LevelChunk loadOrGenerate(ChunkPos pos) {
        LevelChunk chunk = new LevelChunk(level, pos);
        CompoundTag stored;
        try {
            stored = readNow(pos);
        } catch (Exception e) {
            stored = null;
        }
        // A stored chunk is used only when it reached this status. Otherwise its stored data is
        // dropped and the chunk is generated anew, while vanilla resumes generation from the
        // stored partial chunk.
        if (stored != null && ChunkStatus.m_62397_(stored.m_128461_("Status")).m_62427_(ChunkStatus.f_62326_)) {
            ChunkSerializer.readInto(level, chunk, stored);
            return chunk;
        }
        // Vanilla generates in more steps, among them surface, carvers and light, and spreads the
        // work over neighbouring chunks and worker threads. This stub runs only these four
        // generator calls, on this chunk alone and on the calling thread.
        generator.createStructures(level.m_9598_(), randomState, level.m_7328_(), chunk, level);
        chunk.setStatus(ChunkStatus.f_62315_);
        generator.createBiomes(chunk, randomState);
        chunk.setStatus(ChunkStatus.f_62317_);
        generator.fillFromNoise(chunk, randomState);
        chunk.setStatus(ChunkStatus.f_62320_);
        generator.m_213609_(level, chunk, structureManager);
        chunk.setStatus(ChunkStatus.f_62326_);
        unsaved.put(pos.m_45588_(), Boolean.TRUE);
        return chunk;
    }

    /** writes every chunk not yet saved to the region files */
    public void saveAll() {
        save(List.copyOf(unsaved.keySet()));
    }

    private void save(List<Long> keys) {
        Map<ChunkPos, CompoundTag> tags = new HashMap<>();
        for (long key : keys) {
            LevelChunk c = loaded.get(key);
            if (c != null && unsaved.remove(key) != null) tags.put(c.m_7697_(), ChunkSerializer.m_63454_(level, c));
        }
        if (!tags.isEmpty()) writeAll(tags);
    }

    /** saves and drops chunks farther than keepRadius from every given chunk and unused for idleTicks */
    public void unloadFarChunks(List<ChunkPos> centres, int keepRadius, int tick, int idleTicks) {
        List<Long> drop = new java.util.ArrayList<>();
        for (long key : loaded.keySet()) {
            int x = ChunkPos.m_45592_(key), z = ChunkPos.m_45602_(key);
            boolean near = false;
            for (ChunkPos c : centres) {
                if (Math.abs(c.f_45578_ - x) <= keepRadius && Math.abs(c.f_45579_ - z) <= keepRadius) {
                    near = true;
                    break;
                }
            }
            if (!near && tick - lastUsed.getOrDefault(key, 0) > idleTicks) drop.add(key);
        }
        if (drop.isEmpty()) return;
        save(drop);
        for (long key : drop) {
            if (!unsaved.containsKey(key)) {
                loaded.remove(key);
                lastUsed.remove(key);
            }
        }
    }
}
