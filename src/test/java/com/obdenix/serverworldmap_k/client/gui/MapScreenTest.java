/*
 * Drives the map screen through the stub host. It covers region textures for each render type, the
 * map modes, the context menu and pings, region deletion followed by sync and index rebuild, zoom,
 * pan, follow and the saved toggles, waystones, and dropping region builds of a render type that
 * is no longer shown. Tests run in name order on one shared host with the player at PX, PZ, and
 * @AfterEach closes screens so each test starts with none open. Private MapScreen fields, the
 * region cache, its textures and MAP_EXECUTOR are read by reflection. Steps that depend on timing
 * sleep past the screen's 62 ms logic interval before ticking.
 */
package com.obdenix.serverworldmap_k.client.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.NativeImage;
import com.obdenix.serverworldmap_k.cache.ClientMapStorage;
import com.obdenix.serverworldmap_k.cache.MapChunkData;
import com.obdenix.serverworldmap_k.cache.MapRegionFile;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.material.MapColor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import stubhost.Host;

/**
 * The letter prefixes fix the run order, and later tests work on the cache state that earlier ones
 * leave.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class MapScreenTest {
    @TempDir
    static Path dir;
    static Host host;
    /** A coast (water, beach, rising land) in region 0,0; the player stands on chunk 22, 0. */
    static final int PX = 360, PZ = 8;

    @BeforeAll
    static void start() {
        host = Host.start(dir.toString(), "--players", "1");
        // x 360 is in chunk 22 (360 / 16 = 22.5) and z 8 in chunk 0, both in region 0,0; every
        // test starts from this position.
        host.line("walk " + PX + " 90 " + PZ);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @AfterEach
    void close() {
        // Stops as soon as no screen is open; up to three presses close screens opened from the
        // map.
        for (int i = 0; i < 3 && host.mc.f_91080_ != null; i++) host.line("key ESCAPE");
    }

    static MapScreen open() {
        host.line("key M");
        return (MapScreen) host.mc.f_91080_;
    }

    /**
     * Reads a declared MapScreen field by name, private ones included; pass null as o for a static
     * field.
     */
    static Object get(Object o, String name) throws Exception {
        Field f = MapScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        // Polls up to 400 times, ticking and sleeping 10 ms each time, so about four seconds plus
        // tick time before the final assert fails.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            host.tick();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Moves the cursor and lets the map's logic tick (every 62 ms) take in the new position. */
    static void hover(int x, int y) throws Exception {
        host.line("move " + x + " " + y);
        Thread.sleep(70);
        host.tick();
    }

    static NativeImage texture(MapScreen s) throws Exception {
        // Looks up region 0,0 under the same packed long that ChunkPos gives for 0,0; null means
        // the region has no entry yet.
        Map<?, ?> cache = (Map<?, ?>) get(s, "regionCache");
        Object rt = cache.get(ChunkPos.m_45589_(0, 0));
        if (rt == null) return null;
        Field f = rt.getClass().getDeclaredField("texture");
        f.setAccessible(true);
        DynamicTexture t = (DynamicTexture) f.get(rt);
        // The texture's pixel image, or null while the entry has no texture yet.
        return t == null ? null : t.m_117991_();
    }

    /** The region 0,0 as built for the current render type (waits past one incremental rebuild). */
    static int[] regionPixels(MapScreen s) throws Exception {
        // Waits for any texture first, then ticks 70 more times at 10 ms each, so a pending
        // incremental rebuild for the current type has finished.
        waitFor(() -> { try { return texture(s) != null; } catch (Exception e) { return false; } });
        for (int i = 0; i < 70; i++) { host.tick(); Thread.sleep(10); }
        NativeImage img = texture(s);
        int[] px = new int[512 * 512];
        // Copies the 512x512 pixels into x + z * 512, one pixel per block of the region's 32x32
        // chunks.
        for (int z = 0; z < 512; z++) for (int x = 0; x < 512; x++) px[x + z * 512] = img.m_84985_(x, z);
        return px;
    }

    /**
     * Turns 0xRRGGBB into opaque ABGR, the byte order of the image's pixels; for example, 0x123456
     * becomes 0xFF563412.
     */
    static int abgr(int rgb) {
        return 0xFF000000 | (rgb & 0xFF) << 16 | (rgb & 0xFF00) | (rgb >> 16 & 0xFF);
    }

    @Test
    void aRegionTexturesFollowChunkColoursBiomeTintAndHeights() throws Exception {
        MapScreen s = open();
        int[][] byType = new int[4][];
        // Captures one picture for each render type, pressing R after each to move to the next;
        // the checks below treat index 3 as None.
        for (int type = 0; type < 4; type++) {
            byType[type] = regionPixels(s);
            host.line("key R");
        }
        // Render type None: exactly the map colour of each mapped block of the player's chunks.
        int checked = 0;
        // Chunks 20..24 by 0..2 are 15 chunks around the player's chunk 22,0.
        for (int cx = 20; cx <= 24; cx++) {
            for (int cz = 0; cz <= 2; cz++) {
                MapChunkData data = ClientMapStorage.getChunkData(cx, cz, (byte) 0);
                for (int i = 0; i < 256; i++) {
                    // Colour index 0 marks an unmapped block, which is skipped.
                    if (data.colors[i] == 0) continue;
                    int x = cx * 16 + (i & 15), z = cz * 16 + (i >> 4);
                    // Each block's pixel is the palette colour for its index, converted to the
                    // image's byte order.
                    assertEquals(abgr(MapColor.f_283862_[data.colors[i]].f_283871_), byType[3][x + z * 512]);
                    checked++;
                }
            }
        }
        // All 15 * 256 blocks must have a nonzero colour, so these chunks have no gaps.
        assertEquals(15 * 256, checked);
        // Biome tint and depth shading each change the picture, Full has both.
        assertFalse(java.util.Arrays.equals(byType[1], byType[3]));
        assertFalse(java.util.Arrays.equals(byType[2], byType[3]));
        // Type 0 differs from both 1 and 2, so it is not the same picture as either one.
        assertFalse(java.util.Arrays.equals(byType[0], byType[1]));
        assertFalse(java.util.Arrays.equals(byType[0], byType[2]));
    }

    @Test
    void fWithoutTheWaystonesModNoWaystoneIsShown() {
        // Adds a waystone named Foo through the host; the map must count none and not show the
        // name.
        host.line("waystone Foo 40 70 40");
        open();
        String s = host.screenText();
        assertTrue(s.contains("0 Waystones") && !s.contains("Foo"), s);
    }

    @Test
    void eZoomPanFollowCyclePlayersAndTogglesAreSavedAndRestored() throws Exception {
        MapScreen s = open();
        assertEquals(1.0f, (float) get(s, "zoom"));
        // One scroll notch at the screen centre takes the zoom from 1.0 to 0.75.
        host.line("scroll 480 270 1");
        assertEquals(0.75f, (float) get(s, "zoom"));
        // MINUS followed by Zoom In, and later EQUAL followed by Zoom Out, each return the zoom to
        // 0.75.
        host.line("key MINUS");
        host.line("click 935 200"); // Zoom In
        assertEquals(0.75f, (float) get(s, "zoom"), 0.001f);
        host.line("key EQUAL");
        host.line("click 935 225"); // Zoom Out
        assertEquals(0.75f, (float) get(s, "zoom"), 0.001f);

        // Drag to pan: the camera stops following and moves by the dragged distance times the zoom.
        host.line("click 480 270");
        // The drag goes from 480,270 to 580,230, so dx = 100 and dz = -40: centerX falls by 100 *
        // zoom and centerZ rises by 40 * zoom, which is 75 and 30 at zoom 0.75.
        double x0 = (double) get(s, "centerX"), z0 = (double) get(s, "centerZ"), zoom = (float) get(s, "zoom");
        host.line("drag 580 230");
        host.line("release 580 230");
        assertEquals(x0 - 100 * zoom, (double) get(s, "centerX"), 0.01);
        assertEquals(z0 + 40 * zoom, (double) get(s, "centerZ"), 0.01);
        assertTrue(host.screenText().contains("Free Camera"));
        host.line("click 935 250"); // Recenter
        // Recenter puts the camera back on the player at x 360 and resumes following.
        assertEquals(PX, (double) get(s, "centerX"), 0.01);
        assertTrue(host.screenText().contains("Following Player"));
        // Cycling moves from Dev to Player2, and P jumps there; the camera lands at x 12.5 with
        // following off.
        host.line("click 935 300"); // Cycle Players: Dev, Player2
        host.line("key P");
        assertEquals(12.5, (double) get(s, "centerX"), 0.01);
        assertFalse((boolean) get(s, "followPlayer"));

        // G, then the Grid button, then G again leaves the grid on; W and S then leave waypoints
        // and structures off, as the checks after closing and reopening show.
        host.line("key G");
        host.line("click 15 335"); // Grid button: off again
        host.line("key G");
        host.line("key W");
        host.line("key S");
        host.line("key L");
        host.line("key ESCAPE");
        assertNull(host.mc.f_91080_);
        // The toggles are saved on close into the dimension's config file in the client cache.
        CompoundTag saved = NbtIo.m_128937_(dir.resolve("worldmap_client_cache/localhost/minecraft~overworld/server_world_map_config.dat").toFile());
        assertTrue(saved.m_128471_("showGrid"));
        assertFalse(saved.m_128471_("showWaypoints"));
        assertFalse(saved.m_128471_("followPlayer"));

        // Reopening restores the toggles, the zoom and the free camera position.
        s = open();
        assertTrue((boolean) get(s, "showGrid"));
        assertFalse((boolean) get(s, "showWaypoints"));
        assertFalse((boolean) get(s, "showStructures"));
        assertTrue((boolean) get(s, "showStructureLabels"));
        assertEquals(zoom, (float) get(s, "zoom"), 0.001f);
        assertEquals(12.5, (double) get(s, "centerX"), 0.01);
    }

    @Test
    void bCaveAndPlayerLayerModesAreMappedFromTheLoadedChunks() throws Exception {
        MapScreen s = open();
        host.line("key V");
        assertEquals(1, MapScreen.mapMode);
        // The cave layer (1) of chunk 22,0 is filled while the test waits, so it is polled until
        // present.
        waitFor(() -> ClientMapStorage.getChunkData(22, 0, (byte) 1) != null);
        MapChunkData surface = ClientMapStorage.getChunkData(22, 0, (byte) 0), cave = ClientMapStorage.getChunkData(22, 0, (byte) 1);
        for (int i = 0; i < 256; i++) {
            // Every cave block lies lower than the surface height of the same column.
            if (cave.colors[i] != 0) assertTrue(cave.heightmap[i] < surface.heightmap[i]);
        }
        assertTrue(Files.exists(dir.resolve("worldmap_client_cache/localhost/minecraft~overworld/cave/r.0.0.rpg")));

        host.line("click 15 310"); // Map mode button: player layer
        assertEquals(2, MapScreen.mapMode);
        waitFor(() -> ClientMapStorage.getChunkData(22, 0, (byte) 2) != null);
        // Player-layer heights, read as unsigned bytes, must stay below the player's y plus 4.
        int top = host.mc.f_91074_.m_146904_() + 4;
        MapChunkData layer = ClientMapStorage.getChunkData(22, 0, (byte) 2);
        for (int i = 0; i < 256; i++) {
            if (layer.colors[i] != 0) assertTrue((layer.heightmap[i] & 0xFF) < top);
        }
        host.line("key V");
        assertEquals(0, MapScreen.mapMode);
    }

    @Test
    void cRightClickMenuAndLeftClickPing() throws Exception {
        MapScreen s = open();
        hover(480, 270);
        // Button 1, the right button, opens the context menu at the cursor.
        host.line("click 480 270 1");
        String menu = host.screenText();
        assertTrue(menu.contains("+ Add Waypoint") && menu.contains("Go to Player") && menu.contains("Delete Region (Start)"), menu);
        // The world block under the cursor, read after hover has let the logic update it.
        int x = (int) get(s, "cursorWorldX"), z = (int) get(s, "cursorWorldZ");
        host.line("click 490 340"); // Copy Coords
        // The copied text is x, a whole-number y and z, separated by spaces.
        assertTrue(host.mc.f_91068_.m_90876_().matches(x + " \\d+ " + z), host.mc.f_91068_.m_90876_());
        // Clears the clipboard, so the Ctrl+C check cannot pass on the earlier copy.
        host.mc.f_91068_.m_90911_("");
        hover(480, 270);
        host.line("key ctrl+C");
        assertTrue(host.mc.f_91068_.m_90876_().matches(x + " \\d+ " + z), host.mc.f_91068_.m_90876_());

        hover(480, 270);
        // A left press and release with no movement sends a ping, which lands on the cursor block.
        host.line("click 480 270");
        host.line("release 480 270");
        MapScreen.TempMarker ping = MapScreen.playerPings.get(host.mc.f_91074_.m_20148_());
        assertNotNull(ping);
        assertEquals(x, (int) ping.x);
        assertEquals(z, (int) ping.z);

        hover(480, 270);
        host.line("click 480 270 1");
        // With a ping in place, the menu offers Clear Marker.
        assertTrue(host.screenText().contains("Clear Marker"));
        host.line("click 490 285"); // + Add Waypoint
        assertTrue(host.mc.f_91080_ instanceof WaypointScreens.WaypointEditScreen);
    }

    @Test
    void dRegionDeleteAsksFirstThenSyncAndRebuildBringTheChunksBack() throws Exception {
        Path region = dir.resolve("worldmap_client_cache/localhost/minecraft~overworld/r.0.0.rpg");
        // Keeps the region's bytes to write back later, as a file the index no longer lists.
        byte[] kept = Files.readAllBytes(region);
        open();
        hover(480, 270);
        // Key 261 pressed twice at the cursor marks the start and the end region, which opens the
        // confirm dialog.
        host.mc.keyPressHost(261, 0, 1);
        host.mc.keyPressHost(261, 0, 1);
        String dialog = host.screenText();
        assertTrue(dialog.contains("Delete region r.0.0 locally?"), dialog);
        host.line("click 545 306"); // Cancel
        assertTrue(Files.exists(region));

        host.mc.keyPressHost(261, 0, 1);
        host.mc.keyPressHost(261, 0, 1);
        host.line("click 415 300"); // Confirm
        assertTrue(host.chat.contains("Deleted 1 client region(s)."), host.chat.toString());
        // Confirming removes both the file and the chunk data the client holds for it.
        assertFalse(Files.exists(region));
        assertNull(ClientMapStorage.getChunkData(22, 0, (byte) 0));

        host.chat.clear();
        host.line("click 15 360"); // Sync Data: the server sends the missing chunks again
        waitFor(() -> host.chat.contains("Map Sync Complete!"));
        // Settles so the received chunks are written to disk before the file is checked.
        host.settle();
        assertNotNull(ClientMapStorage.getChunkData(22, 0, (byte) 0));
        assertTrue(Files.exists(region));

        // A region file the index does not know: "Rebuild Index" reads it from disk.
        hover(480, 270);
        host.mc.keyPressHost(261, 0, 1);
        host.mc.keyPressHost(261, 0, 1);
        host.line("click 415 300");
        host.line("key ESCAPE");
        // Writes the old bytes back after a second delete, so the file exists while the index
        // still lacks its chunks, as the null read below shows.
        Files.write(region, kept);
        open();
        assertNull(ClientMapStorage.getChunkData(22, 0, (byte) 0));
        Files.copy(region.resolveSibling("cave/r.0.0.rpg"), region.resolveSibling("cave/r.5.5.rpg")); // cave data the surface lacks
        host.line("key V");
        host.line("click 15 385"); // Rebuild Index, in cave mode: the surface index is rebuilt from the surface folder
        // After the rebuild, chunk 22,0 is read again from the restored file and carries the
        // server's colours.
        assertArrayEquals(ClientMapStorage.getChunkData(22, 0, (byte) 0).colors,
                com.obdenix.serverworldmap_k.cache.MapStorage.load(host.server.m_129783_(), new ChunkPos(22, 0)).colors);
        host.line("key V");
        host.line("key V");
        host.line("key ESCAPE");

        // The rebuilt index is saved (here on a dimension change) and holds the surface folder's own chunks only.
        host.line("walk 0 70 0 minecraft:the_nether");
        host.line("walk " + PX + " 90 " + PZ + " minecraft:overworld");
        // Collects every chunk present in the surface folder's region files; slot i of region
        // rx,rz is chunk (rx << 5) + i % 32, (rz << 5) + i / 32, so slot 33 of region 1,0 is chunk
        // 33,1.
        Set<Long> onDisk = new HashSet<>();
        try (Stream<Path> files = Files.list(region.getParent())) {
            for (Path f : files.filter(f -> f.toString().endsWith(".rpg")).toList()) {
                String[] n = f.getFileName().toString().split("\\.");
                int rx = Integer.parseInt(n[1]), rz = Integer.parseInt(n[2]);
                try (MapRegionFile rf = new MapRegionFile(f)) {
                    for (int i = 0; i < 1024; i++) if (rf.hasChunk(i % 32, i / 32)) onDisk.add(ChunkPos.m_45589_((rx << 5) + i % 32, (rz << 5) + i / 32));
                }
            }
        }
        try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(region.resolveSibling("index.dat")))) {
            // The saved set matches the files exactly, so the cave-only chunks copied to r.5.5 are
            // not in it.
            assertEquals(onDisk, in.readObject());
        }
    }

    /** Holds all four region builders until the returned latch is released; returns once they all wait. */
    static CountDownLatch holdBuilders() throws Exception {
        // started counts down as each of the four tasks begins, and hold is the latch they wait
        // on.
        CountDownLatch started = new CountDownLatch(4), hold = new CountDownLatch(1);
        ExecutorService builders = (ExecutorService) get(null, "MAP_EXECUTOR");
        for (int i = 0; i < 4; i++) builders.submit(() -> { started.countDown(); hold.await(); return null; });
        // Waits up to ten seconds for all four tasks to be running, at which point every builder
        // is occupied.
        assertTrue(started.await(10, TimeUnit.SECONDS));
        return hold;
    }

    @Test
    void gRegionBuildsOfTheOldRenderTypeAreDroppedAfterTheSwitch() throws Exception {
        CountDownLatch held = holdBuilders();
        MapScreen s = open(); // the region builds of this render type wait for the builders
        // Sent straight through keyPressHost with no frame in between, so the builds queued for
        // the old type are still waiting.
        host.mc.keyPressHost(82, 0, 0); // R: the next render type, before another frame
        held.countDown();
        // Holding the builders again only succeeds once the old builds have left the pool.
        held = holdBuilders(); // the old builds have all finished
        // Four logic intervals pass while nothing new can be built, so any texture present now
        // came from an old-type build.
        for (int i = 0; i < 4; i++) { Thread.sleep(70); host.tick(); }
        NativeImage shown = texture(s);
        held.countDown();
        assertNull(shown, "a region texture of the old render type was shown");
        // Once the builders are released, the current type's region is built and shown.
        assertNotNull(regionPixels(s));
    }
}
