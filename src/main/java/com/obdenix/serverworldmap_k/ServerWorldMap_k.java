/*
 * Mod entry point: the constructor registers this instance on the mod and Forge event buses, adds
 * a listener that hands the command dispatcher to MapCommands.register, registers network
 * messages, and sets logger flags from the KozhinsLibrary_k config before sending its first debug
 * line.
 */
package com.obdenix.serverworldmap_k;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.obdenix.kozhin_lib_k.KozhinsLibrary_k;
import com.obdenix.kozhin_lib_k.class_library_k.Logger_k;
import com.obdenix.serverworldmap_k.network.Networking;

import net.minecraft.ChatFormatting;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

// The value here should match an entry in the META-INF/mods.toml file
@Mod("serverworldmap_k")
public class ServerWorldMap_k
{

    public static final String MOD_ID = "serverworldmap_k";
    public static final Logger_k LOGGER = new Logger_k();

    /**
     * Used by ServerConfigManager both to read and to write its JSON file; pretty printing keeps
     * that file indented.
     */
    public static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public ServerWorldMap_k(FMLJavaModLoadingContext context) {
        context.getModEventBus().register(this);

        MinecraftForge.EVENT_BUS.register(this);

        MinecraftForge.EVENT_BUS.addListener(this::onRegisterCommands);

        Networking.registerMessages();
        LOGGER.setFlags(KozhinsLibrary_k.CONFIG.isDebugLocal, KozhinsLibrary_k.CONFIG.isInfoLocal, MOD_ID);
        LOGGER.SendToLoggerDebug(MOD_ID + " is set!", ChatFormatting.WHITE);
    }

    public void onRegisterCommands(RegisterCommandsEvent event) {
        MapCommands.register(event.getDispatcher());
    }
}
