/*
 * Seeds a nether map with one waypoint and two fortress entries, then drives the map's right-click
 * menu, the structure manager (key 3) and its Progress view. The three tests run in name order on
 * one host and read the MapScreen captured by a_, so later tests inherit a_'s changes. For
 * example, b_'s explored count for Ocean Ruin Cold comes from a_'s Mark Explored. The helpers turn
 * menu labels and search text into clicks and backspaces based on the drawn screen text.
 */
package com.obdenix.serverworldmap_k.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obdenix.serverworldmap_k.cache.ClientMapStorage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import stubhost.Host;

@TestMethodOrder(MethodOrderer.MethodName.class)
class StructureManagerScreenTest {
    @TempDir
    static Path dir;
    static Host host;

    /**
     * One saved structure entry, always minecraft:fortress at height 64. b_ expects Found: 2 and
     * Explored: 1 for Fortress from the two entries written in start.
     */
    static CompoundTag structure(int x, int z, boolean looted) {
        CompoundTag s = new CompoundTag();
        s.m_128359_("id", "minecraft:fortress");
        s.m_128379_("isLooted", looted);
        s.m_128365_("pos", NbtUtils.m_129224_(new BlockPos(x, 64, z)));
        return s;
    }

    @BeforeAll
    static void start() throws Exception {
        // The nether's saved map (a folder named ns~path): two fortresses, one explored, and a waypoint on the first.
        Path nether = dir.resolve("worldmap_client_cache/localhost/minecraft~the_nether");
        Files.createDirectories(nether);
        CompoundTag wp = new CompoundTag();
        wp.m_128359_("name", "Ruin");
        wp.m_128405_("x", 100);
        wp.m_128405_("z", 200);
        ListTag wps = new ListTag();
        wps.add(wp);
        ListTag found = new ListTag();
        found.add(structure(100, 200, true));
        found.add(structure(300, 50, false));
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("waypoints", wps);
        tag.m_128365_("structuresData", found);
        tag.m_128379_("showWaypoints", true);
        tag.m_128350_("zoom", 1.0F);
        NbtIo.m_128944_(tag, nether.resolve("server_world_map_config.dat").toFile());
        // The host starts after the config is written, so the nether map's structures and waypoint
        // are loaded with it.
        host = Host.start(dir.toString());
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    static void in(String... lines) {
        ScreenLines.in(host, lines);
    }

    /** Right-clicks the map at x, y and picks the context menu's item drawn with that text. */
    static void menu(int x, int y, String item) {
        in("click " + x + " " + y + " 1");
        List<String> lines = List.of(host.screenText().split("\n"));
        // The item's offset in lines below "+ Add Waypoint", the first menu line. A missing item
        // gives indexOf -1 and a negative offset, which the assertion rejects. The assertion also
        // only allows y below 360.
        int i = lines.indexOf(item) - lines.indexOf("+ Add Waypoint");
        assertTrue(i > 0 && y < 360, lines.toString());
        // Menu lines are 20 apart, starting 14 below the click. An item two lines down is clicked
        // at y + 54.
        in("click " + (x + 10) + " " + (y + 14 + 20 * i));
    }

    /**
     * Set by a_ and read by filter in every later test. Until a_ runs it is null.
     */
    static MapScreen map;

    static MapScreen.StructureFilter filter(String id) {
        // Matches the exact id and returns null when no filter has it, which is how the tests
        // assert a deletion.
        return map.structureFilters.stream().filter(f -> f.id.equals(id)).findFirst().orElse(null);
    }

    static void search(String text) {
        // Focuses the search box, then clears it with up to 16 backspaces (key code 259). Earlier
        // text longer than 16 characters would survive, but "ocean_ruin_cold" has 15.
        in("click 675 97");
        for (int i = 0; i < 16; i++) host.key(259);
        in("type " + text);
    }

    @Test
    void a_filtersFromTheMapAreShownSortedSearchedAndDeleted() {
        // The chunkgen command runs before the map opens, so the map holds rendered structures to
        // pick from.
        in("/worldmap chunkgen with_radius 0 0 4", "key M");
        map = (MapScreen) host.mc.f_91080_;
        // The first saved structure drawn with a rectangle. The later filter checks identify it as
        // an ocean_ruin_cold.
        MapScreen.RenderedStructure ruin = map.savedStructures.values().stream().filter(r -> r.hasRect).findFirst().orElseThrow();
        int x = ruin.x + ruin.w / 2, y = ruin.y + ruin.h / 2;
        // An operator opens the structure in the spawn editor from the same menu; ESC sends the config and returns.
        menu(x, y, "✎ Edit Structure");
        String editor = host.screenText();
        assertTrue(editor.contains("StructureSpawnEditorScreen") && editor.contains("minecraft:ocean_ruin_cold")
                && !editor.contains("minecraft:ocean_ruin_warm"), editor);
        in("key ESCAPE");
        // ESC must return to the same MapScreen instance, since the static map and the ruin's
        // coordinates refer to it.
        assertSame(map, host.mc.f_91080_);
        menu(x, y, "✓ Mark Explored");
        menu(x, y, "⊘ Hide Structure (Exact)");
        assertTrue(ruin.looted);
        // Hiding by Exact sets strict on the filter for the structure's full id.
        assertTrue(filter("minecraft:ocean_ruin_cold").strict);
        in("move " + x + " " + y);
        assertFalse(host.screenText().contains("Ocean Ruin Cold"), "hidden from the map");

        // The manager (key 3): show it again, then its family is hidden from the map too.
        in("key 3");
        search("ocean");
        // After the search, the click at 600 150 toggles visibility on the first row, the cold
        // ruin's filter.
        in("click 600 150", "key ESCAPE");
        assertTrue(filter("minecraft:ocean_ruin_cold").visible);
        menu(x, y, "⊘ Hide Structure (Family)");
        // The Family filter's id drops the "_cold" suffix.
        MapScreen.StructureFilter family = filter("minecraft:ocean_ruin");
        assertFalse(family.visible || family.strict);

        // Sorted by date, descending: the family filter (newer) comes first; Exact/Family toggles; the Family view.
        in("key 3", "@Sort: Name", "@Ascending");
        String s = host.screenText();
        // The newline keeps "ocean_ruin" from matching as the start of "ocean_ruin_cold".
        assertTrue(s.contains("Sort: Date Added") && s.indexOf("ocean_ruin\n") < s.indexOf("ocean_ruin_cold"), s);
        // The click at 560 150 toggles Exact/Family on the first row, which is the family filter.
        // That is why strict becomes true.
        in("click 560 150", "@View: All");
        assertTrue(family.strict);
        s = host.screenText();
        assertTrue(s.contains("View: Family") && s.contains("No filters applied or match search."), s);
        // Each click at 650 150 deletes the current first row, so two clicks remove both ocean
        // ruin filters.
        in("@View: Family", "click 650 150", "click 650 150");
        assertEquals(List.of(), map.structureFilters.stream().filter(f -> f.id.contains("ocean")).toList());

        // A default ban asks first; the drawn Confirm button (below the wrapped message) deletes it.
        in("@View: Exact");
        search("stronghold");
        in("click 650 150");
        assertTrue(host.screenText().contains("Delete base game filter for Stronghold?"));
        assertTrue(filter("stronghold") != null);
        // The confirmation's Confirm button is clicked at a fixed point below the message.
        in("click 415 319");
        assertEquals(null, filter("stronghold"));
        in("key ESCAPE");

        // A default ban hides its own structure too; Shift+H over a structure on the map hides its family.
        assertFalse(map.isStructureVisible("minecraft:fortress"));
        // The family filter was deleted earlier, so Shift+H must create a new one for the next
        // check to find.
        in("move " + x + " " + y, "key shift+H");
        assertFalse(filter("minecraft:ocean_ruin").visible || filter("minecraft:ocean_ruin").strict);
    }

    @Test
    void b_progressCountsEachDimensionAndLocatesOne() {
        in("key 3", "@Progress");
        search("ocean_ruin_cold");
        // One found, and explored because a_ marked it explored.
        assertTrue(host.screenText().contains("Ocean Ruin Cold\nFound: 1 | Explored: 1"), host.screenText());
        search("fortress");
        in("@View: All", "@View: Overworld");
        String s = host.screenText();
        assertTrue(s.contains("Fortress\nFound: 2 | Explored: 1") && s.contains("Discovered: 1/"), s);
        // Clicking the row switches to the nether map, where the matching structures were found.
        in("click 400 220");
        assertTrue(host.mc.f_91080_ instanceof MapScreen);
        assertEquals("minecraft:the_nether", ClientMapStorage.dummyDimension.m_135782_().toString());
        // Drawing a frame is what fills lastScreenX and lastScreenY. Without this call, the next
        // check would read stale values.
        host.screenText();
        MapScreen.Waypoint ruin = MapScreen.waypoints.get(0);
        // The waypoint sits on the first fortress, and it is drawn at the point the waypoint test
        // reads as the map centre.
        assertEquals(List.of("Ruin", 480, 270), List.of(ruin.name, ruin.lastScreenX, ruin.lastScreenY));
    }

    @Test
    void c_aSearchAfterScrollingDownShowsItsMatches() {
        in("key 3");
        search("minecraft");
        // Scrolls the results far down. The next search must still show its matches from the top.
        in("scroll 480 300 -40");
        search("fortress");
        assertTrue(host.screenText().contains("Fortress\nFound: 2"), host.screenText());
        in("key ESCAPE");
    }
}
