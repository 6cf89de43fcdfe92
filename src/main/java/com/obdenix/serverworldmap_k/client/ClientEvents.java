/*
 * Wires the client side of the map into Forge. On the mod bus it loads the client config during
 * client setup and registers two key mappings. On the Forge bus it builds the /worldmap_client
 * config command tree, whose leaves call ClientConfigManager.setFromCommand or set color fields
 * and save directly, and it handles key presses. The map key clears the dummy dimension and
 * preview path, then opens MapScreen. The ping key raycasts from the player and sends a
 * C2SPingPacket with the hit point, or sends a clear packet in the other branch.
 */
package com.obdenix.serverworldmap_k.client;

import com.obdenix.serverworldmap_k.cache.ClientMapStorage;
import com.obdenix.serverworldmap_k.cache.PreviewMapStorage;
import com.obdenix.serverworldmap_k.client.gui.MapScreen;
import com.obdenix.serverworldmap_k.network.Networking;
import com.obdenix.serverworldmap_k.network.packets.C2SPingPacket;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "serverworldmap_k", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ClientEvents {
    // Default keys: M opens the map, 1 pings
    public static final KeyMapping OPEN_MAP_KEY = new KeyMapping("key.serverworldmap_k.open_map",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_M, "key.categories.serverworldmap_k");
    /**
     * Both mappings are created at class load but only take effect once registerKeybindings hands
     * them to the event.
     */
    public static final KeyMapping PING_KEY = new KeyMapping("key.serverworldmap_k.ping",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_1, "key.categories.serverworldmap_k");

    // Load the config purely on the client
    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Runs once at client setup, so the values from the file are in memory before any command
        // can change them.
        ClientConfigManager.load();
    }

    @SubscribeEvent
    public static void registerKeybindings(RegisterKeyMappingsEvent event) {
        event.register(OPEN_MAP_KEY);
        event.register(PING_KEY);
    }

    @Mod.EventBusSubscriber(modid = "serverworldmap_k", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
    public static class ForgeEvents {

        @SubscribeEvent
        public static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
            // Every subcommand hangs under this root literal and its "config" child, which is
            // attached at the end.
            LiteralArgumentBuilder<CommandSourceStack> cmd = Commands.m_82127_("worldmap_client");

            LiteralArgumentBuilder<CommandSourceStack> configCmd = Commands.m_82127_("config");

            // render_distance goes through the registry; map_ping_color skips it and parses the
            // hex text here.
            configCmd.then(Commands.m_82127_("global")
                    .then(Commands.m_82127_("render_distance")
                            .then(Commands.m_82129_("value", StringArgumentType.greedyString())
                                    .executes(ctx -> ClientConfigManager.setFromCommand(ctx.getSource(), "global.render_distance", StringArgumentType.getString(ctx, "value")))))
                    .then(Commands.m_82127_("map_ping_color")
                            .then(Commands.m_82129_("value", StringArgumentType.greedyString())
                                    .executes(ctx -> {
                                        String hex = StringArgumentType.getString(ctx, "value");
                                        try {
                                            // '#' is turned into "0x" for Integer.decode:
                                            // "#FF8800" becomes 0xFF8800 = 16746496. Values above
                                            // 0x7FFFFFFF, such as 0xFFFF8800, make decode throw
                                            // and land in the catch.
                                            ClientConfigManager.mapPingColor = Integer.decode(hex.replace("#", "0x"));
                                            // Saved immediately, since this path bypasses
                                            // setFromCommand.
                                            ClientConfigManager.save();
                                            ctx.getSource().m_288197_(() -> Component.m_237113_("Set map_ping_color to " + hex), false);
                                            return 1;
                                        } catch (Exception e) {
                                            ctx.getSource().m_81352_(Component.m_237113_("Invalid hex format. Use #RRGGBB or 0xRRGGBB"));
                                            return 0;
                                        }
                                    }))));

            // The short command path maps onto the longer registry key
            // "map.player_layer_mode_mapper_y_offset".
            configCmd.then(Commands.m_82127_("map")
                    .then(Commands.m_82127_("y_offset")
                            .then(Commands.m_82129_("value", StringArgumentType.greedyString())
                                    .executes(ctx -> ClientConfigManager.setFromCommand(ctx.getSource(), "map.player_layer_mode_mapper_y_offset", StringArgumentType.getString(ctx, "value"))))));

            // player_color command
            configCmd.then(Commands.m_82127_("player_color")
                    .then(Commands.m_82129_("player_name", StringArgumentType.word())
                            .then(Commands.m_82129_("hex_color", StringArgumentType.greedyString())
                                    .executes(ctx -> {
                                        String name = StringArgumentType.getString(ctx, "player_name");
                                        String hex = StringArgumentType.getString(ctx, "hex_color");
                                        try {
                                            // put replaces any earlier override for the same name;
                                            // names are matched as exact strings.
                                            ClientConfigManager.playerColors.put(name, Integer.decode(hex.replace("#", "0x")));
                                            ClientConfigManager.save();
                                            ctx.getSource().m_288197_(() -> Component.m_237113_("Set color for " + name + " to " + hex), false);
                                            return 1;
                                        } catch (Exception e) {
                                            ctx.getSource().m_81352_(Component.m_237113_("Invalid hex format. Use #RRGGBB or 0xRRGGBB"));
                                            return 0;
                                        }
                                    }))));

            // These three arrays generate the marker subcommands: info and name get four
            // properties each, shape five and global three, so each marker has 16 leaves and the
            // four markers have 64.
            String[] markers = {"map_ping", "player_ping", "waypoint_marker", "player_marker"};
            String[] components = {"info", "name", "shape", "global"};
            String[] properties = {"disable", "opacity", "scale", "y_offset", "type"};

            for (String marker : markers) {
                LiteralArgumentBuilder<CommandSourceStack> markerCmd = Commands.m_82127_(marker);

                for (String comp : components) {
                    LiteralArgumentBuilder<CommandSourceStack> compCmd = Commands.m_82127_(comp);

                    for (String prop : properties) {
                        // Filter out invalid combos (e.g. global.type doesn't exist)
                        if (prop.equals("type") && !comp.equals("shape")) continue;
                        if (prop.equals("disable") && comp.equals("global")) continue;

                        LiteralArgumentBuilder<CommandSourceStack> propCmd = Commands.m_82127_(prop)
                                .then(Commands.m_82129_("value", StringArgumentType.greedyString())
                                        .executes(ctx -> {
                                            String val = StringArgumentType.getString(ctx, "value");
                                            // Builds the same dotted key the registry uses, for
                                            // example "player_ping.global.opacity", which
                                            // setFromCommand treats as a modifier on all
                                            // components.
                                            String fullKey = marker + "." + comp + "." + prop;
                                            return ClientConfigManager.setFromCommand(ctx.getSource(), fullKey, val);
                                        }));
                        compCmd.then(propCmd);
                    }
                    markerCmd.then(compCmd);
                }
                configCmd.then(markerCmd);
            }

            cmd.then(configCmd);
            // Registered on the client command dispatcher, so the tree is not sent to the server.
            event.getDispatcher().register(cmd);
        }

        @SubscribeEvent
        public static void onKeyInput(InputEvent.Key event) {
            // The map key is checked once per event, while the ping key below is polled in a loop
            // until the call returns false.
            if (OPEN_MAP_KEY.m_90859_()) {
                // Both are cleared before MapScreen is constructed.
                ClientMapStorage.setDummyDimension(null);
                PreviewMapStorage.setPreviewPath(null);
                Minecraft.m_91087_().m_91152_(new MapScreen());
            }

            while (PING_KEY.m_90859_()) {
                Minecraft mc = Minecraft.m_91087_();
                // Skips this press when either field is null, and the loop keeps polling.
                if (mc.f_91074_ == null || mc.f_91073_ == null) continue;

                if (mc.f_91074_.m_6144_()) {
                    // A clear request: zero coordinates, an empty dimension string, the flag set
                    // to true and face 0.
                    Networking.INSTANCE.sendToServer(new C2SPingPacket(0.0, 0.0, 0.0, "", true, 1, (byte) 0));
                    mc.f_91074_.m_5661_(Component.m_237113_("§ePing Cleared!"), true);
                } else {
                    // The option value times 16.0 sets the ray length; a value of 12 gives 192.0.
                    double maxDistance = mc.f_91066_.m_231984_().m_231551_() * 16.0;
                    HitResult hitResult = mc.f_91074_.m_19907_(maxDistance, 1.0F, false);

                    // A miss sends nothing.
                    if (hitResult.m_6662_() != HitResult.Type.MISS) {
                        Vec3 pos = hitResult.m_82450_();
                        String dimStr = mc.f_91073_.m_46472_().m_135782_().toString();

                        // Non-block hits keep the default face byte 1; block hits use the index
                        // that m_122411_ returns for the hit side.
                        byte face = 1;
                        if (hitResult instanceof BlockHitResult blockHit) {
                            face = (byte) blockHit.m_82434_().m_122411_();
                        }

                        // Sends the exact hit point and the dimension id string, with the flag
                        // false, so this is a new ping rather than a clear.
                        Networking.INSTANCE.sendToServer(new C2SPingPacket(pos.f_82479_, pos.f_82480_, pos.f_82481_, dimStr, false, 1, face));
                    }
                }
            }
        }
    }
}
