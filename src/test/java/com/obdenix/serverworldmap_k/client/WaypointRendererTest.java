/*
 * Checks which world-space labels are drawn for waypoints, map pings and highlighted players,
 * using the labels the stub Font collects during one frame. The test places and turns the player,
 * then adds waypoints in front, behind, out of range and in a hidden group, and has Player2 send a
 * ping. It then turns label parts off with client config commands and turns the player round.
 */
package com.obdenix.serverworldmap_k.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obdenix.serverworldmap_k.client.gui.MapScreen;
import com.obdenix.serverworldmap_k.network.Networking;
import com.obdenix.serverworldmap_k.network.packets.C2SPingPacket;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubhost.Host;

class WaypointRendererTest {
    @TempDir
    static Path dir;
    static Host host;

    @BeforeAll
    static void start() {
        host = Host.start(dir.toString(), "--players", "1");
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /** The world labels of the next frame. */
    static List<String> frame() {
        // Ticks once so a fresh frame is drawn, then copies the collected labels so later ticks
        // cannot change the returned list.
        host.tick();
        return List.copyOf(Font.WORLD_TEXT);
    }

    /**
     * Builds the expected info label: the coordinates truncated to ints and the straight-line
     * distance from the player's eye truncated to whole metres, for example "[10, 75, 30] 50m" for
     * a point 50.x blocks away.
     */
    static String info(double x, double y, double z) {
        var p = host.mc.f_91074_;
        Vec3 eye = new Vec3(p.m_20185_(), p.m_20186_() + p.m_20192_(), p.m_20189_());
        double d = Math.sqrt((x - eye.f_82479_) * (x - eye.f_82479_) + (y - eye.f_82480_) * (y - eye.f_82480_) + (z - eye.f_82481_) * (z - eye.f_82481_));
        return "[" + (int) x + ", " + (int) y + ", " + (int) z + "] " + (int) d + "m";
    }

    @Test
    void markersInFrontWithinRangeAreLabelledUnlessHiddenOrDisabled() {
        host.line("walk 12 80 -20");
        host.line("look 0 0"); // facing +z
        // A 1000-block range keeps Far (z 3000) out of range and Front (z 30) in range.
        host.line("/worldmap_client config global render_distance 1000");
        MapScreen.addWaypointToConfig(Level.f_46428_, new MapScreen.Waypoint(10, 75, 30, "Front", 0xFF0000), "Trips", 0xFF0000);
        MapScreen.addWaypointToConfig(Level.f_46428_, new MapScreen.Waypoint(10, 75, -60, "Behind", 0xFF0000), "Trips", 0xFF0000);
        MapScreen.addWaypointToConfig(Level.f_46428_, new MapScreen.Waypoint(10, 75, 3000, "Far", 0xFF0000), "Trips", 0xFF0000);
        MapScreen.addWaypointToConfig(Level.f_46428_, new MapScreen.Waypoint(40, 75, 40, "Secret", 0xFF0000), "Hidden", 0x00FF00);
        // Player2 sends a ping at 20, 70, 50 as if from its own client; its label is expected at
        // 20.5 and 50.5 in x and z.
        Networking.INSTANCE.sendToServerAs(host.player("Player2"), new C2SPingPacket(20, 70, 50, "minecraft:overworld", false, 0, (byte) 1));
        host.line("key M");
        host.line("key H"); // highlight players
        // Hides the group that holds Secret while the map screen is open.
        MapScreen.waypointGroups.stream().filter(g -> g.name.equals("Hidden")).forEach(g -> g.visible = false);
        host.line("key ESCAPE");
        host.line("key M");
        host.line("key ESCAPE");

        List<String> text = frame();
        // Front is drawn with its info line, with x and z taken at the block centre (10.5, 30.5)
        // and y left at 75.
        assertTrue(text.contains("Front") && text.contains(info(10.5, 75, 30.5)), text.toString());
        assertTrue(text.contains("Player2 (Map Ping)") && text.contains(info(20.5, 70, 50.5)), text.toString());
        assertTrue(text.contains("Player2"), text.toString());
        assertFalse(text.contains("Behind") || text.contains("Far") || text.contains("Secret"), text.toString());
        // The viewing player Dev gets no label, even with player highlighting on.
        assertFalse(text.contains("Dev"), text.toString());

        host.line("/worldmap_client config waypoint_marker name disable true");
        host.line("/worldmap_client config map_ping info disable true");
        text = frame();
        // With waypoint names off, only Front's info line remains; for the ping, the info is off
        // and the name stays.
        assertFalse(text.contains("Front"), text.toString());
        assertTrue(text.contains(info(10.5, 75, 30.5)), text.toString());
        assertTrue(text.contains("Player2 (Map Ping)") && !text.contains(info(20.5, 70, 50.5)), text.toString());

        host.line("look 180 0"); // facing -z: only "Behind" is in front now
        text = frame();
        // Facing -z, Behind's info line is the only label in the frame, since its name is still
        // disabled.
        assertEquals(List.of(info(10.5, 75, -59.5)), text);
    }
}
