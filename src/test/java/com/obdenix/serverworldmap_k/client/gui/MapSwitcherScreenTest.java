/*
 * Seeds three saved map configs under a temporary folder, starts a headless client host on it,
 * then drives the map switcher and the manual by typed key presses and clicks. The three seeds
 * cover the switcher's three tabs: a nether cache for localhost (Current World), an overworld
 * cache for another server (Server Caches) and an end map inside an old save (Other Saves). Both
 * tests share one host and run in method-name order, so b_ starts from whatever screen a_ left
 * open. Assertions read the open screen, the client's dimension, the preview path and the loaded
 * waypoints.
 */
package com.obdenix.serverworldmap_k.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obdenix.serverworldmap_k.cache.ClientMapStorage;
import com.obdenix.serverworldmap_k.cache.PreviewMapStorage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import stubhost.Host;

/**
 * Name ordering makes a_ run before b_. b_ therefore presses ESCAPE before M, to get back to the
 * map from the screen a_ ended on.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class MapSwitcherScreenTest {
    /**
     * JUnit fills this static field once, before start runs, so every seeded folder and the host's
     * own files share this root.
     */
    @TempDir
    static Path dir;
    /**
     * Shared by both tests: started once in start and stopped once in stop.
     */
    static Host host;

    /** A map folder with a saved map config centred on one waypoint. */
    static void map(String folder, String waypoint) throws Exception {
        Path d = dir.resolve(folder);
        // Also creates the server and save folders above the dimension folder, and does not fail
        // when they already exist.
        Files.createDirectories(d);
        CompoundTag wp = new CompoundTag();
        wp.m_128359_("name", waypoint);
        wp.m_128405_("x", 40);
        wp.m_128405_("z", 40);
        ListTag list = new ListTag();
        list.add(wp);
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("waypoints", list);
        tag.m_128379_("showWaypoints", true);
        tag.m_128350_("zoom", 1.0F);
        tag.m_128347_("centerX", 40);
        tag.m_128347_("centerZ", 40);
        // Written under the name the client loads from. The bracketed waypoint label asserted
        // after each switch only appears if this file is read.
        NbtIo.m_128944_(tag, d.resolve("server_world_map_config.dat").toFile());
    }

    @BeforeAll
    static void start() throws Exception {
        // Dimension folders are named namespace~path, while the id asserted after switching uses a
        // colon, as in minecraft:the_nether.
        map("worldmap_client_cache/localhost/minecraft~the_nether", "Portal");
        map("worldmap_client_cache/otherserver/minecraft~overworld", "Far");
        map("saves/oldworld/worldmap/minecraft~the_end", "Gate");
        // Started only after seeding, so all three folders are already on disk when the host
        // starts.
        host = Host.start(dir.toString());
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    static void in(String... lines) {
        ScreenLines.in(host, lines);
    }

    /** Clicks the switcher's list row that drew {@code name} (rows are 32 high from y 160, in drawing order). */
    static void row(String name, String... rows) {
        // Keeps only the screen lines that exactly equal one of the given labels, in drawing
        // order, so a label's index among them is its row number. The labels must include every
        // row drawn above the target, or the index and the click land too high.
        List<String> drawn = Arrays.stream(host.screenText().split("\n")).filter(List.of(rows)::contains).toList();
        assertTrue(drawn.contains(name), drawn.toString());
        // Clicks 15 below the row's top edge: the first row is clicked at y 175, and the third at
        // 175 + 32 * 2 = 239.
        in("click 400 " + (175 + 32 * drawn.indexOf(name)));
    }

    @Test
    void a_theSwitcherShowsDimensionsServerCachesAndSavesAndSwitchesMaps() {
        in("key M", "key 1");
        String s = host.screenText();
        // The active dimension's row is followed directly by its Active line, which the newline in
        // the check requires.
        assertTrue(s.contains("minecraft~overworld\nActive") && s.contains("minecraft~the_nether"), s);
        row("minecraft~the_nether", "minecraft~overworld", "minecraft~the_nether");
        assertTrue(host.mc.f_91080_ instanceof MapScreen);
        assertEquals("minecraft:the_nether", ClientMapStorage.dummyDimension.m_135782_().toString());
        assertTrue(host.screenText().contains("[Portal]"));

        // The fixed click at y 175 hits the first list row, the server entry. Its dimension rows
        // then appear under it, which the next row call relies on.
        in("key 1", "@Server Caches", "click 400 175");
        row("minecraft~overworld", "🌐 otherserver", "minecraft~overworld");
        assertEquals(dir.resolve("worldmap_client_cache/otherserver/minecraft~overworld"), PreviewMapStorage.currentPreviewPath);
        // Switching to a preview replaces the waypoint list with that map's list, so only the
        // seeded waypoint remains.
        assertEquals(List.of("Far"), MapScreen.waypoints.stream().map(w -> w.name).toList());
        assertTrue(host.screenText().contains("[Far]"));

        in("key 1", "@Other Saves");
        // The save row must be clicked first. Its dimension row is then drawn between the two save
        // rows, which is why the second call lists it in the middle.
        row("🌍 oldworld", "🌍 oldworld", "🌍 world");
        row("minecraft~the_end", "🌍 oldworld", "minecraft~the_end", "🌍 world");
        assertEquals(dir.resolve("saves/oldworld/worldmap/minecraft~the_end"), PreviewMapStorage.currentPreviewPath);
        assertTrue(host.screenText().contains("[Gate]"));

        // Back to the current world's overworld.
        in("key 1", "@Current World");
        row("minecraft~overworld", "minecraft~overworld", "minecraft~the_nether");
        // Going back to the current world clears the preview path, and the dimension returns to
        // the overworld.
        assertEquals(null, PreviewMapStorage.currentPreviewPath);
        assertEquals("minecraft:overworld", ClientMapStorage.dummyDimension.m_135782_().toString());
    }

    @Test
    void b_theManualShowsEachChapter() {
        // The manual is opened through a fixed position near the left edge, not through a label
        // lookup.
        in("key ESCAPE", "key M", "click 15 160");
        assertTrue(host.screenText().contains("Welcome to the RPG Map Manual!"));
        in("@Keyboard Shortcuts", "scroll 600 300 -1");
        String s = host.screenText();
        assertTrue(s.contains("Navigation & UI:") && s.contains("• [1] : Map Switcher") && s.contains("• Backspace : Clear your Map Ping"), s);
        in("@Structure Tracking");
        assertTrue(host.screenText().contains("Exploring Structures"));
        // Closing the manual returns to the map screen, not to the game.
        in("@Close Manual");
        assertTrue(host.mc.f_91080_ instanceof MapScreen);
    }
}
