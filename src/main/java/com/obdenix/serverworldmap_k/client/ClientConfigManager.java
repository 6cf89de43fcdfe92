/*
 * Keeps the client's map settings in memory, loads them from a JSON file in the Forge config
 * directory and writes them back, and updates them from chat commands. Most settings are static
 * fields here or on WaypointRenderer config objects, each bound to a dotted key in an ordered
 * registry through getter and setter lambdas. The static initializer fills that registry at class
 * load, so load, save and setFromCommand always find every key. Player color overrides and trusted
 * player names sit outside the registry and are read and written separately. Every command update
 * saves the whole file straight away.
 */
package com.obdenix.serverworldmap_k.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obdenix.serverworldmap_k.ServerWorldMap_k;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.loading.FMLPaths;

@OnlyIn(Dist.CLIENT)
public class ClientConfigManager {
    /**
     * Resolved once at class initialization; every load and save reads or rewrites this one file.
     */
    private static final File CONFIG_FILE = FMLPaths.CONFIGDIR.get().resolve("serverworldmap_k_client.json").toFile();

    /**
     * Defaults stay in effect whenever the file lacks the matching key, because load only assigns
     * keys that are present.
     */
    public static int globalRenderDistance = 15000;
    public static final Set<String> trustedPlayers = new LinkedHashSet<>();
    public static int mapPingColor = 0xFFFFAA00;
    public static final Map<String, Integer> playerColors = new LinkedHashMap<>(); // Stores manual color overrides

    /**
     * Binds one dotted key to one field, so load, save and command updates can treat int, float
     * and boolean settings alike.
     */
    private interface ConfigProperty {
        void load(JsonObject json);
        void save(JsonObject json);
        void set(String value);
        String getAsStr();
    }

    /**
     * Insertion order is kept, so save writes the registered keys in the order the static block
     * registers them.
     */
    private static final Map<String, ConfigProperty> REGISTRY = new LinkedHashMap<>();

    /**
     * getAsInt and Integer.parseInt throw on text that is not a number; load catches that per key
     * and setFromCommand catches it per command.
     */
    private static void registerInt(String key, Supplier<Integer> getter, Consumer<Integer> setter) {
        REGISTRY.put(key, new ConfigProperty() {
            @Override public void load(JsonObject j) { if (j.has(key)) setter.accept(j.get(key).getAsInt()); }
            @Override public void save(JsonObject j) { j.addProperty(key, getter.get()); }
            @Override public void set(String val) { setter.accept(Integer.parseInt(val)); }
            @Override public String getAsStr() { return String.valueOf(getter.get()); }
        });
    }

    private static void registerFloat(String key, Supplier<Float> getter, Consumer<Float> setter) {
        REGISTRY.put(key, new ConfigProperty() {
            @Override public void load(JsonObject j) { if (j.has(key)) setter.accept(j.get(key).getAsFloat()); }
            @Override public void save(JsonObject j) { j.addProperty(key, getter.get()); }
            @Override public void set(String val) { setter.accept(Float.parseFloat(val)); }
            @Override public String getAsStr() { return String.valueOf(getter.get()); }
        });
    }

    /**
     * Boolean.parseBoolean never throws: any text other than "true" (case ignored) sets false.
     */
    private static void registerBool(String key, Supplier<Boolean> getter, Consumer<Boolean> setter) {
        REGISTRY.put(key, new ConfigProperty() {
            @Override public void load(JsonObject j) { if (j.has(key)) setter.accept(j.get(key).getAsBoolean()); }
            @Override public void save(JsonObject j) { j.addProperty(key, getter.get()); }
            @Override public void set(String val) { setter.accept(Boolean.parseBoolean(val)); }
            @Override public String getAsStr() { return String.valueOf(getter.get()); }
        });
    }

    /**
     * Adds five keys per component, for example "player_marker.name.scale", all reading and
     * writing fields of the shared cmp object.
     */
    private static void registerComponent(String prefix, WaypointRenderer.ComponentConfig cmp) {
        registerBool(prefix + ".disable", () -> cmp.disable, v -> cmp.disable = v);
        registerFloat(prefix + ".y_offset", () -> cmp.yOffset, v -> cmp.yOffset = v);
        registerFloat(prefix + ".scale", () -> cmp.scale, v -> cmp.scale = v);
        registerFloat(prefix + ".opacity", () -> cmp.opacity, v -> cmp.opacity = v);
        registerInt(prefix + ".type", () -> cmp.type, v -> cmp.type = v);
    }

    /**
     * Three components times five keys gives 15 keys per category.
     */
    private static void registerCategory(String name, WaypointRenderer.RenderCategory cfg) {
        registerComponent(name + ".shape", cfg.shape);
        registerComponent(name + ".name", cfg.name);
        registerComponent(name + ".info", cfg.info);
    }

    static {
        // With four categories this block registers 2 + 60 + 1 = 63 keys before any load or save
        // can run.
        registerInt("global.render_distance", () -> globalRenderDistance, v -> globalRenderDistance = v);
        registerInt("map.player_layer_mode_mapper_y_offset", () -> ClientCaveMapper.playerLayerYOffset, v -> ClientCaveMapper.playerLayerYOffset = v);

        registerCategory("waypoint_marker", WaypointRenderer.CFG_WAYPOINTS);
        registerCategory("player_marker", WaypointRenderer.CFG_PLAYERS);
        registerCategory("map_ping", WaypointRenderer.CFG_MAP_PINGS);
        registerCategory("player_ping", WaypointRenderer.CFG_PLAYER_PINGS);

        // Registered last, so it comes after all marker keys in the saved JSON.
        registerInt("global.map_ping_color", () -> mapPingColor, v -> mapPingColor = v);
    }

    public static void load() {
        // On first run, writes the current defaults to create the file, then returns without
        // reading anything.
        if (!CONFIG_FILE.exists()) { save(); return; }
        try (FileReader reader = new FileReader(CONFIG_FILE)) {
            JsonObject json = ServerWorldMap_k.GSON.fromJson(reader, JsonObject.class);

            for (Map.Entry<String, ConfigProperty> prop : REGISTRY.entrySet()) {
                // Each key is applied on its own, so one malformed value is reported and skipped
                // while the rest still load.
                try { prop.getValue().load(json); } catch (RuntimeException e) { System.err.println("Failed to load RPG Map Client Config value " + prop.getKey() + ": " + e); }
            }

            // Load player colors
            if (json.has("player_colors")) {
                // Cleared only when the key exists, so the file's map replaces the in-memory one
                // wholesale; a file without the key leaves current entries as they are.
                playerColors.clear();
                JsonObject pColors = json.getAsJsonObject("player_colors");
                for (String player : pColors.keySet()) {
                    try { playerColors.put(player, pColors.get(player).getAsInt()); } catch (RuntimeException e) { System.err.println("Failed to load RPG Map Client Config value player_colors." + player + ": " + e); }
                }
            }

            if (json.has("trusted_players")) {
                trustedPlayers.clear();
                // These elements have no per-entry catch, so a failing element ends the load
                // through the outer catch, after the earlier values have been applied.
                for (JsonElement e : json.getAsJsonArray("trusted_players")) trustedPlayers.add(e.getAsString());
            }
        } catch (Exception e) { System.err.println("Failed to load RPG Map Client Config! " + e); }
    }

    public static void save() {
        // FileWriter truncates on open, so the file is rebuilt from memory on each save and values
        // written by hand but absent from memory are lost.
        try (FileWriter writer = new FileWriter(CONFIG_FILE)) {
            JsonObject json = new JsonObject();

            for (ConfigProperty prop : REGISTRY.values()) prop.save(json);

            // Save player colors
            JsonObject pColors = new JsonObject();
            for (Map.Entry<String, Integer> entry : playerColors.entrySet()) {
                pColors.addProperty(entry.getKey(), entry.getValue());
            }
            // Always written, even when empty, so the next load clears and refills the map from
            // it.
            json.add("player_colors", pColors);

            JsonArray tpArray = new JsonArray();
            for (String p : trustedPlayers) tpArray.add(p);
            json.add("trusted_players", tpArray);

            ServerWorldMap_k.GSON.toJson(json, writer);
        } catch (Exception e) { System.err.println("Failed to save RPG Map Client Config!"); }
    }

    /**
     * Returns 1 on success and 0 on an unknown key or a value that fails to parse; a successful
     * change is saved before returning.
     */
    public static int setFromCommand(CommandSourceStack src, String key, String value) {
        try {
            String[] parts = key.split("\\.");

            // Special handling for "global" modifier across all components of a marker
            if (parts.length == 3 && parts[1].equals("global")) {
                String marker = parts[0];
                String prop = parts[2];
                String[] targets = {"shape", "name", "info"};
                boolean applied = false;
                for (String t : targets) {
                    ConfigProperty p = REGISTRY.get(marker + "." + t + "." + prop);
                    if (p != null) {
                        applied = true;
                        // Scale/opacity/offsets are multiplied, bool/type are overridden directly
                        if (prop.equals("scale") || prop.equals("y_offset") || prop.equals("opacity")) {
                            // The current value goes through getAsStr as text and is parsed back,
                            // so it needs no typed getter.
                            float current = Float.parseFloat(p.getAsStr());
                            float multiplier = Float.parseFloat(value);
                            p.set(String.valueOf(current * multiplier));
                        } else {
                            p.set(value);
                        }
                    }
                }
                // None of the three components had the property, so the modifier counts as an
                // unknown key.
                if (!applied) {
                    src.m_81352_(Component.m_237113_("Unknown config key: " + key));
                    return 0;
                }
                // Saved once, after all three targets have changed.
                save();
                src.m_288197_(() -> Component.m_237113_("Applied global modifier to all components in " + marker), false);
                return 1;
            }

            // Normal single property update
            ConfigProperty prop = REGISTRY.get(key);
            if (prop == null) {
                src.m_81352_(Component.m_237113_("Unknown config key: " + key));
                return 0;
            }
            // A parse failure throws here, before save, so the stored file is left unchanged.
            prop.set(value);
            save();
            src.m_288197_(() -> Component.m_237113_("Successfully updated " + key.replace(".", " ") + " to " + value), false);
            return 1;
        } catch (Exception e) {
            // Parse errors from either path end here; the registry keys themselves are not changed
            // by a failed parse.
            src.m_81352_(Component.m_237113_("Invalid value format for " + key));
            return 0;
        }
    }
}
