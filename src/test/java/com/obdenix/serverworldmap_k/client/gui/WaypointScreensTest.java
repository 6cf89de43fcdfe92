/*
 * Starts a host with waystones and one extra player, then drives the waypoint editor, the waypoint
 * manager (key 2), the group screens and the trusted players screen. The three tests run in name
 * order on one host and share MapScreen's static waypoint and group lists, so b_ starts with the
 * "Base" left by a_ and ends by clearing everything. Assertions read those lists, the packets sent
 * to the second player, the overworld NBT config and the client JSON config.
 */
package com.obdenix.serverworldmap_k.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obdenix.serverworldmap_k.client.ClientConfigManager;
import com.obdenix.serverworldmap_k.network.packets.S2CGlobalWaypointPacket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.nbt.NbtIo;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import stubhost.Host;

@TestMethodOrder(MethodOrderer.MethodName.class)
class WaypointScreensTest {
    @TempDir
    static Path dir;
    static Host host;

    @BeforeAll
    static void start() {
        // One extra player is started, so there is a Player2 to receive the shared waypoint in a_
        // and to be suggested as trusted in c_.
        host = Host.start(dir.toString(), "--waystones", "--players", "1");
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    static void in(String... lines) {
        ScreenLines.in(host, lines);
    }

    static String screen() {
        return host.screenText();
    }

    static MapScreen.Waypoint wp(String name) {
        // Returns the first waypoint with that exact name, or null when there is none.
        return MapScreen.waypoints.stream().filter(w -> w.name.equals(name)).findFirst().orElse(null);
    }

    static WaypointScreens.WaypointGroup group(String name) {
        return MapScreen.waypointGroups.stream().filter(g -> g.name.equals(name)).findFirst().orElse(null);
    }

    static String config() throws Exception {
        // The saved overworld config read back as text. The tests only check whether a name
        // appears in it.
        return NbtIo.m_128937_(dir.resolve("worldmap_client_cache/localhost/minecraft~overworld/server_world_map_config.dat").toFile()).toString();
    }

    @Test
    void a_waypointsAreAddedEditedSharedFoundAndDeleted() throws Exception {
        // N on the map: a new waypoint, renamed, recoloured green, shared globally.
        in("key M", "key N", "click 585 180", "key BACKSPACE", "key BACKSPACE", "key BACKSPACE", "key BACKSPACE", "key BACKSPACE",
                "key BACKSPACE", "key BACKSPACE", "key BACKSPACE", "key BACKSPACE", "key BACKSPACE", "type Base", "click 420 241", "click 375 360", "@✓ Save");
        assertTrue(host.mc.f_91080_ instanceof MapScreen);
        assertEquals(0xFF55FF55, wp("Base").color);
        // Sharing sends the waypoint out and the copy comes back to this client, yet the list must
        // hold it only once.
        assertEquals(1, MapScreen.waypoints.stream().filter(w -> w.name.equals("Base")).count(), "the relayed copy is not added again");
        assertTrue(host.player("Player2").receivedPackets().stream().anyMatch(p -> p instanceof S2CGlobalWaypointPacket));
        // The context menu's "+ Add Waypoint" (right-click), saved with Enter under its default name.
        in("click 700 300 1", "click 720 312", "key ENTER");
        assertEquals(List.of("Base", "Waypoint 2"), MapScreen.waypoints.stream().map(w -> w.name).toList());
        assertTrue(config().contains("Waypoint 2"));

        // The manager (key 2): sort, search, colour filter.
        in("key 2", "@Sort: Name", "@Ascending");
        String s = screen();
        // With Color sort reversed, the default-coloured waypoint is listed before the green one.
        assertTrue(s.contains("Sort: Color") && s.indexOf("Waypoint 2") < s.indexOf("Base"), s);
        in("click 480 125", "type way");
        assertFalse(screen().contains("Base"));
        // Three backspaces clear "way". The click at 372 185 then applies a colour filter that
        // leaves only Base.
        in("key BACKSPACE", "key BACKSPACE", "key BACKSPACE", "click 372 185");
        s = screen();
        assertTrue(s.contains("Base") && !s.contains("Waypoint 2"), s);
        // Go to: the map draws the waypoint at its centre.
        in("click 400 210");
        screen();
        // The frame drawn by screen() updates the drawn position, which lands at the map's centre.
        assertEquals(List.of(480, 270), List.of(wp("Base").lastScreenX, wp("Base").lastScreenY));

        // Edit (right-click in the manager), then delete with its confirmation.
        in("key 2", "click 400 240 1", "@✗ Delete", "click 430 288");
        assertEquals(List.of("Base"), MapScreen.waypoints.stream().map(w -> w.name).toList());
        assertFalse(config().contains("Waypoint 2"));
    }

    @Test
    void b_waystonesGroupsAndClearAll() throws Exception {
        in("key ESCAPE", "waystone Alpha 100 70 100", "waystone Beta -50 70 30", "key M");
        // Each "waystone" line adds a waystone, and both land in the automatic Waystones group.
        assertEquals(2, group("Waystones").waypointIds.size());
        assertEquals(70, wp("Alpha").y);

        // "+ Group", "+ Add Waypoint", add Alpha, "✕ Close": back in the new group's editor, Alpha kept.
        in("key 2", "@Groups", "click 590 405", "click 380 388", "click 400 216", "@✕ Close");
        assertTrue(host.mc.f_91080_ instanceof WaypointScreens.WaypointGroupEditScreen);
        assertTrue(screen().contains("Alpha (100, 100)"));
        in("click 615 166", "key BACKSPACE", "key BACKSPACE", "key BACKSPACE", "key BACKSPACE", "key BACKSPACE", "key BACKSPACE",
                "key BACKSPACE", "type Camp", "click 428 211", "@✓ Save");
        WaypointScreens.WaypointGroup camp = group("Camp");
        // Member ids are built from x and z only, so Alpha at (100, 70, 100) is stored as
        // "100_100".
        assertEquals(List.of("100_100"), camp.waypointIds);
        assertEquals(0xFF5555FF, camp.color);
        assertTrue(config().contains("Camp"));

        // Edit it: hide, remove its member; right-click in the manager shows it again.
        in("click 400 210", "click 550 270", "click 400 307", "@✓ Save");
        assertFalse(camp.visible);
        assertTrue(camp.waypointIds.isEmpty());
        // A right-click on the group row only toggles its visibility, without opening the editor.
        in("click 400 210 1");
        assertTrue(camp.visible);
        in("click 400 210", "@✗ Delete", "click 430 288");
        assertEquals(null, group("Camp"));

        in("@✗ Clear All", "click 430 288");
        // Clear All empties both lists, including the automatic Waystones group.
        assertTrue(MapScreen.waypoints.isEmpty() && MapScreen.waypointGroups.isEmpty());
        assertFalse(config().contains("Base"));

        // With more groups than the six rows shown, "+ Group" still makes a new group, not the seventh's editor.
        for (int i = 0; i < 7; i++) in("click 590 405", "key ENTER");
        in("click 590 405");
        assertTrue(screen().contains("New Group"), screen());
        in("key ESCAPE");
    }

    @Test
    void c_trustedPlayersAreAddedTypedOrSuggestedAndRemoved() throws Exception {
        // The click at 520 262 picks the suggested other player after the typed name has been
        // added.
        in("key ESCAPE", "key ESCAPE", "key M", "key N", "@⚙ Trusted Players", "click 540 210", "type Steve", "@+ Add", "click 520 262");
        // Names keep the order they were added in.
        assertEquals(List.of("Steve", "Player2"), List.copyOf(ClientConfigManager.trustedPlayers));
        // The click at 350 212 removes the first entry, the typed name.
        in("click 350 212");
        assertEquals(List.of("Player2"), List.copyOf(ClientConfigManager.trustedPlayers));
        String json = Files.readString(dir.resolve("config/serverworldmap_k_client.json"));
        // The removal must also reach the client config file on disk.
        assertTrue(json.contains("Player2") && !json.contains("Steve"), json);
    }
}
