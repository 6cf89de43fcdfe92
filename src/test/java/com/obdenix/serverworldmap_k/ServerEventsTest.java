/*
 * Checks what the server does when it starts and when a player logs in: the default config file it
 * writes, the structure lists for each dimension, reloading the saved index and an edited config
 * after a restart, and which packets each player receives. Both tests share one host that has an
 * extra player. The restart test assigns its new host to the same static field, so stop closes
 * whichever host is current.
 */
package com.obdenix.serverworldmap_k;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obdenix.serverworldmap_k.cache.MapIndexManager;
import com.obdenix.serverworldmap_k.cache.MapStorage;
import com.obdenix.serverworldmap_k.client.gui.MapScreen;
import com.obdenix.serverworldmap_k.core.MapSyncManager;
import com.obdenix.serverworldmap_k.core.StructureConfigManager;
import com.obdenix.serverworldmap_k.network.packets.S2CStructureConfigPacket;
import com.obdenix.serverworldmap_k.network.packets.S2CStructureRegistryPacket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubhost.Host;

class ServerEventsTest {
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

    /**
     * True if any packet the named player has received is an instance of the given class.
     */
    private static boolean got(String player, Class<?> packet) {
        return host.player(player).receivedPackets().stream().anyMatch(packet::isInstance);
    }

    @Test
    void startWritesTheDefaultsAndARestartUsesTheFileAndTheSavedIndex() throws Exception {
        Path cfg = dir.resolve("config/serverworldmap_k_server.json");
        JsonObject json = JsonParser.parseString(Files.readString(cfg)).getAsJsonObject();
        // The whole object is compared as a string, so key order matters as well as the default
        // values.
        assertEquals("{\"mapgenerator.useMutiThreadedLoading\":false,\"mapgenerator.threadpoolSize\":3,\"mapgenerator.chunkQueueSize\":128,"
                + "\"mapgenerator.biomeGridSize\":16,\"server.playerSyncFps\":1}", json.toString());
        assertEquals(Set.of("minecraft:fortress", "minecraft:bastion_remnant"), StructureConfigManager.DIMENSION_STRUCTURES.get("minecraft:the_nether"));
        assertTrue(StructureConfigManager.DIMENSION_STRUCTURES.get("minecraft:overworld").contains("minecraft:village_plains"));

        // Stopping the host should save the index, which is then read straight from the file.
        host.stop();
        MapIndexManager saved = new MapIndexManager(dir.resolve("saves/world/worldmap/index.dat"));
        saved.load();
        assertTrue(saved.has(Level.f_46428_, 2, -2));

        // Edits the file while the server is down; the restart must take grid size 8 and sync rate
        // 5 from it.
        json.addProperty("mapgenerator.biomeGridSize", 8);
        json.addProperty("server.playerSyncFps", 5);
        Files.writeString(cfg, json.toString());
        host = Host.start(dir.toString(), "--players", "1");
        assertTrue(MapStorage.SERVER_INDEX.has(Level.f_46428_, 2, -2));
        // Chunk 50,0 was never mapped before the restart; it gets mapped after the walk to x 808
        // below (808 / 16 = 50.5).
        assertFalse(MapStorage.SERVER_INDEX.has(Level.f_46428_, 50, 0));
        assertEquals(5, MapSyncManager.playerSyncFps);

        host.line("walk 808 70 8");
        var overworld = host.server.m_129783_();
        assertEquals(32, MapStorage.load(overworld, new ChunkPos(50, 0)).biomeIndices.length); // 8x8 samples, two per byte
        assertEquals(128, MapStorage.load(overworld, new ChunkPos(2, -2)).biomeIndices.length); // mapped before, 16x16
    }

    @Test
    void loginSendsTheStructureListToEveryoneAndTheConfigToOperatorsOnly() {
        assertTrue(MapScreen.GAME_STRUCTURES.containsAll(Set.of("minecraft:village_plains", "minecraft:fortress", "minecraft:end_city")));
        // The client's copy of the per-dimension structures must match the server's; the_end is
        // copied into a HashSet so only membership is compared.
        assertEquals(StructureConfigManager.DIMENSION_STRUCTURES.keySet(), MapScreen.DIMENSION_STRUCTURES.keySet());
        assertEquals(StructureConfigManager.DIMENSION_STRUCTURES.get("minecraft:the_end"),
                new HashSet<>(MapScreen.DIMENSION_STRUCTURES.get("minecraft:the_end")));
        assertTrue(got("Dev", S2CStructureRegistryPacket.class));
        assertTrue(got("Player2", S2CStructureRegistryPacket.class));
        // Dev receives the config packet and Player2 does not, while both receive the registry
        // packet.
        assertTrue(got("Dev", S2CStructureConfigPacket.class));
        assertFalse(got("Player2", S2CStructureConfigPacket.class));
    }
}
