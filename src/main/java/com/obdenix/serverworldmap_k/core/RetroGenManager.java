/*
 * Builds map data for world chunks in bulk on background threads and writes it through MapStorage.
 * There are three entry paths. Force generation covers a chunk rectangle. Retro-generation reads
 * the dimension's .mca region files, in a fast batched form and in a safe form that caps how many
 * regions are in flight. Rebuild refreshes tag data in map chunks that are already stored. All of
 * them share the volatile isRetroGenRunning guard and poll cancelRetroGen between regions or
 * chunks. Each launch runs on one launcher thread and fans per-chunk work out to GEN_EXECUTOR or
 * FORCE_GEN_POOL; results are saved only after a region's futures have all joined.
 */
package com.obdenix.serverworldmap_k.core;

import com.obdenix.kozhin_lib_k.functions_k.NameProcessor_k;
import com.obdenix.serverworldmap_k.ServerWorldMap_k;
import com.obdenix.serverworldmap_k.cache.MapChunkData;
import com.obdenix.serverworldmap_k.cache.MapRegionFile;
import com.obdenix.serverworldmap_k.cache.MapStorage;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Holds only static state, so the flags, region set and pools are shared by every operation
 * started from any caller.
 */
public class RetroGenManager {
    /**
     * When true, chunk NBT futures are consumed asynchronously on GEN_EXECUTOR instead of being
     * waited on, and the forceGen branch that re-requests incomplete chunks is not taken.
     */
    public static volatile boolean useMultiThreadedLoading = false;

    /**
     * Each start method resets this to false. Loops read it between regions, and the retro paths
     * also read it after each chunk.
     */
    public static volatile boolean cancelRetroGen = false;
    /**
     * A check-then-set guard against overlapping operations. The start methods or getRegionFiles
     * set it; stopRetroGen, printFinalMessage or the finally blocks clear it.
     */
    public static volatile boolean isRetroGenRunning = false;
    /**
     * Region handles whose GEN_EXECUTOR task is still running in startRetroGenSafe. The launcher
     * reads its size to cap in-flight regions at 5 and waits for it to empty before printing
     * totals.
     */
    private static final Set<MapRegionFile> runningRegions = ConcurrentHashMap.newKeySet();
    /**
     * Two fixed threads with a bounded queue of 256. When the queue is full, CallerRunsPolicy runs
     * the task on the submitting thread instead of rejecting it, which slows that thread's
     * submissions.
     */
    private static final ExecutorService GEN_EXECUTOR = new ThreadPoolExecutor(
            2,
            2, // Max: Hard cap at 2 threads
            60L, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(256),
            r -> {
                Thread t = new Thread(r, "RPGMap-RetroGen-Thread");
                // Daemon threads do not keep the JVM alive at shutdown, and minimum priority asks
                // the scheduler to favour other threads.
                t.setDaemon(true);
                t.setPriority(Thread.MIN_PRIORITY);
                return t;
            },
            new ThreadPoolExecutor.CallerRunsPolicy()
    );

    /**
     * A single thread, so the bodies of launched operations run one after another in submission
     * order.
     */
    private static final ExecutorService LAUNCH_EXECUTOR = Executors.newSingleThreadExecutor(
            r -> {
                Thread t = new Thread(r, "RPGMap-RetroGen-Thread-Launcher");
                t.setDaemon(true);
                t.setPriority(Thread.MIN_PRIORITY);
                return t;
            }
    );
    /**
     * Sized to processors minus one with a floor of two: 8 processors give 7 threads, 2 processors
     * give 2. The unbounded queue means runAsync submissions are never rejected for lack of room.
     * Only startForceChunkGen uses this pool.
     */
    private static final ExecutorService FORCE_GEN_POOL = new ThreadPoolExecutor(
            Math.max(2, Runtime.getRuntime().availableProcessors() - 1),
            Math.max(2, Runtime.getRuntime().availableProcessors() - 1),
            60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            r -> {
                Thread t = new Thread(r, "RPGMap-ForceGen-Fast");
                t.setDaemon(true);
                t.setPriority(Thread.NORM_PRIORITY);
                return t;
            }
    );

    /**
     * Requests every chunk in the inclusive rectangle minChunkX..maxChunkX by minChunkZ..maxChunkZ
     * and stores its map data, one 32x32 region at a time. The bounds are not swapped here; if min
     * is greater than max, no chunk is visited.
     */
    public static void startForceChunkGen(ServerLevel level, ServerPlayer initiator, int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ) {
        // A refused call returns before touching either flag, so the running operation is
        // unaffected.
        if (isRetroGenRunning) {
            if (initiator != null) initiator.m_213846_(Component.m_237113_("A map operation is already running!"));
            return;
        }
        cancelRetroGen = false;
        // The flag is set before the task is queued, so a second call that arrives before the
        // launcher starts is refused.
        isRetroGenRunning = true;
        final long startTime = System.currentTimeMillis();

        LAUNCH_EXECUTOR.execute(() -> {
            AtomicInteger processedCount = new AtomicInteger(0);
            AtomicInteger failedCount = new AtomicInteger(0);

            // Arithmetic shift floors toward negative infinity. For example, minChunkX = -40 gives
            // region -2 and maxChunkX = 10 gives region 0, so regions -2, -1 and 0 are walked.
            int minRx = minChunkX >> 5, maxRx = maxChunkX >> 5;
            int minRz = minChunkZ >> 5, maxRz = maxChunkZ >> 5;

            try {
                for (int rX = minRx; rX <= maxRx; rX++) {
                    for (int rZ = minRz; rZ <= maxRz; rZ++) {
                        // Cancel is checked once per region, so a region already under way is
                        // finished and saved first. The return still runs the finally block, which
                        // clears the flag and sends the summary.
                        if (cancelRetroGen) {
                            if (initiator != null) stopRetroGen(initiator, "Force-Gen Stopped.");
                            return;
                        }

                        // Clips the region's 32-chunk span to the requested bounds. Region -2
                        // spans chunks -64..-33; with minChunkX = -40 this gives cStartX = -40 and
                        // cEndX = -33.
                        int cStartX = Math.max(minChunkX, rX << 5);
                        int cEndX = Math.min(maxChunkX, (rX << 5) + 31);
                        int cStartZ = Math.max(minChunkZ, rZ << 5);
                        int cEndZ = Math.min(maxChunkZ, (rZ << 5) + 31);

                        Queue<MapChunkData> chunksMap = new ConcurrentLinkedQueue<>();
                        List<CompletableFuture<Void>> chunkFutures = new ArrayList<>();

                        for (int x = cStartX; x <= cEndX; x++) {
                            for (int z = cStartZ; z <= cEndZ; z++) {
                                int cx = x;
                                int cz = z;
                                CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
                                    try {
                                        // Each chunk is requested with ChunkStatus.f_62322_ and
                                        // the flag true on a FORCE_GEN_POOL thread. A null chunk
                                        // or null map data counts as failed.
                                        ChunkAccess chunk = level.m_6522_(cx, cz, ChunkStatus.f_62322_, true);

                                        MapChunkData data;
                                        if (chunk == null) {
                                            data = null;
                                        } else {
                                            data = MapServerManager.getRetroChunkMapData(level, chunk);
                                        }

                                        if (data != null) {
                                            chunksMap.add(data);
                                            processedCount.incrementAndGet();
                                        } else {
                                            failedCount.incrementAndGet();
                                        }
                                    } catch (Exception e) {
                                        // A failure in one chunk is counted and does not abort the
                                        // region or the run.
                                        failedCount.incrementAndGet();
                                    }
                                }, FORCE_GEN_POOL);

                                chunkFutures.add(future);
                                // Waits for every outstanding future after each 256 submissions,
                                // which bounds the work in flight. A full region of 1024 chunks
                                // joins four times here, and the join below then runs on an empty
                                // list.
                                if (chunkFutures.size() >= 256) {
                                    CompletableFuture.allOf(chunkFutures.toArray(new CompletableFuture[0])).join();
                                    chunkFutures.clear();
                                }
                            }
                        }
                        CompletableFuture.allOf(chunkFutures.toArray(new CompletableFuture[0])).join();

                        // Saves run serially on the launcher thread, only after every chunk in the
                        // region has finished. The queue is in completion order, not chunk order.
                        for (MapChunkData data : chunksMap) {
                            if (data != null) MapStorage.saveSync(level, data);
                        }
                        if (initiator != null) initiator.m_213846_(Component.m_237113_("Generated region r." + rX + "." + rZ));
                    }
                }
            } catch (Exception e) {
                // An exception escaping the loops ends the whole run. The finally block still
                // reports the counts gathered so far.
                ServerWorldMap_k.LOGGER.SendToLoggerInfo("WorldMap: Force-Gen Failed: " + e, ChatFormatting.RED);
            } finally {
                isRetroGenRunning = false;
                if (initiator != null) {
                    // Elapsed time is in whole seconds by integer division, so 125999 ms shows as
                    // 125s.
                    initiator.m_213846_(Component.m_237113_("Force-Gen Finished! Processed: " + processedCount.get() + ", Failed: " + failedCount.get() + " (Time: " + ((System.currentTimeMillis() - startTime) / 1000) + "s)"));
                }
            }
        });
    }

    /**
     * Walks the .mca files in range one region at a time. For each, it reads the chunks stored in
     * the region header and builds map data for those not yet in MapStorage, or for all of them
     * when replaceExisting is set; the chunks inside a region are processed in parallel through
     * the future-returning getMapData. The running flag is only set once getRegionFiles runs on
     * the launcher thread.
     */
    public static void startRetroGenFast(ServerLevel level, ServerPlayer initiator, List<ChunkPos> regionRange, boolean replaceExisting, boolean forceGen, boolean forceGenAlt) {
        if (isRetroGenRunning) {
            initiator.m_213846_(Component.m_237113_("Retro-Gen is already running!"));
            return;
        }
        cancelRetroGen = false;
        final long startTime = System.currentTimeMillis();
        try {
            LAUNCH_EXECUTOR.execute(() -> {
                List<Path> regionFiles = getRegionFiles(level, initiator, regionRange);
                // Null means getRegionFiles has already reported the problem and cleared the
                // running flag.
                if(regionFiles == null) return;
                AtomicInteger processedCount = new AtomicInteger(0);
                AtomicInteger processedRegCount = new AtomicInteger(0);
                AtomicInteger alreadyExistsCount = new AtomicInteger(0);
                AtomicInteger notGeneratedCount = new AtomicInteger(0);
                AtomicInteger skippedRegCount = new AtomicInteger(0);

                try {
                    for (Path region : regionFiles) {
                        if (cancelRetroGen) {
                            assert initiator != null;
                            stopRetroGen(initiator, "Retro-Gen Stopped.");
                            return;
                        }
                        // Can be empty for a file shorter than the 4096-byte header or one whose
                        // header cannot be read.
                        List<ChunkPos> existingChunks = getChunksInRegion(region);

                        if(existingChunks.isEmpty()) {
                            assert initiator != null;
                            stopRetroGen(initiator, "Region " + region.getFileName() + " file is empty no chunk data.");
                            skippedRegCount.incrementAndGet();
                            // stopRetroGen clears the running flag; the run continues with the next region
                            isRetroGenRunning=true;
                            continue;
                        }
                        MapRegionFile regionFile;
                        try {
                            // All listed chunks come from the same .mca file, so the first one
                            // identifies the map region. With replaceExisting, getRegionFile first
                            // clears the stored map region.
                            regionFile = getRegionFile(level, existingChunks.get(0), replaceExisting);
                            // A map region whose isFull() is true is skipped whole unless
                            // replacing, and its handle is closed before the next region.
                            if (regionFile.isFull() && !replaceExisting) {
                                skippedRegCount.incrementAndGet();
                                regionFile.close();
                                continue;
                            }
                        } catch (IOException e) {
                            assert initiator != null;
                            // An open failure is reported and the running flag is restored, so
                            // only this region is dropped.
                            stopRetroGen(initiator, "Retro-Gen Failed: E" + e.getMessage());
                            isRetroGenRunning=true;
                            continue;
                        }
                        try {
                            Queue<MapChunkData> chunksMap = new ConcurrentLinkedQueue<>();
                            List<CompletableFuture<Void>> chunkFutures = new ArrayList<>();

                            for (ChunkPos pos : existingChunks) {
                                // When not replacing, chunks that already have map data are
                                // counted under Exists and no work is queued for them.
                                if (!replaceExisting && MapStorage.exists(level, pos)) {
                                    alreadyExistsCount.incrementAndGet();
                                    continue;
                                }

                                // With useMultiThreadedLoading off, this call waits up to 30 s per
                                // chunk for NBT on the launcher thread, so reads are serial and
                                // only the building goes to GEN_EXECUTOR. An exception thrown
                                // inside those GEN_EXECUTOR tasks fails their future, and the join
                                // below rethrows it into the outer catch, which ends the run.
                                CompletableFuture<Void> future = getMapData(level, chunksMap, pos,
                                        notGeneratedCount, processedCount, forceGen, forceGenAlt);
                                if (future != null) chunkFutures.add(future);
                                // Cancel is thrown as an IOException, which the empty catch below
                                // swallows. This skips both the join and the saves for this
                                // region.
                                if (cancelRetroGen) throw new IOException("Retro-Gen Stopped.");
                            }

                            CompletableFuture.allOf(chunkFutures.toArray(new CompletableFuture[0])).join();

                            for (MapChunkData data : chunksMap) {
                                if (data != null) MapStorage.saveSync(level, data);
                            }

                            processedRegCount.incrementAndGet();
                            regionFile.close();

                            if (initiator != null) {
                                // Minutes come from truncated integer division, so 185000 ms gives
                                // 185 s and shows as 3m. The counts are running totals for the
                                // whole run, not for this region.
                                initiator.m_213846_(Component.m_237113_("Finished region - Time: " + ((System.currentTimeMillis() - startTime) / 1000) / 60 + "m - " + region.getFileName() +
                                        " (Processed: " + processedCount.get() +
                                        ", Exists: " + alreadyExistsCount.get() +
                                        ", Not Gen: " + notGeneratedCount.get() + ")"));
                            }
                        } catch (IOException ignored) {

                        } finally {
                            // Runs after success, after the cancel exception and after any other
                            // IOException. A close failure is ignored so that the cancel check
                            // still happens.
                            try { regionFile.close(); } catch (IOException ignored) {}
                            if (cancelRetroGen) {
                                assert initiator != null;
                                stopRetroGen(initiator, "Retro-Gen Stopped.");
                                // This returns from the inner finally, which passes through the
                                // outer finally, so printFinalMessage still clears the flag and
                                // reports totals.
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                    // Catches failures anywhere in the region loop, including a
                    // CompletionException from a failed join. The run stops at that region.
                    ServerWorldMap_k.LOGGER.SendToLoggerInfo("WorldMap: Retro-Gen Failed: Thread E" + e, ChatFormatting.RED);
                } finally {
                    printFinalMessage(initiator, processedCount, processedRegCount, alreadyExistsCount, notGeneratedCount);
                }
            });
        } catch (Exception e) {
            // Covers only exceptions thrown by the execute call itself, not by the task body.
            ServerWorldMap_k.LOGGER.SendToLoggerInfo("WorldMap: Retro-Gen Failed: E" + e, ChatFormatting.RED);
        }
    }

    /**
     * Hands each region to GEN_EXECUTOR as one task that processes its chunks one at a time with
     * the blocking getMapData. The launcher keeps at most 5 regions registered in runningRegions
     * and polls every 100 ms for a free slot.
     */
    public static void startRetroGenSafe(ServerLevel level, ServerPlayer initiator, List<ChunkPos> regionRange, boolean replaceExisting, boolean forceGen, boolean forceGenAlt) {
        if (isRetroGenRunning) {
            initiator.m_213846_(Component.m_237113_("Retro-Gen is already running!"));
            return;
        }
        cancelRetroGen = false;
        // Cleared before launching so that entries left over from an earlier run do not count
        // against the cap.
        runningRegions.clear();
        final long startTime = System.currentTimeMillis();
        try {
            LAUNCH_EXECUTOR.submit(() -> {
                List<Path> regionFiles = getRegionFiles(level, initiator, regionRange);
                if (regionFiles == null) return;
                AtomicInteger processedCount = new AtomicInteger(0);
                AtomicInteger processedRegCount = new AtomicInteger(0);
                AtomicInteger alreadyExistsCount = new AtomicInteger(0);
                AtomicInteger notGeneratedCount = new AtomicInteger(0);
                AtomicInteger skippedRegCount = new AtomicInteger(0);
                // Copied into a LinkedList because the stream's toList result is unmodifiable, and
                // remove() consumes the queue.
                Queue<Path> regionFileQueue = new LinkedList<>(regionFiles);
                try {

                    while (!regionFileQueue.isEmpty()) {
                        if (cancelRetroGen) {
                            assert initiator != null;
                            stopRetroGen(initiator, "Retro-Gen Stopped.");
                            return;
                        }

                        // Limit the number of regions processed at the same time
                        if (runningRegions.size() >= 5) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException ignored) {
                            }
                            // Going back to the loop head re-checks cancel, so a stop request is
                            // seen while waiting for a slot.
                            continue;
                        }

                        // A region is taken from the queue only once a slot is free.
                        Path region = regionFileQueue.remove();
                        List<ChunkPos> existingChunks = getChunksInRegion(region);
                        if (existingChunks.isEmpty()) {
                            stopRetroGen(initiator, "Region " + region.getFileName() + " file is empty no chunk data.");
                            skippedRegCount.incrementAndGet();
                            isRetroGenRunning = true;
                            continue;
                        }
                        MapRegionFile regionFile;
                        try {
                            regionFile = getRegionFile(level, existingChunks.get(0), replaceExisting);
                            if (regionFile.isFull() && !replaceExisting) {
                                skippedRegCount.incrementAndGet();
                                regionFile.close();
                                continue;
                            }
                        } catch (IOException e) {
                            stopRetroGen(initiator, "Retro-Gen Failed: E" + e.getMessage());
                            isRetroGenRunning = true;
                            continue;
                        }
                        // Registered before submission, so the cap counts this region at once. The
                        // task removes it when it ends.
                        runningRegions.add(regionFile);

                        // GEN_EXECUTOR has two threads, so of up to 5 registered region tasks at
                        // most two of them run at once and the rest wait in its queue. Five cannot
                        // fill the 256-slot queue.
                        GEN_EXECUTOR.submit(() -> {
                            try {
                                for (ChunkPos pos : existingChunks) {
                                    if (!replaceExisting && MapStorage.exists(level, pos)) {
                                        alreadyExistsCount.incrementAndGet();
                                        continue;
                                    }
                                    // Blocks this pool thread for up to 30 s per chunk while its
                                    // NBT loads, and with forceGen it may also wait on the server
                                    // thread. The counters are shared across region tasks, which
                                    // is why they are atomic.
                                    MapChunkData data = getMapData(level, pos, notGeneratedCount, processedCount, forceGen, forceGenAlt);

                                    if (data != null) MapStorage.saveSync(level, data);
                                    // Checked after each chunk so a cancel ends the region
                                    // quickly. The exception is swallowed by the empty catch
                                    // below.
                                    if (cancelRetroGen) throw new IOException("Retro-Gen Stopped.");
                                }
                                // A region is counted only when its chunk loop completes without
                                // an exception.
                                processedRegCount.incrementAndGet();
                                regionFile.close();
                                runningRegions.remove(regionFile);

                                if (initiator != null) {
                                    initiator.m_213846_(Component.m_237113_("Finished region - Time: " + ((System.currentTimeMillis() - startTime) / 1000) / 60 + "m - " + region.getFileName() +
                                            " (Processed: " + processedCount.get() +
                                            ", Exists: " + alreadyExistsCount.get() +
                                            ", Not Gen: " + notGeneratedCount.get() + ")"));
                                }

                            } catch (IOException ignored) {

                            } finally {
                                try {
                                    regionFile.close();
                                } catch (IOException ignored) {
                                }
                                // Removal is in finally so failed or cancelled regions still free
                                // their slot and let the launcher's final wait end. Unchecked
                                // exceptions also pass through here.
                                runningRegions.remove(regionFile);
                                // Each task that sees the flag reports the stop, so the message
                                // can appear once per running region.
                                if (cancelRetroGen) {
                                    assert initiator != null;
                                    stopRetroGen(initiator, "Retro-Gen Stopped.");
                                }
                            }
                        });
                    }
                    // The final counts once the submitted regions are done
                    while (!runningRegions.isEmpty()) Thread.sleep(100);
                } catch (Exception e) {
                    // Also catches the InterruptedException from the final sleep loop, after which
                    // the finally block prints totals without waiting for the remaining tasks.
                    ServerWorldMap_k.LOGGER.SendToLoggerInfo("WorldMap: Retro-Gen Failed: Thread E" + e, ChatFormatting.RED);
                } finally {
                    printFinalMessage(initiator, processedCount, processedRegCount, alreadyExistsCount, notGeneratedCount);
                }
            });
        } catch (Exception e) {
            ServerWorldMap_k.LOGGER.SendToLoggerInfo("WorldMap: Retro-Gen Failed: E" + e, ChatFormatting.RED);
        }
    }

    /**
     * Sets the running flag, then resolves the dimension's region folder from the dimension id
     * through NameProcessor_k. It returns every non-empty .mca file in range, at any depth below
     * that folder. Each failure is reported through stopRetroGen, which clears the flag, and
     * yields null.
     */
    private static List<Path> getRegionFiles(ServerLevel level, ServerPlayer initiator, List<ChunkPos> regionRange) {
        isRetroGenRunning = true;
        Path dimDir = level.m_7654_().m_129843_(LevelResource.f_78182_).resolve(NameProcessor_k.getDimensionFolderPath(level.m_46472_().m_135782_().toString()));
        dimDir = dimDir.resolve("region");
        ServerWorldMap_k.LOGGER.SendToLoggerInfo("WorldMap: RetroGen In Dimension " + dimDir + " Starting...", ChatFormatting.WHITE);
        if (!Files.exists(dimDir)) {
            stopRetroGen(initiator, "No region folder found for this dimension.");
            return null;
        }
        List<Path> regionFiles;
        try (Stream<Path> walk = Files.walk(dimDir)) {
            // Zero-length files are dropped here; files too short to hold a header are caught
            // later by getChunksInRegion.
            regionFiles = walk
                    .filter(Files::isRegularFile)
                    .filter(p -> p.toString().endsWith(".mca"))
                    .filter(p -> isRegionInRange(p, regionRange))
                    .filter(p -> p.toFile().length() != 0)
                    .toList();
        } catch (Exception e) {
            stopRetroGen(initiator, "Retro-Gen Failed: E" + e.getMessage());
            ServerWorldMap_k.LOGGER.SendToLoggerInfo("WorldMap: Retro-Gen Failed: E" + e, ChatFormatting.RED);
            return null;
        }
        // An empty result is reported as a failure, so callers only receive null or a non-empty
        // list.
        if (regionFiles.isEmpty()) {
            stopRetroGen(initiator, "Retro-Gen Failed: Region files are empty no chunk data.");
            return null;
        }
        return regionFiles;
    }

    /**
     * Clears the running flag and reports the four totals. It is called from finally blocks, so it
     * also runs after a cancel or an exception.
     */
    private static void printFinalMessage(ServerPlayer initiator, AtomicInteger processedCount, AtomicInteger processedRegCount, AtomicInteger alreadyExistsCount, AtomicInteger notGeneratedCount) {
        isRetroGenRunning = false;
        if (initiator != null) {
            initiator.m_213846_(Component.m_237113_("Retro-Gen Finished!"));
            initiator.m_213846_(Component.m_237113_("Generated Chunks: " + processedCount.get() + " | Generated Regions: " + processedRegCount.get()));
            initiator.m_213846_(Component.m_237113_("Skipped (Already Exists): " + alreadyExistsCount.get() + " | Skipped (Not Fully Generated / Void): " + notGeneratedCount.get()));
        }
        // The log line is written even when there is no initiator.
        ServerWorldMap_k.LOGGER.SendToLoggerInfo("WorldMap: Retro-Gen Finished. Generated " + processedCount.get() + " map chunks.", ChatFormatting.WHITE);
    }

    /**
     * Blocking variant used by the safe path. If the chunk source answers m_5563_ true and m_7131_
     * returns a chunk, that chunk is used directly. Otherwise the stored NBT is fetched with a 30
     * s wait and deserialized. Each call adds one to exactly one of processedCount or
     * notGeneratedCount.
     */
    private static MapChunkData getMapData(ServerLevel level, ChunkPos pos, AtomicInteger notGeneratedCount, AtomicInteger processedCount, boolean forceGen, boolean forceGenAlt) {
        MapChunkData data = null;
        if (level.m_7726_().m_5563_(pos.f_45578_, pos.f_45579_)) {
            ChunkAccess liveChunk = level.m_7726_().m_7131_(pos.f_45578_, pos.f_45579_);
            if (liveChunk != null) {
                data = MapServerManager.getRetroChunkMapData(level, liveChunk);
                if (data != null) processedCount.incrementAndGet();
                else notGeneratedCount.incrementAndGet();
                return data;
            }
        }
        try {
            // A timeout, interruption or load failure raises an exception here and is counted as
            // not generated.
            Optional<CompoundTag> nbtOpt = level.m_7726_().f_8325_.m_223454_(pos).get(30, TimeUnit.SECONDS);
            if (nbtOpt != null && nbtOpt.isPresent()) {
                ChunkAccess chunk = ChunkSerializer.m_188230_(level, level.m_8904_(), pos, nbtOpt.get());
                // Only when forceGen is set and the deserialized chunk's m_6415_() fails
                // m_62427_(ChunkStatus.f_62322_) is the chunk requested again. The join blocks
                // this thread until the server thread completes that request.
                if (forceGen && !useMultiThreadedLoading && !chunk.m_6415_().m_62427_(ChunkStatus.f_62322_)) {
                    // Generation has to run on the server thread
                    chunk = level.m_7654_().m_18691_(() ->
                            level.m_6522_(pos.f_45578_, pos.f_45579_, ChunkStatus.f_62322_, true)
                    ).join();
                }
                data = MapServerManager.getRetroChunkMapData(level, chunk);
                if (data != null) processedCount.incrementAndGet();
                else notGeneratedCount.incrementAndGet();
            } else notGeneratedCount.incrementAndGet();
        } catch (Exception e) {
            notGeneratedCount.incrementAndGet();
        }
        return data;
    }

    /**
     * Future-returning variant for the fast path. The in-memory chunk, when present, is built on
     * GEN_EXECUTOR. With useMultiThreadedLoading, the NBT future continues on GEN_EXECUTOR.
     * Otherwise the NBT is awaited on the caller thread and only the building is queued. Because
     * GEN_EXECUTOR uses CallerRunsPolicy, building runs on the caller itself once the 256-slot
     * queue is full.
     */
    private static CompletableFuture<Void> getMapData(ServerLevel level, Queue<MapChunkData> chunksMap, ChunkPos pos,
                                                      AtomicInteger notGeneratedCount, AtomicInteger processedCount,
                                                      boolean forceGen, boolean forceGenAlt) {

        if (level.m_7726_().m_5563_(pos.f_45578_, pos.f_45579_)) {
            ChunkAccess liveChunk = level.m_7726_().m_7131_(pos.f_45578_, pos.f_45579_);
            if (liveChunk != null) {
                return CompletableFuture.runAsync(() -> {
                    MapChunkData data = MapServerManager.getRetroChunkMapData(level, liveChunk);
                    if (data != null) {
                        chunksMap.add(data);
                        processedCount.incrementAndGet();
                    } else notGeneratedCount.incrementAndGet();
                }, GEN_EXECUTOR);
            }
        }

        if (useMultiThreadedLoading) {
            // The callback catches its own deserialize and build errors. The exceptionally stage
            // counts a failure of the NBT future itself, so the returned future completes normally
            // in both cases.
            return level.m_7726_().f_8325_.m_223454_(pos).thenAcceptAsync(nbtOpt -> {
                if (nbtOpt != null && nbtOpt.isPresent()) {
                    try {
                        ChunkAccess chunk = ChunkSerializer.m_188230_(level, level.m_8904_(), pos, nbtOpt.get());
                        MapChunkData data = MapServerManager.getRetroChunkMapData(level, chunk);
                        if (data != null) {
                            chunksMap.add(data);
                            processedCount.incrementAndGet();
                        } else notGeneratedCount.incrementAndGet();
                    } catch (Exception e) {
                        notGeneratedCount.incrementAndGet();
                    }
                } else notGeneratedCount.incrementAndGet();
            }, GEN_EXECUTOR).exceptionally(ex -> {
                notGeneratedCount.incrementAndGet();
                return null;
            });
        } else {
            try {
                Optional<CompoundTag> nbtOpt = level.m_7726_().f_8325_.m_223454_(pos).get(30, TimeUnit.SECONDS);
                if (nbtOpt != null && nbtOpt.isPresent()) {
                    ChunkAccess chunk = ChunkSerializer.m_188230_(level, level.m_8904_(), pos, nbtOpt.get());
                    if (forceGen && !useMultiThreadedLoading && !chunk.m_6415_().m_62427_(ChunkStatus.f_62322_)) {
                        // Blocks the calling thread until the server thread completes the request;
                        // only the map data building is then queued on GEN_EXECUTOR.
                        ChunkAccess forcedChunk = level.m_7654_().m_18691_(() ->
                                level.m_6522_(pos.f_45578_, pos.f_45579_, ChunkStatus.f_62322_, true)
                        ).join();
                        return CompletableFuture.runAsync(() -> {
                            MapChunkData data = MapServerManager.getRetroChunkMapData(level, forcedChunk);
                            if (data != null) {
                                chunksMap.add(data);
                                processedCount.incrementAndGet();
                            } else notGeneratedCount.incrementAndGet();
                        }, GEN_EXECUTOR);
                    } else {
                        return CompletableFuture.runAsync(() -> {
                            MapChunkData data = MapServerManager.getRetroChunkMapData(level, chunk);
                            if (data != null) {
                                chunksMap.add(data);
                                processedCount.incrementAndGet();
                            } else notGeneratedCount.incrementAndGet();
                        }, GEN_EXECUTOR);
                    }
                } else {
                    notGeneratedCount.incrementAndGet();
                }
            } catch (Exception e) {
                notGeneratedCount.incrementAndGet();
            }
            // Reached when there is no NBT or an exception occurred. The counter has already been
            // bumped, so the completed future keeps allOf waiting only on real work.
            return CompletableFuture.completedFuture(null);
        }
    }

    /**
     * Reports the message and releases the running flag without setting cancelRetroGen. Callers
     * that go on to the next region set the flag back themselves.
     */
    private static void stopRetroGen(ServerPlayer initiator, String message) {
        if (initiator != null) initiator.m_213846_(Component.m_237113_("Retro-Gen: " + message));
        isRetroGenRunning = false;
    }

    /**
     * The region comes from the chunk by shifting: chunk (-1, 40) falls in region (-1, 1), giving
     * file r.-1.1.rpg. The folder name is the dimension id with ':' replaced by '~'. The returned
     * handle is the caller's to close.
     */
    private static MapRegionFile getRegionFile(ServerLevel level, ChunkPos pos, boolean shouldRewrite) throws IOException {
        int rX = pos.f_45578_ >> 5;
        int rZ = pos.f_45579_ >> 5;

        String newDimStr = level.m_46472_().m_135782_().toString().replace(":", "~");
        String oldDimStr = level.m_46472_().m_135782_().toString().replace(":", "_");

        Path root = level.m_7654_().m_129843_(LevelResource.f_78182_).resolve("worldmap");
        Path newDimDir = root.resolve(newDimStr);
        Path oldDimDir = root.resolve(oldDimStr);

        // Migrate the folder from the old dimension naming scheme
        if (!Files.exists(newDimDir) && Files.exists(oldDimDir)) {
            try {
                // A failed move is ignored and the new folder is then created empty, so the old
                // folder is left in place.
                Files.move(oldDimDir, newDimDir, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ignored) {
            }
        }
        if (!Files.exists(newDimDir)) Files.createDirectories(newDimDir);

        Path file = newDimDir.resolve("r." + rX + "." + rZ + ".rpg");
        // Replace empties the region through MapStorage, which holds the one handle that writes it
        if (shouldRewrite) MapStorage.deleteRegions(level, rX, rZ, rX, rZ);
        return new MapRegionFile(file, false);
    }

    /**
     * Takes region coordinates, not chunk coordinates, in either order. For each map region file,
     * it lists the slots that hold data, loads each stored chunk and refreshes its biome and/or
     * structure tags from the world chunk before saving. The flags value must equal one of the
     * three options, ignoring case.
     */
    public static void startRebuildFast(ServerLevel level, ServerPlayer initiator,
                                        int minRx, int minRz, int maxRx, int maxRz, String flags) {
        if (isRetroGenRunning) {
            if (initiator != null) initiator.m_213846_(Component.m_237113_("A map operation is already running!"));
            return;
        }
        // "-both" turns on both refresh kinds; any other value turns on neither and is rejected
        // below.
        boolean doBiomes = flags.equalsIgnoreCase("-biome_tags") || flags.equalsIgnoreCase("-both");
        boolean doStructures = flags.equalsIgnoreCase("-structure_tags") || flags.equalsIgnoreCase("-both");
        if (!doBiomes && !doStructures) {
            if (initiator != null)
                initiator.m_213846_(Component.m_237113_("Invalid flags! Use '-biome_tags', '-structure_tags', or '-both'."));
            return;
        }
        cancelRetroGen = false;
        isRetroGenRunning = true;
        final long startTime = System.currentTimeMillis();

        // Normalises the order: minRx = 3 and maxRx = -1 give a walk from -1 to 3.
        final int startX = Math.min(minRx, maxRx), endX = Math.max(minRx, maxRx);
        final int startZ = Math.min(minRz, maxRz), endZ = Math.max(minRz, maxRz);

        LAUNCH_EXECUTOR.execute(() -> {
            AtomicInteger processedCount = new AtomicInteger(0);
            AtomicInteger skippedCount = new AtomicInteger(0);
            try {
                for (int rX = startX; rX <= endX; rX++) {
                    for (int rZ = startZ; rZ <= endZ; rZ++) {
                        if (cancelRetroGen) {
                            if (initiator != null) stopRetroGen(initiator, "Rebuild Stopped.");
                            return;
                        }
                        List<ChunkPos> existingRpgChunks = new ArrayList<>();
                        // Opened with shouldRewrite false so nothing is deleted. The handle only
                        // reads which of the 1024 slots hold data and is closed before any load or
                        // save. A region that fails to open is skipped without being counted.
                        try (MapRegionFile rf = getRegionFile(level, new ChunkPos(rX << 5, rZ << 5), false)) {
                            for (int x = 0; x < 32; x++)
                                for (int z = 0; z < 32; z++)
                                    if (rf.hasChunk(x, z))
                                        existingRpgChunks.add(new ChunkPos((rX << 5) + x, (rZ << 5) + z));
                        } catch (IOException e) {
                            continue;
                        }
                        if (existingRpgChunks.isEmpty()) continue;
                        Queue<MapChunkData> chunksMap = new ConcurrentLinkedQueue<>();
                        List<CompletableFuture<Void>> chunkFutures = new ArrayList<>();
                        for (ChunkPos pos : existingRpgChunks) {
                            // A stored chunk that loads as null is counted as skipped and gets no
                            // refresh.
                            MapChunkData oldData = MapStorage.load(level, pos);
                            if (oldData == null) {
                                skippedCount.incrementAndGet();
                                continue;
                            }
                            // The same oldData object is queued after updateMapData runs, so
                            // whatever that call changes in it is what gets saved.
                            CompletableFuture<Void> future = rebuildMapDataAsync(level, chunksMap, pos, oldData, doBiomes, doStructures, skippedCount, processedCount);
                            if (future != null) chunkFutures.add(future);
                        }
                        CompletableFuture.allOf(chunkFutures.toArray(new CompletableFuture[0])).join();
                        for (MapChunkData data : chunksMap) {
                            if (data != null) MapStorage.saveSync(level, data);
                        }
                        if (initiator != null) initiator.m_213846_(Component.m_237113_("Rebuilt region r." + rX + "." + rZ));
                    }
                }
            } catch (Exception e) {
                ServerWorldMap_k.LOGGER.SendToLoggerInfo("WorldMap: Rebuild Failed: " + e, ChatFormatting.RED);
            } finally {
                isRetroGenRunning = false;
                if (initiator != null) {
                    initiator.m_213846_(Component.m_237113_("Rebuild Finished! Processed: " + processedCount.get() + ", Skipped: " + skippedCount.get() + " (Time: " + ((System.currentTimeMillis() - startTime) / 1000) + "s)"));
                }
            }
        });
    }

    /**
     * Mirrors the future-returning getMapData, but updates existing data instead of creating it
     * and never re-requests incomplete chunks. An exception from updateMapData inside the runAsync
     * tasks is not caught here, so it fails the future, and the join in startRebuildFast rethrows
     * it and ends the rebuild.
     */
    private static CompletableFuture<Void> rebuildMapDataAsync(ServerLevel level, Queue<MapChunkData> chunksMap, ChunkPos pos,
                                                               MapChunkData oldData, boolean doBiomes, boolean doStructures,
                                                               AtomicInteger skippedCount, AtomicInteger processedCount) {
        if (level.m_7726_().m_5563_(pos.f_45578_, pos.f_45579_)) {
            ChunkAccess liveChunk = level.m_7726_().m_7131_(pos.f_45578_, pos.f_45579_);
            if (liveChunk != null) {
                return CompletableFuture.runAsync(() -> {
                    MapServerManager.updateMapData(level, liveChunk, oldData, doBiomes, doStructures);
                    chunksMap.add(oldData);
                    processedCount.incrementAndGet();
                }, GEN_EXECUTOR);
            }
        }
        if (useMultiThreadedLoading) {
            return level.m_7726_().f_8325_.m_223454_(pos).thenAcceptAsync(nbtOpt -> {
                if (nbtOpt != null && nbtOpt.isPresent()) {
                    try {
                        ChunkAccess chunk = ChunkSerializer.m_188230_(level, level.m_8904_(), pos, nbtOpt.get());
                        MapServerManager.updateMapData(level, chunk, oldData, doBiomes, doStructures);
                        chunksMap.add(oldData);
                        processedCount.incrementAndGet();
                    } catch (Exception e) {
                        skippedCount.incrementAndGet();
                    }
                } else skippedCount.incrementAndGet();
            }, GEN_EXECUTOR).exceptionally(ex -> {
                skippedCount.incrementAndGet();
                return null;
            });
        } else {
            try {
                Optional<CompoundTag> nbtOpt = level.m_7726_().f_8325_.m_223454_(pos).get(30, TimeUnit.SECONDS);
                if (nbtOpt != null && nbtOpt.isPresent()) {
                    ChunkAccess chunk = ChunkSerializer.m_188230_(level, level.m_8904_(), pos, nbtOpt.get());

                    return CompletableFuture.runAsync(() -> {
                        MapServerManager.updateMapData(level, chunk, oldData, doBiomes, doStructures);
                        chunksMap.add(oldData);
                        processedCount.incrementAndGet();
                    }, GEN_EXECUTOR);
                } else skippedCount.incrementAndGet();
            } catch (Exception e) {
                skippedCount.incrementAndGet();
            }
            return CompletableFuture.completedFuture(null);
        }
    }

    /**
     * Treats range as two corners in region coordinates at indexes 0 and 1, in either order; a
     * null or empty range accepts every file. "r.3.-2.mca" splits into r, 3, -2 and mca, giving
     * region (3, -2). A name that does not parse, or a one-element range, returns false through
     * the catch.
     */
    private static boolean isRegionInRange(Path p, List<ChunkPos> range) {
        if (range == null || range.isEmpty()) return true;
        try {
            String[] parts = p.getFileName().toString().split("\\.");
            if (parts.length < 3) return false;
            int rX = Integer.parseInt(parts[1]);
            int rZ = Integer.parseInt(parts[2]);
            ChunkPos min = range.get(0);
            ChunkPos max = range.get(1);
            int minX = Math.min(min.f_45578_, max.f_45578_);
            int minZ = Math.min(min.f_45579_, max.f_45579_);
            int maxX = Math.max(min.f_45578_, max.f_45578_);
            int maxZ = Math.max(min.f_45579_, max.f_45579_);
            return rX >= minX && rX <= maxX && rZ >= minZ && rZ <= maxZ;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads the first 4096 bytes of an .mca file as 1024 big-endian ints. Index i maps to local
     * chunk (i % 32, i / 32), so i = 33 is (1, 1), which in region r.-1.0 is chunk (-31, 1). Read
     * or parse errors are logged and whatever was collected so far is returned.
     */
    private static List<ChunkPos> getChunksInRegion(Path mcaFile) {
        List<ChunkPos> chunks = new ArrayList<>();
        String name = mcaFile.getFileName().toString();
        String[] parts = name.split("\\.");
        if (parts.length < 3) return chunks;
        try {
            int rX = Integer.parseInt(parts[1]);
            int rZ = Integer.parseInt(parts[2]);

            // The header holds 1024 location entries; a non-zero entry means the chunk is stored
            try (RandomAccessFile raf = new RandomAccessFile(mcaFile.toFile(), "r")) {
                // A file under 4096 bytes cannot hold the full table, so no chunks are reported
                // and the callers skip the region as empty.
                if (raf.length() < 4096) return chunks;
                for (int i = 0; i < 1024; i++) {
                    int offset = raf.readInt();
                    if (offset != 0) {
                        int x = i % 32;
                        int z = i / 32;
                        chunks.add(new ChunkPos((rX << 5) + x, (rZ << 5) + z));
                    }
                }
            }
        } catch (Exception e) {
            ServerWorldMap_k.LOGGER.SendToLoggerInfo("Failed to read region header: " + mcaFile.getFileName() + " \nE:" + e, ChatFormatting.RED);
        }
        return chunks;
    }
}
