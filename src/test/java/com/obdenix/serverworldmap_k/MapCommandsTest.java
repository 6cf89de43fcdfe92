/*
 * Drives the /worldmap server commands through a stub host and checks what they change on disk, in
 * map storage and in chat. One host is started for the whole class in the temporary directory and
 * shared by all tests, so region files, the index and the config file carry over from one test to
 * the next. Some tests put static settings back at the end (multi-threaded loading off, biome grid
 * 16) so later tests see the defaults. Commands go through run, which clears the chat, sends the
 * command and ticks the host until the expected last line appears.
 */
package com.obdenix.serverworldmap_k;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.suggestion.Suggestion;
import com.obdenix.serverworldmap_k.cache.MapChunkData;
import com.obdenix.serverworldmap_k.cache.MapIndexManager;
import com.obdenix.serverworldmap_k.cache.MapStorage;
import com.obdenix.serverworldmap_k.core.MapServerManager;
import com.obdenix.serverworldmap_k.core.RetroGenManager;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BiConsumer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubhost.Host;

class MapCommandsTest {
    /**
     * Shared by every test and by the host, which writes its saves and config under this
     * directory.
     */
    @TempDir
    static Path dir;
    static Host host;
    static ServerLevel level;

    @BeforeAll
    static void start() {
        // The "--players", "1" arguments go to the host; the tests later address players named Dev
        // and Player2.
        host = Host.start(dir.toString(), "--players", "1");
        level = host.server.m_129783_();
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /**
     * Path of the server's region file for region rx, rz in the overworld folder; for example
     * rpg(-1, 0) names r.-1.0.rpg.
     */
    private static Path rpg(int rx, int rz) {
        return dir.resolve("saves/world/worldmap/minecraft~overworld/r." + rx + "." + rz + ".rpg");
    }

    /**
     * True if any chat line captured so far starts with the text; a prefix match lets callers
     * ignore trailing counts or details.
     */
    private static boolean said(String start) {
        return host.chat.stream().anyMatch(s -> s.startsWith(start));
    }

    /** Runs a command and ticks until the chat shows the line it ends with. */
    private static void run(String command, String last) {
        host.chat.clear();
        host.command(command);
        waitFor(last);
    }

    /**
     * Ticks the host at most 100 times and stops early once the line is seen; on timeout the
     * assert message is the whole chat, so the failure shows what was said instead.
     */
    private static void waitFor(String last) {
        for (int i = 0; i < 100 && !said(last); i++) host.settle();
        assertTrue(said(last), host.chat.toString());
    }

    /**
     * Reads the config JSON from disk on each call, so assertions see what the command wrote and
     * not an in-memory value.
     */
    private static JsonObject config() throws Exception {
        return JsonParser.parseString(Files.readString(dir.resolve("config/serverworldmap_k_server.json"))).getAsJsonObject();
    }

    @Test
    void configKeysAreSavedAndBadInputIsRefused() throws Exception {
        // Each pair is a key and a value; the same string is sent in the command and expected back
        // from the file through getAsString.
        String[][] values = {{"mapgenerator.useMutiThreadedLoading", "true"}, {"mapgenerator.threadpoolSize", "4"},
                {"mapgenerator.chunkQueueSize", "256"}, {"mapgenerator.biomeGridSize", "8"}, {"server.playerSyncFps", "10"}};
        for (String[] kv : values) run("/worldmap config " + kv[0] + " " + kv[1], "Successfully updated " + kv[0] + " to " + kv[1]);
        for (String[] kv : values) assertEquals(kv[1], config().get(kv[0]).getAsString());
        // An unknown key and an unparsable value each get their own message, and the value 10
        // saved earlier stays in the file.
        run("/worldmap config server.fps 3", "Unknown server config key: server.fps");
        run("/worldmap config server.playerSyncFps fast", "Invalid value format for server.playerSyncFps");
        assertEquals(10, config().get("server.playerSyncFps").getAsInt());
        // The shared host keeps these statics, so they are reset to the defaults before other
        // tests run.
        RetroGenManager.useMultiThreadedLoading = false;
        MapServerManager.updateBiomeGrid(16);
    }

    @Test
    void deleteRegionRemovesTheFileAndItsIndexEntries() {
        // Precondition: region -1,-1 is already on disk and chunk -1,-1 is stored, from the
        // mapping the host did at start.
        assertTrue(Files.exists(rpg(-1, -1)) && MapStorage.exists(level, new ChunkPos(-1, -1)));
        run("/worldmap delete region minecraft:overworld -1 -1", "Deleted 1 region(s).");
        // Range form from region -1,0 to -2,0; the command reports one deleted region, so only one
        // region in the range is counted.
        run("/worldmap delete region minecraft:overworld -1 0 -2 0", "Deleted 1 region(s).");
        // Loads the index file fresh from disk, so the check covers the saved copy and not just
        // the in-memory one.
        MapIndexManager saved = new MapIndexManager(dir.resolve("saves/world/worldmap/index.dat"));
        saved.load();
        // Chunks -1,-1 and -2,-2 both lie in region -1,-1, and chunk -1,0 lies in region -1,0;
        // each must be gone from storage and from the saved index.
        for (ChunkPos p : List.of(new ChunkPos(-1, -1), new ChunkPos(-2, -2), new ChunkPos(-1, 0))) {
            assertFalse(MapStorage.exists(level, p) || saved.has(level.m_46472_(), p.f_45578_, p.f_45579_), p.toString());
        }
        assertFalse(Files.exists(rpg(-1, -1)) || Files.exists(rpg(-1, 0)));
        // Chunk 0,0 in an untouched region stays indexed, so deletion reaches only the named
        // regions.
        assertTrue(saved.has(level.m_46472_(), 0, 0));
        // An unknown dimension is reported, and region 0,0 is still on disk afterwards.
        run("/worldmap delete region minecraft:nowhere 0 0", "Unknown dimension 'minecraft:nowhere'");
        assertTrue(Files.exists(rpg(0, 0)));
    }

    @Test
    void rebuildRecomputesStoredChunksAndTheIndex() throws Exception {
        // Removes a region file without going through the index; rebuilding the index must then
        // drop chunk 0,-1 and keep 0,0.
        Files.delete(rpg(0, -1));
        run("/worldmap rebuild index_file", "Server Index Rebuilt!");
        assertFalse(MapStorage.exists(level, new ChunkPos(0, -1)));
        assertTrue(MapStorage.exists(level, new ChunkPos(0, 0)));

        // biomes (now sampled 8x8) and structures of stored chunks recomputed
        MapChunkData spoiled = MapStorage.load(level, new ChunkPos(1, 1));
        // Plants a fake structure, so the rebuild can be seen to recompute structures rather than
        // keep the stored ones.
        spoiled.structures = new ArrayList<>(List.of(new MapChunkData.StructureData("minecraft:fake", new BlockPos(20, 64, 20))));
        MapStorage.saveSync(level, spoiled);
        // A grid of 8 samples 8x8 per chunk; the finally block restores 16 even if the command
        // times out.
        MapServerManager.updateBiomeGrid(8);
        try {
            // Rebuilds region 0,0 with the -both flag; the finish line must report 9 processed and
            // 0 skipped.
            run("/worldmap rebuild -both minecraft:overworld 0 0", "Rebuild Finished! Processed: 9, Skipped: 0");
        } finally {
            MapServerManager.updateBiomeGrid(16);
        }
        MapChunkData rebuilt = MapStorage.load(level, new ChunkPos(1, 1));
        assertTrue(rebuilt.structures.stream().noneMatch(s -> s.id().equals("minecraft:fake")));
        // 8x8 = 64 samples at two per byte gives 32 bytes, which matches the new grid rather than
        // the 16x16 one (128 bytes).
        assertEquals(32, rebuilt.biomeIndices.length);

        // every flag the command suggests is one it accepts
        CommandSourceStack source = new CommandSourceStack(host.player("Dev"));
        List<String> flags = host.commands.getCompletionSuggestions(host.commands.parse("worldmap rebuild ", source)).join()
                .getList().stream().map(Suggestion::getText).filter(f -> f.startsWith("-")).toList();
        // Exactly three flags are expected; each is then run and must finish, while the
        // unsuggested -all gets the invalid-flags message.
        assertEquals(3, flags.size(), flags.toString());
        for (String flag : flags) run("/worldmap rebuild " + flag + " minecraft:overworld 0 0", "Rebuild Finished! Processed: 9");
        run("/worldmap rebuild -all minecraft:overworld 0 0", "Invalid flags! Use '-biome_tags', '-structure_tags', or '-both'.");
    }

    @Test
    void chunkGenGeneratesAndMapsChunksAndStops() throws Exception {
        // Radius 2 around chunk 100,100 covers chunks 98..102 on both axes, which is 5x5 = 25; the
        // loop also checks that the ring just outside (97 and 103) stays unmapped.
        run("/worldmap chunkgen with_radius 100 100 2", "Force-Gen Finished! Processed: 25, Failed: 0");
        for (int x = 97; x <= 103; x++) {
            for (int z = 97; z <= 103; z++) {
                boolean inside = x >= 98 && x <= 102 && z >= 98 && z <= 102;
                assertEquals(inside, MapStorage.load(level, new ChunkPos(x, z)) != null, x + "," + z);
            }
        }
        // Region range 5,5 to 5,5 is a single region of 32x32 = 1024 chunks; chunk 160,191 lies in
        // it (160 = 5*32, 191 = 6*32-1).
        run("/worldmap chunkgen with_region_range 5 5 5 5", "Force-Gen Finished! Processed: 1024, Failed: 0");
        assertTrue(MapStorage.exists(level, new ChunkPos(160, 191)));

        // a second operation while one runs is refused; stop ends it after the current region
        CountDownLatch reached = new CountDownLatch(1), release = new CountDownLatch(1);
        BiConsumer<Component, Boolean> sink = LocalPlayer.messageSink;
        // Wraps the player's message sink so it still forwards every message, but blocks the
        // calling thread on the first "Generated region" line until release is counted down.
        LocalPlayer.messageSink = (m, bar) -> {
            sink.accept(m, bar);
            if (m.getString().startsWith("Generated region") && reached.getCount() > 0) {
                reached.countDown();
                try { release.await(); } catch (InterruptedException ignored) { }
            }
        };
        try {
            host.chat.clear();
            host.command("/worldmap chunkgen with_region_range 7 7 8 8");
            // Waits until the generation has sent its first region message and is blocked.
            reached.await();
            // Sent while the first generation is blocked, so it must be refused; stop is then
            // queued before the blocked thread resumes.
            host.command("/worldmap chunkgen with_radius 0 0 1");
            host.command("/worldmap chunkgen stop");
            release.countDown();
            waitFor("Force-Gen Finished!");
        } finally {
            // Restores the static sink even on failure, because other tests share it.
            LocalPlayer.messageSink = sink;
        }
        assertTrue(said("A map operation is already running!") && said("Retro-Gen: Force-Gen Stopped."), host.chat.toString());
        // Region range 7..8 on both axes is four regions, but only one was generated before stop
        // took effect.
        assertEquals(1, host.chat.stream().filter(s -> s.startsWith("Generated region")).count(), host.chat.toString());
    }

    @Test
    void commandsNeedPermissionLevelTwo() throws Exception {
        // One command from each subcommand group; each must be rejected for Player2 with no side
        // effect.
        List<String> commands = List.of("/worldmap retrogen start", "/worldmap delete region minecraft:overworld 0 0",
                "/worldmap rebuild index_file", "/worldmap config server.playerSyncFps 3", "/worldmap chunkgen with_radius 40 40 0");
        for (String c : commands) host.commandAs("Player2", c);
        host.settle();
        // Each command produced exactly one message and all of them start with "Incorrect
        // argument", so none of these subcommands ran for this player.
        assertEquals(commands.size(), host.player("Player2").receivedMessages().size());
        assertTrue(host.player("Player2").receivedMessages().stream().allMatch(m -> m.getString().startsWith("Incorrect argument")));
        // The side effects are checked one by one: the region is kept, chunk 40,40 is not
        // generated and the config value is unchanged.
        assertTrue(Files.exists(rpg(0, 0)));
        assertFalse(MapStorage.exists(level, new ChunkPos(40, 40)));
        assertTrue(config().get("server.playerSyncFps").getAsInt() != 3);
    }
}
