/*
 * Keeps structure spawn overrides and a hidden-structure list read from a JSON file in the config
 * directory, and turns them plus the server's registries into per-dimension lists of allowed
 * structures. load and loadFromJson fill three collections from the "structures", "namespaces" and
 * "global_hidden" sections. save and toJson write the same three sections back, so the two sides
 * round-trip. mapRegistries builds identity lookups from registry objects to ids, then decides for
 * each dimension which structures can appear. It reads SPAWN_OVERRIDES and NAMESPACE_OVERRIDES, so
 * its result reflects whichever overrides were loaded before it was called.
 */
package com.obdenix.serverworldmap_k.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.obdenix.serverworldmap_k.ServerWorldMap_k;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraftforge.fml.loading.FMLPaths;

public class StructureConfigManager {

    public static class SpawnSettings {
        public double frequencyMultiplier = 1.0;
        public Integer customSpacing = null;
        public Integer customSeparation = null;
        public Integer customSalt = null;
        public List<String> addedBiomeTags = new ArrayList<>();
        public List<String> removedBiomeTags = new ArrayList<>();

        /**
         * Called after every deserialization so mapRegistries can iterate both lists without null
         * checks, for example when the JSON gives a list as explicit null.
         */
        public void ensureNonNull() {
            if (this.addedBiomeTags == null) this.addedBiomeTags = new ArrayList<>();
            if (this.removedBiomeTags == null) this.removedBiomeTags = new ArrayList<>();
        }
    }

    /**
     * Keyed by full structure id; mapRegistries checks this map first and falls back to
     * NAMESPACE_OVERRIDES, keyed by namespace, only when no entry exists.
     */
    public static final Map<String, SpawnSettings> SPAWN_OVERRIDES = new ConcurrentHashMap<>();
    public static final Map<String, SpawnSettings> NAMESPACE_OVERRIDES = new ConcurrentHashMap<>();
    public static final Set<String> GLOBAL_HIDDEN_STRUCTURES = ConcurrentHashMap.newKeySet();
    /**
     * Identity maps, so lookups only hit when given the same registry instances that mapRegistries
     * stored, not equal copies; both maps are cleared and rebuilt on each mapRegistries call.
     */
    public static final Map<Object, String> STRUCTURE_TO_ID = new IdentityHashMap<>();
    public static final Map<Object, String> PLACEMENT_TO_ID = new IdentityHashMap<>();
    public static final Map<String, Set<String>> DIMENSION_STRUCTURES = new ConcurrentHashMap<>();
    private static final File CONFIG_FILE = FMLPaths.CONFIGDIR.get().resolve("serverworldmap_k_structures.json").toFile();

    public static void load() {
        // A missing file, or JSON that parses to null, leaves all current overrides unchanged;
        // otherwise each section is cleared and refilled, so a section absent from the file ends
        // up empty.
        if (!CONFIG_FILE.exists()) return;
        try (FileReader reader = new FileReader(CONFIG_FILE)) {
            JsonObject json = ServerWorldMap_k.GSON.fromJson(reader, JsonObject.class);
            if (json == null) return;
            SPAWN_OVERRIDES.clear();
            if (json.has("structures")) {
                Map<String, SpawnSettings> s = ServerWorldMap_k.GSON.fromJson(json.get("structures"), new TypeToken<Map<String, SpawnSettings>>(){}.getType());
                if (s != null) { s.values().forEach(SpawnSettings::ensureNonNull); SPAWN_OVERRIDES.putAll(s); }
            }
            NAMESPACE_OVERRIDES.clear();
            if (json.has("namespaces")) {
                Map<String, SpawnSettings> n = ServerWorldMap_k.GSON.fromJson(json.get("namespaces"), new TypeToken<Map<String, SpawnSettings>>(){}.getType());
                if (n != null) { n.values().forEach(SpawnSettings::ensureNonNull); NAMESPACE_OVERRIDES.putAll(n); }
            }
            GLOBAL_HIDDEN_STRUCTURES.clear();
            if (json.has("global_hidden")) {
                List<String> gh = ServerWorldMap_k.GSON.fromJson(json.get("global_hidden"), new TypeToken<List<String>>(){}.getType());
                if (gh != null) GLOBAL_HIDDEN_STRUCTURES.addAll(gh);
            }
        } catch (Exception e) {
            System.err.println("Failed to load RPG Map Structure Config!");
        }
    }

    public static void save() {
        try (FileWriter writer = new FileWriter(CONFIG_FILE)) {
            // The string from toJson is reparsed only so GSON writes it to the file with its own
            // formatting.
            ServerWorldMap_k.GSON.toJson(JsonParser.parseString(toJson()), writer);
        } catch (Exception e) {
            System.err.println("Failed to save RPG Map Structure Config!");
        }
    }

    public static String toJson() {
        JsonObject json = new JsonObject();
        json.add("structures", ServerWorldMap_k.GSON.toJsonTree(SPAWN_OVERRIDES));
        json.add("namespaces", ServerWorldMap_k.GSON.toJsonTree(NAMESPACE_OVERRIDES));
        // The concurrent key set is copied into a list so it serializes as a JSON array, matching
        // the List type that load and loadFromJson read back.
        json.add("global_hidden", ServerWorldMap_k.GSON.toJsonTree(new ArrayList<>(GLOBAL_HIDDEN_STRUCTURES)));
        return ServerWorldMap_k.GSON.toJson(json);
    }

    /**
     * Same section handling as load, but from a string, and every exception is swallowed. If
     * parsing yields null, json.has throws before any clear runs, so the current maps stay as they
     * were.
     */
    public static void loadFromJson(String jsonStr) {
        try {
            JsonObject json = ServerWorldMap_k.GSON.fromJson(jsonStr, JsonObject.class);

            SPAWN_OVERRIDES.clear();
            if (json.has("structures")) {
                Map<String, SpawnSettings> s = ServerWorldMap_k.GSON.fromJson(json.get("structures"), new TypeToken<Map<String, SpawnSettings>>(){}.getType());
                if (s != null) { s.values().forEach(SpawnSettings::ensureNonNull); SPAWN_OVERRIDES.putAll(s); }
            }

            NAMESPACE_OVERRIDES.clear();
            if (json.has("namespaces")) {
                Map<String, SpawnSettings> n = ServerWorldMap_k.GSON.fromJson(json.get("namespaces"), new TypeToken<Map<String, SpawnSettings>>(){}.getType());
                if (n != null) { n.values().forEach(SpawnSettings::ensureNonNull); NAMESPACE_OVERRIDES.putAll(n); }
            }

            GLOBAL_HIDDEN_STRUCTURES.clear();
            if (json.has("global_hidden")) {
                List<String> gh = ServerWorldMap_k.GSON.fromJson(json.get("global_hidden"), new TypeToken<List<String>>(){}.getType());
                if (gh != null) GLOBAL_HIDDEN_STRUCTURES.addAll(gh);
            }

        } catch (Exception ignored) {}
    }

    public static void mapRegistries(MinecraftServer server) {
        STRUCTURE_TO_ID.clear();
        PLACEMENT_TO_ID.clear();

        Registry<Structure> structReg = server.m_206579_().m_175515_(Registries.f_256944_);
        for (Map.Entry<ResourceKey<Structure>, Structure> entry : structReg.m_6579_()) {
            STRUCTURE_TO_ID.put(entry.getValue(), entry.getKey().m_135782_().toString());
        }

        Registry<StructureSet> setReg = server.m_206579_().m_175515_(Registries.f_256998_);
        for (Map.Entry<ResourceKey<StructureSet>, StructureSet> entry : setReg.m_6579_()) {
            StructureSet set = entry.getValue();
            // Each structure set is keyed by its first structure's id; sets with an empty
            // structure list, a keyless first holder, or a placement other than
            // RandomSpreadStructurePlacement are left out.
            if (!set.f_210003_().isEmpty()) {
                String primaryId = set.f_210003_().get(0).f_210026_().m_203543_()
                        .map(k -> k.m_135782_().toString()).orElse(null);

                if (primaryId != null && set.f_210004_() instanceof RandomSpreadStructurePlacement rsp) {
                    PLACEMENT_TO_ID.put(rsp, primaryId);
                }
            }
        }

        DIMENSION_STRUCTURES.clear();
        Registry<LevelStem> stemReg = server.m_206579_().m_175515_(Registries.f_256862_);

        for (Map.Entry<ResourceKey<LevelStem>, LevelStem> entry : stemReg.m_6579_()) {
            String dimId = entry.getKey().m_135782_().toString();
            Set<String> validStructures = ConcurrentHashMap.newKeySet();

            // Biome ids are gathered once per dimension; only holders that have a key contribute,
            // and dimBiomes itself is kept for tag checks.
            Set<Holder<Biome>> dimBiomes = entry.getValue().f_63976_().m_62218_().m_207840_();
            Set<String> dimBiomeKeys = new HashSet<>();
            for(Holder<Biome> b : dimBiomes) b.m_203543_().ifPresent(k -> dimBiomeKeys.add(k.m_135782_().toString()));

            for (Map.Entry<ResourceKey<Structure>, Structure> structEntry : structReg.m_6579_()) {
                String structId = structEntry.getKey().m_135782_().toString();
                String structNs = structEntry.getKey().m_135782_().m_135827_();
                Structure struct = structEntry.getValue();

                SpawnSettings settings = SPAWN_OVERRIDES.get(structId);
                if (settings == null) settings = NAMESPACE_OVERRIDES.get(structNs);
                // A frequencyMultiplier of 0.0 or below removes the structure from every
                // dimension, before any biome checks.
                if (settings != null && settings.frequencyMultiplier <= 0.0) continue;

                boolean isAllowed = false;

                // Explicitly added biomes or biome tags allow the structure if any of them exists in this dimension.
                if (settings != null && !settings.addedBiomeTags.isEmpty()) {
                    for (String addedTag : settings.addedBiomeTags) {
                        // A leading "#" marks a biome tag: "#foo:bar" checks tag foo:bar against
                        // every biome in the dimension, and any other entry is compared as an
                        // exact biome id. A match here skips removedBiomeTags entirely.
                        if (addedTag.startsWith("#")) {
                            TagKey<Biome> tagKey = TagKey.m_203882_(Registries.f_256952_, ResourceLocation.parse(addedTag.substring(1)));
                            for (Holder<Biome> b : dimBiomes) if (b.m_203656_(tagKey)) { isAllowed = true; break; }
                        } else if (dimBiomeKeys.contains(addedTag)) {
                            isAllowed = true;
                        }
                        if (isAllowed) break;
                    }
                }

                // Fallback: the structure's own biome list must share at least one keyed biome
                // with this dimension that the removed list does not exclude. With shared biomes
                // a:x and a:y and removedBiomeTags ["a:x"], a:y still allows the structure.
                if (!isAllowed) {
                    for (Holder<Biome> structBiome : struct.m_226559_()) {
                        if (structBiome.m_203543_().isPresent()) {
                            String bName = structBiome.m_203543_().get().m_135782_().toString();
                            if (dimBiomeKeys.contains(bName)) {
                                boolean isRemoved = false;
                                if (settings != null && !settings.removedBiomeTags.isEmpty()) {
                                    for (String removedTag : settings.removedBiomeTags) {
                                        if (removedTag.startsWith("#")) {
                                            TagKey<Biome> tagKey = TagKey.m_203882_(Registries.f_256952_, ResourceLocation.parse(removedTag.substring(1)));
                                            // Removed tags are tested against the single shared
                                            // biome being checked, not against the whole
                                            // dimension.
                                            if (structBiome.m_203656_(tagKey)) { isRemoved = true; break; }
                                        } else if (removedTag.equals(bName)) { isRemoved = true; break; }
                                    }
                                }
                                if (!isRemoved) { isAllowed = true; break; }
                            }
                        }
                    }
                }

                if (isAllowed) validStructures.add(structId);
            }
            // Every dimension stem gets an entry, even one whose allowed set is empty.
            DIMENSION_STRUCTURES.put(dimId, validStructures);
        }
    }
}
