/*
 * Keeps five server settings, stored as static fields on RetroGenManager, MapServerManager and
 * MapSyncManager, in a pretty-printed JSON file in the Forge config directory. load copies the
 * keys present in the file onto those fields, or writes the current values when there is no file.
 * setFromCommand changes one field from a command and then rewrites the whole file through save.
 */
package com.obdenix.serverworldmap_k;

import com.google.gson.JsonObject;
import com.obdenix.serverworldmap_k.core.MapServerManager;
import com.obdenix.serverworldmap_k.core.MapSyncManager;
import com.obdenix.serverworldmap_k.core.RetroGenManager;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraftforge.fml.loading.FMLPaths;

public class ServerConfigManager {

    private static final File CONFIG_FILE = FMLPaths.CONFIGDIR.get().resolve("serverworldmap_k_server.json").toFile();

    /**
     * A missing file is created from the current field values, and the method then returns without
     * calling initExecutor, which only the read path reaches.
     */
    public static void load() {
        if (!CONFIG_FILE.exists()) {
            save();
            return;
        }
        try (FileReader reader = new FileReader(CONFIG_FILE)) {
            JsonObject json = ServerWorldMap_k.GSON.fromJson(reader, JsonObject.class);
            // Each key is optional, and absent keys keep their current values. An empty file makes
            // Gson return null, so the first has call throws and the catch reports it.
            if (json.has("mapgenerator.useMutiThreadedLoading"))
                RetroGenManager.useMultiThreadedLoading = json.get("mapgenerator.useMutiThreadedLoading").getAsBoolean();
            if (json.has("mapgenerator.threadpoolSize"))
                MapServerManager.threadpoolSize = json.get("mapgenerator.threadpoolSize").getAsByte();
            if (json.has("mapgenerator.chunkQueueSize"))
                MapServerManager.chunkQueueSize = json.get("mapgenerator.chunkQueueSize").getAsInt();
            if (json.has("mapgenerator.biomeGridSize"))
                MapServerManager.updateBiomeGrid(json.get("mapgenerator.biomeGridSize").getAsInt());
            if (json.has("server.playerSyncFps"))
                MapSyncManager.playerSyncFps = Math.max(1, Math.min(20, json.get("server.playerSyncFps").getAsInt()));
            // Runs only after every present key has been applied; an exception above skips it,
            // though fields set before the failure stay set.
            MapServerManager.initExecutor();
        } catch (Exception e) {
            System.err.println("Failed to load RPG Map Server Config! " + e);
        }
    }

    public static void save() {
        try (FileWriter writer = new FileWriter(CONFIG_FILE)) {
            JsonObject json = new JsonObject();
            json.addProperty("mapgenerator.useMutiThreadedLoading", RetroGenManager.useMultiThreadedLoading);
            json.addProperty("mapgenerator.threadpoolSize", MapServerManager.threadpoolSize);
            json.addProperty("mapgenerator.chunkQueueSize", MapServerManager.chunkQueueSize);
            json.addProperty("mapgenerator.biomeGridSize", MapServerManager.BIOME_GRID_SIZE);
            json.addProperty("server.playerSyncFps", MapSyncManager.playerSyncFps);
            ServerWorldMap_k.GSON.toJson(json, writer);
        } catch (Exception e) {
            System.err.println("Failed to save RPG Map Server Config!");
        }
    }

    public static int setFromCommand(CommandSourceStack src, String key, String value) {
        try {
            switch (key) {
                // Boolean.parseBoolean never throws: any text other than true, in any letter case,
                // stores false.
                case "mapgenerator.useMutiThreadedLoading" -> RetroGenManager.useMultiThreadedLoading = Boolean.parseBoolean(value);
                case "mapgenerator.threadpoolSize" -> { MapServerManager.threadpoolSize = Byte.parseByte(value); MapServerManager.initExecutor(); }
                case "mapgenerator.chunkQueueSize" -> { MapServerManager.chunkQueueSize = Integer.parseInt(value); MapServerManager.initExecutor(); }
                case "mapgenerator.biomeGridSize" -> MapServerManager.updateBiomeGrid(Integer.parseInt(value));
                // The success message below echoes the raw text, so 50 is reported while 20 is
                // stored.
                case "server.playerSyncFps" -> MapSyncManager.playerSyncFps = Math.max(1, Math.min(20, Integer.parseInt(value)));
                default -> {
                    src.m_81352_(Component.m_237113_("Unknown server config key: " + key));
                    return 0;
                }
            }
            // Reached only when the switch completes, so an unknown key or a failed parse leaves
            // the file as it was.
            save();
            src.m_288197_(() -> Component.m_237113_("Successfully updated " + key + " to " + value), true);
            return 1;
        } catch (Exception e) {
            src.m_81352_(Component.m_237113_("Invalid value format for " + key));
            return 0;
        }
    }
}
