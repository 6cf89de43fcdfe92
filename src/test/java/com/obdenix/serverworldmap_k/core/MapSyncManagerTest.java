/*
 * Seeds the client cache with a serialized index of 3100 far-away chunk keys before the host
 * starts. It then checks two flows from server to client: the tracked-player list with its packet
 * rate, and map sync requests that must send only the chunks the client lacks. The tests share the
 * host, the server index and the client's tracked players, so each measured step first clears
 * Dev's received packets and the chat.
 */
package com.obdenix.serverworldmap_k.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obdenix.serverworldmap_k.cache.ClientMapStorage;
import com.obdenix.serverworldmap_k.cache.MapRegionFile;
import com.obdenix.serverworldmap_k.cache.MapStorage;
import com.obdenix.serverworldmap_k.network.Networking;
import com.obdenix.serverworldmap_k.network.packets.C2SRequestSyncPacket;
import com.obdenix.serverworldmap_k.network.packets.S2CMapDataPacket;
import com.obdenix.serverworldmap_k.network.packets.S2CPlayerSyncPacket;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubhost.Host;

class MapSyncManagerTest {
    @TempDir
    static Path dir;
    static Host host;
    static Path cache;

    @BeforeAll
    static void start() throws Exception {
        // the client's cache already knows 3100 chunks far away, so its key list takes two batches
        cache = dir.resolve("worldmap_client_cache/localhost/minecraft~overworld");
        // The index must be on disk before Host.start so the client loads it with the cache. It is
        // written as a Java-serialized set of packed chunk keys.
        Files.createDirectories(cache);
        Set<Long> known = new HashSet<>();
        // i % 50 spans x -1000 to -1049 and i / 50 spans z 1000 to 1061, giving 3100 distinct
        // keys.
        for (int i = 0; i < 3100; i++) known.add(ChunkPos.m_45589_(-1000 - i % 50, 1000 + i / 50));
        try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(cache.resolve("index.dat")))) {
            out.writeObject(known);
        }
        host = Host.start(dir.toString(), "--players", "2");
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /**
     * Counts the packets of one class that Dev has received since its list was last cleared.
     */
    private static long count(Class<?> packet) {
        return host.player("Dev").receivedPackets().stream().filter(packet::isInstance).count();
    }

    /**
     * Keys by player name and renders the position as dimension plus truncated x and z. Two
     * entries with one name would make toMap throw.
     */
    private static Map<String, String> tracked() {
        return ClientMapStorage.TRACKED_PLAYERS.values().stream()
                .collect(Collectors.toMap(p -> p.name, p -> p.dimension + " " + (int) p.x + " " + (int) p.z));
    }

    @Test
    void onlinePlayersReachTheClientAtTheConfiguredRate() {
        ServerPlayer p2 = host.player("Player2");
        p2.m_8999_(host.server.m_129880_(Level.f_46429_), 100, 70, -50, 0, 0);
        host.tick(20);
        assertEquals(Map.of("Dev", "minecraft:overworld 8 8", "Player2", "minecraft:the_nether 100 -50", "Player3", "minecraft:overworld 16 8"),
                tracked());
        host.line("leave Player3");
        host.tick(20);
        assertEquals(Set.of("Dev", "Player2"), tracked().keySet());

        host.player("Dev").receivedPackets().clear();
        // Forty ticks are two seconds at Minecraft's 20 ticks per second. That gives two packets
        // at the default rate, and twenty once the rate is set to 10 per second.
        host.tick(40);
        assertEquals(2, count(S2CPlayerSyncPacket.class));
        host.command("/worldmap config server.playerSyncFps 10");
        host.player("Dev").receivedPackets().clear();
        host.tick(40);
        assertEquals(20, count(S2CPlayerSyncPacket.class));
    }

    @Test
    void aSyncRequestBringsExactlyTheMissingChunksOnce() throws Exception {
        host.line("walk 8 70 8 minecraft:the_nether");
        // Block 808 is chunk 50. The 25 packets asserted below match the 5x5 chunks 48 to 52
        // mapped around it.
        host.player("Player2").m_8999_(host.server.m_129783_(), 808, 70, 808, 0, 0); // maps chunks 48..52 while the client is away
        host.settle();
        host.line("walk 8 70 8 minecraft:overworld");

        host.player("Dev").receivedPackets().clear();
        host.chat.clear();
        host.line("key M");
        host.line("key 294"); // F5: sync with the server
        assertEquals(25, count(S2CMapDataPacket.class));
        assertEquals(List.of("Map Sync Complete!"), host.chat);
        // Chunks 48 to 52 all fall in region 1,1 because 48 >> 5 and 52 >> 5 are both 1.
        try (MapRegionFile rf = new MapRegionFile(cache.resolve("r.1.1.rpg"))) {
            for (int x = 48; x <= 52; x++) for (int z = 48; z <= 52; z++) assertTrue(rf.hasChunk(x, z));
        }

        // two batches that together hold every chunk but one: only that one comes
        host.player("Dev").receivedPackets().clear();
        host.chat.clear();
        // Every indexed key except chunk 50,50's stands for what the client already holds. The
        // request is split into batch 0 of 2 with the first 20 keys and batch 1 with the rest.
        long[] keys = MapStorage.SERVER_INDEX.getMissingChunks(Level.f_46428_, Set.of()).stream()
                .mapToLong(ChunkPos::m_45588_).filter(k -> k != ChunkPos.m_45589_(50, 50)).toArray();
        Networking.INSTANCE.sendToServer(new C2SRequestSyncPacket(0, 2, "minecraft:overworld", Arrays.copyOf(keys, 20)));
        Networking.INSTANCE.sendToServer(new C2SRequestSyncPacket(1, 2, "minecraft:overworld", Arrays.copyOfRange(keys, 20, keys.length)));
        host.settle();
        assertEquals(1, count(S2CMapDataPacket.class));
        assertEquals(List.of("Map Sync Complete!"), host.chat);

        host.player("Dev").receivedPackets().clear();
        host.chat.clear();
        host.line("key 294");
        // The dimension is not a valid identifier. Together with the sync started by F5 and the
        // ESCAPE that follows, the test expects no map packet and no chat line.
        Networking.INSTANCE.sendToServer(new C2SRequestSyncPacket(0, 1, "minecraft:Over World", new long[0]));
        host.settle();
        host.line("key ESCAPE");
        assertEquals(0, count(S2CMapDataPacket.class));
        assertEquals(List.of(), host.chat);
    }
}
