/*
 * Checks which shared waypoints the client files into per-sender groups in its saved map config. A
 * shared Host is started once with --players 2, and Player2 is put on the trust list before the
 * test runs. The test then sends one waypoint each as Player2, as Player3 and through plain
 * sendToServer, waits with settle, and reads the saved NBT file back. Only Player2's Camp may be
 * stored, and only once.
 */
package com.obdenix.serverworldmap_k.network.packets;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obdenix.serverworldmap_k.cache.ClientMapStorage;
import com.obdenix.serverworldmap_k.client.ClientConfigManager;
import com.obdenix.serverworldmap_k.network.Networking;
import java.io.File;
import java.nio.file.Path;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubhost.Host;

class SharedWaypointTest {
    @TempDir
    static Path dir;
    static Host host;

    @BeforeAll
    static void start() {
        host = Host.start(dir.toString(), "--players", "2");
        ClientConfigManager.trustedPlayers.add("Player2");
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /**
     * Joins the names of waypoints filed under the group whose name equals group, each followed by
     * ';'. A missing config file gives "", so the empty-group checks also pass when nothing was
     * saved.
     */
    private static String waypointsOf(String group) throws Exception {
        File file = ClientMapStorage.getDimensionDir(Level.f_46428_, (byte) 0).resolve("server_world_map_config.dat").toFile();
        if (!file.exists()) return "";
        CompoundTag tag = NbtIo.m_128937_(file);
        StringBuilder names = new StringBuilder();
        ListTag waypoints = tag.m_128437_("waypoints", 10);
        ListTag groups = tag.m_128437_("waypointGroups", 10);
        for (int g = 0; g < groups.size(); g++) {
            if (!groups.m_128728_(g).m_128461_("name").equals(group)) continue;
            ListTag ids = groups.m_128728_(g).m_128437_("waypointIds", 8);
            for (int i = 0; i < waypoints.size(); i++) {
                CompoundTag wp = waypoints.m_128728_(i);
                // A waypoint counts when its x and z, joined as "x_z", appear anywhere in the text
                // of the group's id list; for example, Camp at 40, -12 is found through "40_-12".
                if (ids.toString().contains(wp.m_128451_("x") + "_" + wp.m_128451_("z"))) names.append(wp.m_128461_("name")).append(';');
            }
        }
        return names.toString();
    }

    @Test
    void aTrustedPlayersSharedWaypointIsFiledInTheirGroupOnce() throws Exception {
        Networking.INSTANCE.sendToServerAs(host.player("Player2"), new C2SGlobalWaypointPacket(40, 70, -12, "Camp", 0xFF0000, "minecraft:overworld"));
        Networking.INSTANCE.sendToServerAs(host.player("Player3"), new C2SGlobalWaypointPacket(90, 70, 90, "Trap", 0x00FF00, "minecraft:overworld"));
        Networking.INSTANCE.sendToServer(new C2SGlobalWaypointPacket(5, 70, 5, "Mine", 0x0000FF, "minecraft:overworld"));
        host.settle();

        assertEquals("Camp;", waypointsOf("Player2's Waypoints"));
        assertEquals("", waypointsOf("Player3's Waypoints"));
        assertEquals("", waypointsOf("Dev's Waypoints"));
        // The whole waypoint list is counted here because waypointsOf only sees grouped entries;
        // exactly one stored waypoint also rules out Trap or Mine being saved outside any group.
        CompoundTag tag = NbtIo.m_128937_(ClientMapStorage.getDimensionDir(Level.f_46428_, (byte) 0).resolve("server_world_map_config.dat").toFile());
        assertEquals(1, tag.m_128437_("waypoints", 10).size());
    }
}
