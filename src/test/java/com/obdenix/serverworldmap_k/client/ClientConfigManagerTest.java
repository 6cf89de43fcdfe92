/*
 * Checks the /worldmap_client config command: values are written to the client JSON file, read
 * back into the static settings at the next start, and bad input is reported without changing
 * anything. Both tests share one host. The first test restarts it after overwriting the statics,
 * so matching values afterwards can only have come from the file.
 */
package com.obdenix.serverworldmap_k.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubhost.Host;

class ClientConfigManagerTest {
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

    /**
     * Parses the client config file as it is on disk at the time of the call.
     */
    private static JsonObject file() throws Exception {
        return JsonParser.parseString(Files.readString(dir.resolve("config/serverworldmap_k_client.json"))).getAsJsonObject();
    }

    @Test
    void configCommandsAreSavedAndLoadedAtTheNextStart() throws Exception {
        host.line("/worldmap_client config global render_distance 500");
        host.line("/worldmap_client config global map_ping_color #FF0000");
        host.line("/worldmap_client config map y_offset 7");
        host.line("/worldmap_client config player_color Player2 #00FF00");
        host.line("/worldmap_client config player_ping name opacity 0.5");
        host.line("/worldmap_client config waypoint_marker global y_offset 2");
        JsonObject json = file();
        assertEquals(500, json.get("global.render_distance").getAsInt());
        // #FF0000 is stored as the plain integer 0xFF0000, with no alpha byte.
        assertEquals(0xFF0000, json.get("global.map_ping_color").getAsInt());
        // The "map y_offset" command is stored under the longer player_layer_mode_mapper key.
        assertEquals(7, json.get("map.player_layer_mode_mapper_y_offset").getAsInt());
        assertEquals(0x00FF00, json.getAsJsonObject("player_colors").get("Player2").getAsInt());
        assertEquals(0.5f, json.get("player_ping.name.opacity").getAsFloat());
        // "global" multiplies each component's own value (defaults 1, 2, 5)
        assertEquals(2.0f, json.get("waypoint_marker.shape.y_offset").getAsFloat());
        assertEquals(4.0f, json.get("waypoint_marker.name.y_offset").getAsFloat());
        assertEquals(10.0f, json.get("waypoint_marker.info.y_offset").getAsFloat());
        assertTrue(host.chat.contains("Applied global modifier to all components in waypoint_marker"), host.chat.toString());

        // The next start reads the file back.
        host.stop();
        // Sets the statics to other values while the host is stopped, so matching values after the
        // restart must come from the file.
        ClientConfigManager.globalRenderDistance = 15000;
        ClientConfigManager.mapPingColor = 0xFFFFAA00;
        ClientConfigManager.playerColors.clear();
        WaypointRenderer.CFG_WAYPOINTS.info.yOffset = 5.0F;
        host = Host.start(dir.toString());
        assertEquals(500, ClientConfigManager.globalRenderDistance);
        assertEquals(0xFF0000, ClientConfigManager.mapPingColor);
        assertEquals(7, ClientCaveMapper.playerLayerYOffset);
        assertEquals(0x00FF00, ClientConfigManager.playerColors.get("Player2"));
        // 10 is the default 5 multiplied by the global y_offset of 2, not the 5.0 set just above.
        assertEquals(10.0F, WaypointRenderer.CFG_WAYPOINTS.info.yOffset);
    }

    @Test
    void badValuesAreRefusedAndLeaveTheConfigAlone() throws Exception {
        // Kept so that the refused colour can be shown not to have replaced it.
        int before = ClientConfigManager.mapPingColor;
        host.chat.clear();
        host.line("/worldmap_client config global map_ping_color red");
        host.line("/worldmap_client config player_color Player3 0xGG0000");
        host.line("/worldmap_client config global render_distance far");
        host.line("/worldmap_client config map_ping shape scale big");
        host.line("/worldmap_client config map_ping global opacity half");
        // Each refused command produces exactly one chat line, in order, and nothing else is said.
        assertEquals(java.util.List.of("Invalid hex format. Use #RRGGBB or 0xRRGGBB", "Invalid hex format. Use #RRGGBB or 0xRRGGBB",
                "Invalid value format for global.render_distance", "Invalid value format for map_ping.shape.scale",
                "Invalid value format for map_ping.global.opacity"), host.chat);
        assertEquals(before, ClientConfigManager.mapPingColor);
        assertTrue(!ClientConfigManager.playerColors.containsKey("Player3"));
        // The refused global opacity leaves the shape's opacity at 1.0.
        assertEquals(1.0F, WaypointRenderer.CFG_MAP_PINGS.shape.opacity);
    }
}
