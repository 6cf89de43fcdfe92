/*
 * Checks map pings end to end against one shared Host. A ping made by Dev's key press and one sent
 * as Player2 must both land in the static MapScreen.playerPings map under their sender's UUID.
 * Pressing the same key while sneaking must then drop only Dev's entry. The host starts once for
 * the class in a temporary folder and stops afterwards, so the test's steps run in order against
 * one live world and one shared map.
 */
package com.obdenix.serverworldmap_k.network.packets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obdenix.serverworldmap_k.client.gui.MapScreen;
import com.obdenix.serverworldmap_k.network.Networking;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubhost.Host;

class PingTest {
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

    @Test
    void pingsReachEveryClientWithTheirSenderAndSneakingClearsOnlyYours() {
        UUID dev = host.player("Dev").m_20148_(), p2 = host.player("Player2").m_20148_();
        host.line("key 1"); // looking down at the ground in front
        MapScreen.TempMarker mine = MapScreen.playerPings.get(dev);
        assertEquals("Dev minecraft:overworld 1", mine.playerName + " " + mine.dimension + " " + mine.type);
        // The block checked sits one below the ping's rounded height, with x and z floored to the
        // block column; for y = 64.02 that is the block at height 63.
        BlockState ground = host.server.m_129783_().m_8055_(new BlockPos((int) Math.floor(mine.x), (int) Math.round(mine.y) - 1, (int) Math.floor(mine.z)));
        // The 0.05 tolerance requires the ping's height to sit almost exactly on a whole number,
        // just above the checked block.
        assertTrue(!ground.m_60795_() && ground.m_60819_().m_76178_() && Math.abs(mine.y - Math.round(mine.y)) < 0.05, "on top of " + ground);
        assertTrue(host.player("Player2").receivedPackets().stream().anyMatch(S2CPingPacket.class::isInstance));

        Networking.INSTANCE.sendToServerAs(host.player("Player2"), new C2SPingPacket(40.5, 70, -12.5, "minecraft:overworld", false, 2, (byte) 1));
        host.settle();
        // The map is read only after host.settle(), following a packet sent on Player2's behalf.
        MapScreen.TempMarker theirs = MapScreen.playerPings.get(p2);
        assertEquals("Player2 2 40.5 -12.5", theirs.playerName + " " + theirs.type + " " + theirs.x + " " + theirs.z);

        // Both pings exist before the sneaking press, so the assertions below show that clearing
        // removes only the presser's entry and keeps the other sender's.
        host.line("sneak on");
        host.line("key 1");
        host.line("sneak off");
        assertFalse(MapScreen.playerPings.containsKey(dev));
        assertTrue(MapScreen.playerPings.containsKey(p2));
        assertTrue(host.chat.contains("Ping Cleared!"));
    }
}
