/*
 * Writes a structure config file before the host starts, then checks its effects: the spacing,
 * separation and salt of structure sets in the registry, which structures a dimension lists, and
 * which structures are recorded in newly walked chunks. Later tests send config and info packets
 * as players and check what is applied, saved, broadcast and printed in chat. @Order fixes the
 * sequence because each test starts from the config the one before left in place.
 */
package com.obdenix.serverworldmap_k.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obdenix.serverworldmap_k.cache.MapChunkData;
import com.obdenix.serverworldmap_k.cache.MapStorage;
import com.obdenix.serverworldmap_k.network.Networking;
import com.obdenix.serverworldmap_k.network.packets.C2SRequestStructureInfoPacket;
import com.obdenix.serverworldmap_k.network.packets.C2SStructureConfigPacket;
import com.obdenix.serverworldmap_k.network.packets.S2CStructureConfigPacket;
import com.obdenix.serverworldmap_k.network.packets.S2CStructureRegistryPacket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import stubhost.Host;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StructureConfigManagerTest {
    @TempDir
    static Path dir;
    static Host host;

    @BeforeAll
    static void start() throws Exception {
        // The file has to exist before Host.start for the startup load to read it.
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/serverworldmap_k_structures.json"), """
                {"structures": {
                   "minecraft:village_plains": {"customSpacing": 10, "customSeparation": 4, "customSalt": 7},
                   "minecraft:desert_pyramid": {"frequencyMultiplier": 2},
                   "minecraft:igloo": {"frequencyMultiplier": 0},
                   "minecraft:ocean_ruin_cold": {"removedBiomeTags": ["minecraft:frozen_ocean"]}},
                 "namespaces": {"minecraft": {"customSalt": 99}}}""");
        host = Host.start(dir.toString(), "--players", "1");
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /** spacing, separation, salt of a structure set's placement */
    private static List<Integer> placement(String set) {
        // Looks up the structure set by id in the registry and casts its placement. A set using
        // another placement type would throw ClassCastException here.
        var p = (RandomSpreadStructurePlacement) host.server.m_206579_().m_175515_(Registries.f_256998_)
                .m_7745_(ResourceLocation.parse("minecraft:" + set)).f_210004_();
        return List.of(p.m_205003_(), p.m_205004_(), p.m_227075_());
    }

    /** the structures mapped in a chunk after the player walked there */
    private static List<String> structuresAt(int cx, int cz) {
        // Walking to the chunk's centre block maps the chunk, so MapStorage.load reads what
        // generation placed there.
        host.line("walk " + (cx * 16 + 8) + " 70 " + (cz * 16 + 8));
        MapChunkData data = MapStorage.load(host.server.m_129783_(), new ChunkPos(cx, cz));
        return data.structures.stream().map(MapChunkData.StructureData::id).toList();
    }

    @Test
    @Order(1)
    void theStructureFileAtServerStartChangesPlacementsAndNewChunks() {
        assertEquals(List.of(10, 4, 7), placement("villages"));
        assertEquals(List.of(16, 4, 14357617), placement("desert_pyramids")); // 32, 8 halved; own entry, so no namespace salt
        assertEquals(List.of(27, 4, 99), placement("nether_complexes")); // the namespace entry
        // A frequency of 0 leaves the set's placement values at 32, 8 and its own salt, and
        // instead drops the igloo from the overworld's list.
        assertEquals(List.of(32, 8, 14357618), placement("igloos"));
        assertFalse(StructureConfigManager.DIMENSION_STRUCTURES.get("minecraft:overworld").contains("minecraft:igloo"));
        // chunks the igloo and ocean ruin placements pick (seed 20231): snowy plains, frozen ocean, ocean
        assertEquals(List.of(), structuresAt(-19, -50));
        assertEquals(List.of(), structuresAt(70, 25));
        assertEquals(List.of("minecraft:ocean_ruin_cold"), structuresAt(2, 3));
    }

    @Test
    @Order(2)
    void anOperatorsStructureConfigIsAppliedSavedAndSentToAllAndInfoIsAnsweredInChat() throws Exception {
        // Sent as Player2 rather than as the default sender, the packet must change nothing:
        // villages keep 10, 4, 7 and no config packet goes out.
        Networking.INSTANCE.sendToServerAs(host.player("Player2"), new C2SStructureConfigPacket("{\"structures\":{}}"));
        host.settle();
        assertEquals(List.of(10, 4, 7), placement("villages"));
        assertFalse(host.player("Player2").receivedPackets().stream().anyMatch(S2CStructureConfigPacket.class::isInstance));

        // Sent as the default sender, the new config replaces the whole previous one. Villages
        // fall back to 34, 8 and salt 10387312, because the custom values and the namespace salt
        // from the file are gone.
        Networking.INSTANCE.sendToServer(new C2SStructureConfigPacket("{\"structures\":{\"minecraft:end_city\":{\"frequencyMultiplier\":0}}}"));
        host.settle();
        assertEquals(List.of(34, 8, 10387312), placement("villages"));
        JsonObject saved = JsonParser.parseString(Files.readString(dir.resolve("config/serverworldmap_k_structures.json"))).getAsJsonObject();
        // The saved file holds only the new entry, with the frequency written as a double and
        // empty biome tag lists filled in.
        assertEquals("{\"minecraft:end_city\":{\"frequencyMultiplier\":0.0,\"addedBiomeTags\":[],\"removedBiomeTags\":[]}}", saved.get("structures").toString());
        assertFalse(StructureConfigManager.DIMENSION_STRUCTURES.get("minecraft:the_end").contains("minecraft:end_city"));
        // The broadcast reaches Player2 as well, and the test expects two registry packets
        // alongside it.
        assertTrue(host.player("Player2").receivedPackets().stream().anyMatch(S2CStructureConfigPacket.class::isInstance));
        assertEquals(2, host.player("Player2").receivedPackets().stream().filter(S2CStructureRegistryPacket.class::isInstance).count());

        host.chat.clear();
        // The info reply arrives as chat lines: vanilla values first, then the active modifiers.
        Networking.INSTANCE.sendToServer(new C2SRequestStructureInfoPacket("minecraft:end_city"));
        host.settle();
        assertEquals(List.of("--- Vanilla Config for minecraft:end_city ---", "Spacing: 20  Separation: 11  Salt: 10387313",
                "Biomes allowed: #minecraft:has_structure/end_city", "--- Active Modifiers ---", "DISABLED (Frequency = 0%)"), host.chat);
    }

    @Test
    @Order(3)
    void aCustomSpacingAloneKeepsTheSeparationBelowIt() {
        Networking.INSTANCE.sendToServer(new C2SStructureConfigPacket(
                "{\"structures\":{\"minecraft:desert_pyramid\":{\"customSpacing\":5},\"minecraft:village_plains\":{\"customSpacing\":40}}}"));
        host.settle();
        // With only a spacing of 5 given, separation 8 would not fit below it and comes out as 4.
        // A spacing of 40 leaves 8 unchanged.
        assertEquals(List.of(5, 4, 14357617), placement("desert_pyramids")); // 32, 8: separation below the spacing
        assertEquals(List.of(40, 8, 10387312), placement("villages"));
    }
}
