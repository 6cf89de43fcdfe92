/*
 * Builds a world whose region files hold chunks without map data: a first host generates and saves
 * it, worldmap/ is deleted, the region location tables are scanned into stored, and a second host
 * starts on the result. The tests run retrogen, rebuild and chunkgen commands against that host
 * and compare what got mapped with stored. run() issues a command and settles until a final
 * message appears. holdFinishedRegions wraps LocalPlayer.messageSink so a test can pause a running
 * job at a region boundary and type commands meanwhile.
 */
package com.obdenix.serverworldmap_k.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obdenix.serverworldmap_k.cache.MapChunkData;
import com.obdenix.serverworldmap_k.cache.MapRegionFile;
import com.obdenix.serverworldmap_k.cache.MapStorage;
import com.obdenix.serverworldmap_k.network.Networking;
import com.obdenix.serverworldmap_k.network.packets.C2SRequestSyncPacket;
import com.obdenix.serverworldmap_k.network.packets.S2CMapDataPacket;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.function.BiConsumer;
import java.util.stream.Stream;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import stubhost.Host;

/**
 * Methods run in name order (aRunning..., retroGen..., theServers..., whatAChunkGen...). Later
 * ones rely on the map data and region files left by earlier ones.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class RetroGenManagerTest {
    @TempDir
    static Path dir;
    static Host host;
    /**
     * Holds one entry per chunk whose slot in a region file's location table is non-zero. It is
     * filled once in start, before the second host starts.
     */
    static List<ChunkPos> stored = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        // A world whose region files hold chunks with no map data: generate, stop, drop worldmap/, restart.
        Host.start(dir.toString()).stop();
        Path world = dir.resolve("saves/world");
        try (Stream<Path> w = Files.walk(world.resolve("worldmap"))) {
            // A descending sort puts each file before its parent directory, since a child path has
            // its parent as a prefix. File.delete cannot remove a directory that still holds
            // entries.
            w.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
        }
        try (Stream<Path> files = Files.list(world.resolve("region"))) {
            for (Path f : files.toList()) {
                // A name such as r.-1.0.mca splits into parts whose second and third entries are
                // the region's x and z.
                String[] n = f.getFileName().toString().split("\\.");
                try (DataInputStream in = new DataInputStream(Files.newInputStream(f))) {
                    // The first 1024 ints of a region file form its chunk location table, and slot
                    // i is local x i % 32, z i / 32. In r.-1.0.mca, i = 33 gives chunk (-32 + 1, 0
                    // + 1) = (-31, 1).
                    for (int i = 0; i < 1024; i++) {
                        if (in.readInt() != 0) stored.add(new ChunkPos((Integer.parseInt(n[1]) << 5) + i % 32, (Integer.parseInt(n[2]) << 5) + i / 32));
                    }
                }
            }
        }
        host = Host.start(dir.toString());
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    private static long mapped() {
        // Counts the listed chunks that have map data in the level from m_129783_. This is 0 after
        // a delete and stored.size() after a full run.
        return stored.stream().filter(p -> MapStorage.load(host.server.m_129783_(), p) != null).count();
    }

    /** Runs a command and ticks until its last message (the safe mode's launcher sleeps, which settle takes for idle). */
    private static void run(String command) {
        host.chat.clear();
        host.command(command);
        // Settles at most 100 times and stops at the first final message. If none arrives the loop
        // just ends, and the caller's assertions report the chat.
        for (int i = 0; i < 100 && host.chat.stream().noneMatch(s -> s.startsWith("Deleted") || s.startsWith("Skipped") || s.startsWith("Retro-Gen:")
                || s.startsWith("Rebuild Finished") || s.startsWith("Force-Gen Finished") || s.equals("Map Sync Complete!")); i++) host.settle();
    }

    /** Every chunk the index holds in a region reads back from the region's file on disk as that chunk. */
    private static void assertIndexedChunksReadBack(int rx, int rz) throws Exception {
        ServerLevel level = host.server.m_129783_();
        try (MapRegionFile file = new MapRegionFile(dir.resolve("saves/world/worldmap/minecraft~overworld/r." + rx + "." + rz + ".rpg"))) {
            // Region rx spans chunks rx * 32 to rx * 32 + 31 on each axis; for rx = -1 that is -32
            // to -1.
            for (int x = rx << 5; x < (rx + 1) << 5; x++) {
                for (int z = rz << 5; z < (rz + 1) << 5; z++) {
                    // Only chunks the server's index holds are checked, so slots it does not index
                    // may be empty.
                    if (!MapStorage.exists(level, new ChunkPos(x, z))) continue;
                    byte[] bytes = file.readChunk(x, z);
                    assertNotNull(bytes, x + "," + z);
                    MapChunkData data = MapChunkData.readFromNbt(NbtIo.m_128939_(new ByteArrayInputStream(bytes)));
                    // Compares the coordinates stored inside the record, so a record written into
                    // another chunk's slot fails here.
                    assertEquals(x + "," + z, data.chunkX + "," + data.chunkZ);
                }
            }
        }
    }

    /** Passes messages on to the sink; each "Finished region" counts down reached and waits for release. */
    private static BiConsumer<Component, Boolean> holdFinishedRegions(BiConsumer<Component, Boolean> sink, CountDownLatch reached, CountDownLatch release) {
        // Runs on the thread that sends the message, so awaiting release blocks that thread and
        // holds the run after that region. An interrupt just lets it go on.
        return (m, bar) -> {
            sink.accept(m, bar);
            if (m.getString().startsWith("Finished region")) {
                reached.countDown();
                try { release.await(); } catch (InterruptedException ignored) { }
            }
        };
    }

    @Test
    void retroGenMapsStoredChunksInEveryMode() throws Exception {
        ServerLevel level = host.server.m_129783_();
        // Deleting regions -1,-1 through 0,0 clears every stored chunk, as the four regions
        // counted below hold all of them.
        run("/worldmap delete region minecraft:overworld -1 -1 0 0");
        assertEquals(0, mapped());
        run("/worldmap retrogen start");
        assertTrue(host.chat.contains("Retro-Gen Finished!"), host.chat.toString());
        assertTrue(host.chat.contains("Generated Chunks: " + stored.size() + " | Generated Regions: 4"), host.chat.toString());
        assertEquals(stored.size(), mapped());

        // replace: existing map data is rebuilt
        MapChunkData spoiled = MapStorage.load(level, stored.get(0));
        // Zeroed colours mark this record, so a rebuilt copy can be told apart from it.
        spoiled.colors = new byte[256];
        MapStorage.saveSync(level, spoiled);
        // With the first argument true, existing map data is replaced instead of skipped.
        run("/worldmap retrogen start true");
        assertTrue(host.chat.contains("Generated Chunks: " + stored.size() + " | Generated Regions: 4"), host.chat.toString());
        ChunkPos p = stored.get(0);
        Path rpg = dir.resolve("saves/world/worldmap/minecraft~overworld/r." + (p.f_45578_ >> 5) + "." + (p.f_45579_ >> 5) + ".rpg");
        try (MapRegionFile file = new MapRegionFile(rpg)) {
            MapChunkData rebuilt = MapChunkData.readFromNbt(NbtIo.m_128939_(new ByteArrayInputStream(file.readChunk(p.f_45578_, p.f_45579_))));
            assertFalse(Arrays.equals(new byte[256], rebuilt.colors));
        }

        // safe mode on a world without map data gives the same result
        run("/worldmap delete region minecraft:overworld -1 -1 0 0");
        assertEquals(0, mapped());
        run("/worldmap retrogen start false true");
        assertTrue(host.chat.contains("Generated Chunks: " + stored.size() + " | Generated Regions: 4"), host.chat.toString());
        // A world without map data has nothing to skip, so both skip counts must be 0.
        assertTrue(host.chat.contains("Skipped (Already Exists): 0 | Skipped (Not Fully Generated / Void): 0"), host.chat.toString());
        assertEquals(stored.size(), mapped());

        // a region range: only those regions
        run("/worldmap delete region minecraft:overworld -1 -1 0 0");
        // The trailing four numbers limit the run to region 0,0, which holds the stored chunks
        // with non-negative x and z.
        run("/worldmap retrogen start false false false false 0 0 0 0");
        long inRegion = stored.stream().filter(c -> c.f_45578_ >= 0 && c.f_45579_ >= 0).count();
        assertTrue(host.chat.contains("Generated Chunks: " + inRegion + " | Generated Regions: 1"), host.chat.toString());
        assertEquals(inRegion, mapped());
        assertNotNull(MapStorage.load(level, new ChunkPos(0, 0)));
        // Chunk -1,-1 lies in region -1,-1, outside the range.
        assertEquals(null, MapStorage.load(level, new ChunkPos(-1, -1)));
    }

    @Test
    void aRunningRetroGenRefusesASecondStartAndStopsOnStop() throws Exception {
        run("/worldmap delete region minecraft:overworld -1 -1 0 0");
        // Hold the run at its first finished region, as if the operator typed while it works.
        CountDownLatch reached = new CountDownLatch(1), release = new CountDownLatch(1);
        BiConsumer<Component, Boolean> sink = LocalPlayer.messageSink;
        LocalPlayer.messageSink = holdFinishedRegions(sink, reached, release);
        try {
            host.chat.clear();
            host.command("/worldmap retrogen start");
            // Blocks until the run is paused, so the second start and the stop arrive while it is
            // still running.
            reached.await();
            host.command("/worldmap retrogen start");
            host.command("/worldmap retrogen stop");
            release.countDown();
            host.settle();
        } finally {
            // Restoring the sink in finally keeps the hold away from later runs even if a command
            // in the block throws.
            LocalPlayer.messageSink = sink;
        }
        assertTrue(host.chat.contains("Retro-Gen is already running!"), host.chat.toString());
        assertTrue(host.chat.contains("Retro-Gen: Retro-Gen Stopped."), host.chat.toString());
        // Exactly one finished region shows that the stop took effect before a second region
        // completed.
        assertEquals(1, host.chat.stream().filter(s -> s.startsWith("Finished region")).count(), host.chat.toString());
        assertTrue(mapped() < stored.size());

        // safe mode: a stop typed while two regions are at work ends the run; the queued regions are not mapped
        run("/worldmap delete region minecraft:overworld -1 -1 0 0");
        CountDownLatch held = new CountDownLatch(1), go = new CountDownLatch(1);
        LocalPlayer.messageSink = holdFinishedRegions(sink, held, go);
        try {
            host.chat.clear();
            host.command("/worldmap retrogen start false true");
            held.await();
            host.command("/worldmap retrogen stop");
            go.countDown();
            for (int i = 0; i < 100 && !host.chat.contains("Retro-Gen Finished!"); i++) host.settle();
        } finally {
            LocalPlayer.messageSink = sink;
        }
        // Up to two regions may still report once released: the two at work when the stop came.
        assertTrue(host.chat.stream().filter(s -> s.startsWith("Finished region")).count() <= 2, host.chat.toString());
        assertTrue(mapped() < stored.size());

        // A start from the nether must end with the region-folder message. The player walks back
        // before the check, so later steps see the overworld.
        host.walk(0, 70, 0, "minecraft:the_nether");
        run("/worldmap retrogen start");
        host.walk(8, 70, 8, "minecraft:overworld");
        assertTrue(host.chat.contains("Retro-Gen: No region folder found for this dimension."), host.chat.toString());
    }

    // After the tests above: the chunks these two generate end up in the world's region files.
    @Test
    void theServersOpenRegionServesWhatRetroGenAndRebuildWrote() throws Exception {
        ServerLevel level = host.server.m_129783_();
        List<ChunkPos> inRegion = stored.stream().filter(c -> c.f_45578_ >= 0 && c.f_45579_ >= 0).toList();
        run("/worldmap delete region minecraft:overworld -1 -1 0 0");
        // Block 300 is chunk 18, inside region 0,0. Mapping it opens that region on the server
        // before retrogen writes to the same file.
        host.line("walk 300 70 300"); // new chunks in region 0,0 are mapped: the server opens its map region
        host.line("walk 8 70 8");
        run("/worldmap retrogen start false false false false 0 0 0 0");
        // a client with no map asks for everything: every indexed chunk comes
        List<ChunkPos> indexed = MapStorage.SERVER_INDEX.getMissingChunks(level.m_46472_(), Set.of());
        assertTrue(indexed.containsAll(inRegion));
        host.player("Dev").receivedPackets().clear();
        host.chat.clear();
        // An empty key list claims the client has nothing, so the packet count must equal the
        // index size.
        Networking.INSTANCE.sendToServer(new C2SRequestSyncPacket(0, 1, "minecraft:overworld", new long[0]));
        for (int i = 0; i < 100 && !host.chat.contains("Map Sync Complete!"); i++) host.settle();
        assertEquals(indexed.size(), host.player("Dev").receivedPackets().stream().filter(S2CMapDataPacket.class::isInstance).count());

        // replace (safe mode, biomes sampled 8x8) empties the open region first; chunks mapped after it stay in its file
        MapServerManager.updateBiomeGrid(8);
        try {
            run("/worldmap retrogen start true true false false 0 0 0 0");
        } finally {
            MapServerManager.updateBiomeGrid(16);
        }
        assertTrue(host.chat.contains("Retro-Gen Finished!"), host.chat.toString());
        // Block 400, 100 is chunk 25, 6, still in region 0,0. It is mapped after the replace run,
        // so it must land in the same file.
        host.line("walk 400 70 100");
        host.line("walk 8 70 8");
        assertIndexedChunksReadBack(0, 0);

        // a rebuild sampling 16x16 makes the records longer: the server serves the rebuilt chunks
        run("/worldmap rebuild -biome_tags minecraft:overworld 0 0");
        // After the rebuild writes longer records, every indexed chunk must still read back as
        // itself from the file.
        assertIndexedChunksReadBack(0, 0);
        for (ChunkPos p : inRegion) assertEquals(128, MapStorage.load(level, p).biomeIndices.length, p.toString());
    }

    @Test
    void whatAChunkGenIndexesReadsBackFromItsRegionFiles() throws Exception {
        // Regions 3 to 4 on both axes are four regions of 32 x 32 chunks, so 4 x 1024 = 4096
        // chunks are processed.
        run("/worldmap chunkgen with_region_range 3 3 4 4");
        assertTrue(host.chat.stream().anyMatch(s -> s.startsWith("Force-Gen Finished! Processed: 4096, Failed: 0")), host.chat.toString());
        for (int rx = 3; rx <= 4; rx++) for (int rz = 3; rz <= 4; rz++) assertIndexedChunksReadBack(rx, rz);
    }
}
