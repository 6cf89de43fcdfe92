/*
 * Tests the client map cache through a stub host. This covers the folders kept per server address
 * and per dimension under worldmap_client_cache, the serialized index.dat of packed chunk
 * positions, the waypoint config files, and singleplayer reading the server's own files. Tests run
 * in method-name order (a to e) and share one host and directory, so later tests rely on files
 * that earlier ones leave behind. Several tests replace the host with a restarted one on another
 * address or seed. The helpers read the index and waypoint files straight from disk and compare
 * the client's chunk colours with what the server stored.
 */
package com.obdenix.serverworldmap_k.cache;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obdenix.serverworldmap_k.client.gui.MapScreen;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import stubhost.Host;

/**
 * Name order matters: b expects a cached overworld region file to be present already, and d starts
 * a host after c stopped its own.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class ClientMapStorageTest {
    @TempDir
    static Path dir;
    static Host host;

    @BeforeAll
    static void start() {
        host = Host.start(dir.toString());
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /**
     * Client cache folder for a dimension of the server at address localhost; tests using
     * "--address" get a sibling folder, and ":" in the dimension name is written as "~".
     */
    private static Path cache(String dim) {
        return dir.resolve("worldmap_client_cache/localhost/minecraft~" + dim);
    }

    @SuppressWarnings("unchecked")
    private static Set<Long> index(Path dimDir) throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(dimDir.resolve("index.dat")))) {
            return (Set<Long>) in.readObject();
        }
    }

    private static ListTag waypointsIn(String dim) throws Exception {
        Path file = cache(dim).resolve("server_world_map_config.dat");
        // Reads the list of compound tags (NBT type 10) under "waypoints", or an empty list when
        // the dimension has no config file yet.
        return Files.exists(file) ? NbtIo.m_128937_(file.toFile()).m_128437_("waypoints", 10) : new ListTag();
    }

    /**
     * The colours the server stored for chunk c,c in the given dimension, used as the expected
     * client data.
     */
    private static byte[] serverColors(net.minecraft.resources.ResourceKey<Level> dim, int c) {
        return MapStorage.load(host.server.m_129880_(dim), new ChunkPos(c, c)).colors;
    }

    @Test
    void aDeathWaypointAndADimensionChange() throws Exception {
        // The host's die command; the chat line then confirms that a death waypoint was saved.
        host.line("die");
        assertTrue(host.chat.contains("☠ Death Waypoint saved!"), host.chat.toString());
        CompoundTag config = NbtIo.m_128937_(cache("overworld").resolve("server_world_map_config.dat").toFile());
        CompoundTag death = config.m_128437_("waypoints", 10).m_128728_(0);
        // The name contains a time that changes from run to run, so it is matched by its shape
        // only.
        assertTrue(death.m_128461_("name").matches("Death \\d\\d/\\d\\d \\d\\d:\\d\\d"), death.m_128461_("name"));
        CompoundTag group = config.m_128437_("waypointGroups", 10).m_128728_(0);
        assertEquals("Deaths", group.m_128461_("name"));
        // The Deaths group refers to the waypoint by an id built as x_z from its coordinates.
        assertEquals(death.m_128451_("x") + "_" + death.m_128451_("z"), group.m_128437_("waypointIds", 8).m_128778_(0));
        assertEquals(1, MapScreen.waypoints.size());
        host.player("Dev").m_21153_(20.0F);
        // The map, never opened here before, opens as a new one does, with the death waypoint shown.
        host.line("key M");
        String map = host.screenText();
        assertTrue(map.contains("1.0x") && map.contains("Following Player") && map.contains(death.m_128461_("name")), map);
        host.line("key ESCAPE");

        // First visit to the nether: none of the overworld's waypoints are shown there or saved into its file.
        host.line("walk 0 70 0 minecraft:the_nether");
        assertEquals(Level.f_46429_, ClientMapStorage.currentDimension);
        assertTrue(MapScreen.waypoints.isEmpty());
        host.line("walk 200 70 200 minecraft:the_nether");
        host.line("key M");
        host.line("key ESCAPE");
        assertEquals(0, waypointsIn("the_nether").size());
        assertTrue(Files.exists(cache("the_nether").resolve("r.0.0.rpg")));
        // Chunk 12,12 lies near x and z 200 in the nether (200 / 16 = 12.5); the client cache
        // holds the same colours as the server.
        assertArrayEquals(serverColors(Level.f_46429_, 12), ClientMapStorage.getChunkData(12, 12, (byte) 0).colors);

        // Back home: the overworld's index and waypoints are loaded again, the nether's index is saved.
        host.line("walk 8 70 8 minecraft:overworld");
        // The nether index was written out when the player left it, and it includes chunk 12,12.
        assertTrue(index(cache("the_nether")).contains(ChunkPos.m_45589_(12, 12)));
        assertArrayEquals(serverColors(Level.f_46428_, 0), ClientMapStorage.getChunkData(0, 0, (byte) 0).colors);
        assertEquals(1, MapScreen.waypoints.size());
    }

    @Test
    void bMultiplayerCacheIsReadBackAfterARestartAndSingleplayerReadsTheServersFiles() throws Exception {
        assertTrue(Files.exists(cache("overworld").resolve("r.0.0.rpg")));
        host.stop();
        // Stopping the host saves the overworld index; chunk 2,-2 is one the client had received.
        assertTrue(index(cache("overworld")).contains(ChunkPos.m_45589_(2, -2)));
        byte[] expected = serverColors(Level.f_46428_, 0);

        // A fresh host reads the colours back from the cache written before the restart.
        host = Host.start(dir.toString());
        assertArrayEquals(expected, ClientMapStorage.getChunkData(0, 0, (byte) 0).colors);

        host.stop();
        // Clears the client cache, so singleplayer can be seen to use the server's save files
        // instead.
        deleteTree(dir.resolve("worldmap_client_cache"));
        host = Host.start(dir.toString(), "--singleplayer");
        assertEquals(dir.resolve("saves/world/worldmap/minecraft~overworld").toAbsolutePath(),
                ClientMapStorage.getDimensionDir(Level.f_46428_, (byte) 0).toAbsolutePath());
        MapChunkData data = ClientMapStorage.getChunkData(0, 0, (byte) 0);
        assertNotNull(data);
        assertArrayEquals(expected, data.colors);
        // No client cache file appears, so singleplayer reads only from the save folder.
        assertFalse(Files.exists(cache("overworld").resolve("r.0.0.rpg")));
    }

    @Test
    void cAfterALogoutTheNextServersMapFillsOnF5() throws Exception {
        // Connects to alpha and then to beta; on each, the map is opened and F5 pressed before
        // leaving.
        for (String address : new String[] {"alpha", "beta"}) {
            host.stop();
            host = Host.start(dir.toString(), "--address", address);
            host.line("key M");
            host.line("key 294"); // F5
            host.line("key ESCAPE");
        }
        host.stop();
        Path beta = dir.resolve("worldmap_client_cache/beta/minecraft~overworld");
        // The second server's cache was filled on F5, even though another server had been joined
        // just before.
        assertTrue(index(beta).contains(ChunkPos.m_45589_(2, 2)));
        try (MapRegionFile rf = new MapRegionFile(beta.resolve("r.0.0.rpg"))) {
            assertTrue(rf.hasChunk(2, 2));
        }
    }

    @Test
    void dRegionDeleteTakesTheShownLayerAndDimension() throws Exception {
        host = Host.start(dir.toString());
        host.line("key M");
        host.line("key 294"); // F5: the surface map is synced
        host.line("key V"); // cave mode
        Thread.sleep(70); // the map's logic, every 62 ms, starts the cave mapper
        host.line("tick 20");
        Path cave = cache("overworld").resolve("cave/r.-1.-1.rpg");
        assertTrue(Files.exists(cave));
        host.line("key shift+261"); // Shift+Delete at the cursor: start and end region
        host.line("key shift+261");
        assertTrue(host.screenText().contains("Delete region r.-1.-1 locally?"));
        host.line("click 415 300"); // Confirm
        // Only the cave layer's file is removed; the surface file for the same region and its
        // chunk data stay.
        assertFalse(Files.exists(cave));
        assertTrue(Files.exists(cache("overworld").resolve("r.-1.-1.rpg")));
        assertNotNull(ClientMapStorage.getChunkData(-1, -1, (byte) 0));
        host.line("key ESCAPE");

        // Previewing the nether from the overworld: the shown dimension's region is deleted.
        host.line("walk 0 70 0 minecraft:the_nether"); // the nether's map is cached
        host.line("walk 8 70 8 minecraft:overworld");
        host.line("key M");
        host.line("key V");
        host.line("key V"); // surface mode
        host.line("key 1");
        host.line("click 400 175"); // the switcher's first row: minecraft~the_nether
        host.line("key shift+261");
        host.line("key shift+261");
        assertTrue(host.screenText().contains("Delete region r.-1.-1 locally?"));
        host.line("click 415 300");
        assertFalse(Files.exists(cache("the_nether").resolve("r.-1.-1.rpg")));
        // The nether's index also drops chunk -1,-1, which lies in region -1,-1.
        assertFalse(index(cache("the_nether")).contains(ChunkPos.m_45589_(-1, -1)));
        // The overworld region with the same coordinates is untouched.
        assertTrue(Files.exists(cache("overworld").resolve("r.-1.-1.rpg")));
    }

    @Test
    void eAfterAServerResetTheCacheHoldsTheResentChunksExactly() throws Exception {
        host.stop();
        // A world with seed 7 on server beta; walking to 2000,2000 fills beta's cache around chunk
        // 125,125, which is region 3,3.
        host = Host.start(dir.toString(), "--address", "beta", "--seed", "7");
        host.line("walk 2000 70 2000");
        host.stop();
        deleteTree(dir.resolve("saves")); // the server's world is reset: the client gets the new map of the same chunks
        // The saves were deleted, so this start builds a new world, and the client receives the
        // map of the same chunks again.
        host = Host.start(dir.toString(), "--address", "beta");
        host.line("walk 2000 70 2000");
        host.line("tick 20"); // the new map of these chunks reaches the client
        host.stop();
        Path server = dir.resolve("saves/world/worldmap/minecraft~overworld/r.3.3.rpg");
        int compared = 0;
        try (MapRegionFile client = new MapRegionFile(dir.resolve("worldmap_client_cache/beta/minecraft~overworld/r.3.3.rpg"));
             MapRegionFile written = new MapRegionFile(server)) {
            // Walks all 1024 slots of region 3,3 as x = i % 32 and z = i / 32; slots the server
            // did not write are skipped, and every written one must match the client's bytes
            // exactly.
            for (int i = 0; i < 1024; i++) {
                if (!written.hasChunk(i % 32, i / 32)) continue;
                assertArrayEquals(written.readChunk(i % 32, i / 32), client.readChunk(i % 32, i / 32), "chunk " + i);
                compared++;
            }
        }
        // Makes sure at least one chunk was compared, so the loop above cannot pass with nothing
        // checked.
        assertTrue(compared > 0);
    }

    /**
     * Reverse path order puts every file before its folder, so each folder is already empty when
     * it is deleted.
     */
    private static void deleteTree(Path root) throws Exception {
        try (var walk = Files.walk(root)) {
            walk.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }
}
