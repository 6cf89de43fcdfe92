/*
 * Walks the structure spawn editor (key 4 from the map) on a fresh host in one test whose steps
 * build on each other. It covers the list's search and sort, one structure's fields and biome
 * rules, a namespace-wide rule, a bulk deny with its history file and undo, and Save & Close.
 * Assertions read StructureConfigManager's SPAWN_OVERRIDES and NAMESPACE_OVERRIDES, chat lines,
 * and the JSON files the server writes under config/ in the temp folder.
 */
package com.obdenix.serverworldmap_k.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obdenix.serverworldmap_k.core.StructureConfigManager;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubhost.Host;

class StructureSpawnEditorScreenTest {
    @TempDir
    static Path dir;
    static Host host;

    @BeforeAll
    static void start() {
        host = Host.start(dir.toString());
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    static void in(String... lines) {
        ScreenLines.in(host, lines);
    }

    @Test
    void anOperatorEditsSpawnsInBulkAndUndoesThenSavesToTheServer() throws Exception {
        // The list: searched, sorted descending by name.
        in("key M", "key 4", "click 600 105", "type village", "@Ascending");
        String s = host.screenText();
        assertTrue(s.indexOf("village_snowy") < s.indexOf("village_plains") && s.indexOf("village_plains") < s.indexOf("village_desert")
                && !s.contains("igloo"), s);

        // Edit village_snowy: frequency, then "⚠ Reset", then spacing, separation, salt and biome rules; all kept.
        in("click 400 165", "click 441 120", "@⚠ Reset", "click 441 120",
                "click 398 155", "type 40", "click 538 155", "type 12", "click 648 155", "type 777",
                "click 550 205", "type minecraft:desert", "@+ Allow", "click 550 205", "type #minecraft:is_ocean", "@- Deny");
        // The button at 640 76 prints the structure's vanilla settings to chat.
        in("click 640 76");
        assertTrue(host.chat.stream().anyMatch(l -> l.contains("Vanilla Config for minecraft:village_snowy")), host.chat.toString());
        in("@◀ Back");
        StructureConfigManager.SpawnSettings snowy = StructureConfigManager.SPAWN_OVERRIDES.get("minecraft:village_snowy");
        assertEquals(List.of(2.0, 40, 12, 777), List.of(snowy.frequencyMultiplier, snowy.customSpacing, snowy.customSeparation, snowy.customSalt));
        assertEquals(List.of(List.of("minecraft:desert"), List.of("#minecraft:is_ocean")), List.of(snowy.addedBiomeTags, snowy.removedBiomeTags));
        // A multiplier of 2.0 is listed as 200% Frequency.
        assertTrue(host.screenText().contains("Map Instances: 0 (200% Frequency)"));

        // The namespaces tab: a rule for all of "minecraft".
        in("@⇌ Namespaces", "click 675 105");
        // Seven backspaces clear the seven-letter "village" still in the search box after the tab
        // switch.
        for (int i = 0; i < 7; i++) host.key(259);
        // The first row here is the minecraft namespace, and the rule goes into its namespace
        // override.
        in("click 400 165", "click 550 205", "type #minecraft:is_forest", "@+ Allow", "@◀ Back", "@⇌ Structures");
        assertEquals(List.of("#minecraft:is_forest"), StructureConfigManager.NAMESPACE_OVERRIDES.get("minecraft").addedBiomeTags);

        // The bulk tool: deny "betternether" for every minecraft structure, kept in the history file, then undone.
        in("@Bulk Namespace Tool", "@✓ Deny");
        assertTrue(StructureConfigManager.SPAWN_OVERRIDES.get("minecraft:igloo").removedBiomeTags.contains("#betternether:is_betternether"));
        Path history = dir.resolve("config/serverworldmap_k_bulk_history.json");
        assertTrue(Files.readString(history).contains("betternether"));
        // The count is taken from the chat line, while the igloo check shows one of the affected
        // structures.
        assertTrue(host.chat.stream().anyMatch(l -> l.startsWith("Denied #betternether:is_betternether biomes for 10 [minecraft] structures.")), host.chat.toString());
        // Execute mode is switched on before the click at 640 136 undoes the deny. The undo
        // removes igloo's override entirely and drops the entry from the history file.
        in("@Mode: Execute", "click 640 136");
        assertFalse(StructureConfigManager.SPAWN_OVERRIDES.containsKey("minecraft:igloo"));
        assertFalse(Files.readString(history).contains("betternether"));

        // Save & Close: the server saves what it was sent.
        in("@◀ Back", "@Save & Close");
        assertTrue(host.mc.f_91080_ instanceof MapScreen);
        // Whitespace is stripped so that the check does not depend on how the JSON is indented.
        String json = Files.readString(dir.resolve("config/serverworldmap_k_structures.json")).replaceAll("\\s", "");
        assertTrue(json.contains("\"minecraft:village_snowy\":{\"frequencyMultiplier\":2.0,\"customSpacing\":40,\"customSeparation\":12,\"customSalt\":777"), json);
    }
}
