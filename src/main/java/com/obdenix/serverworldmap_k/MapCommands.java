/*
 * Builds the Brigadier command tree for the map tools and turns each parsed command into a call on
 * RetroGenManager, MapStorage or ServerConfigManager. Each executes lambda reads its arguments
 * back by name, so every name string it reads must match the one given to its argument node. Every
 * branch except config returns a fixed 1, while config returns whatever
 * ServerConfigManager.setFromCommand returns. All retrogen start forms meet in runRetroGen, which
 * picks startRetroGenSafe or startRetroGenFast from the enable_safe_mode flag.
 */
package com.obdenix.serverworldmap_k;

import com.obdenix.serverworldmap_k.cache.MapStorage;
import com.obdenix.serverworldmap_k.core.RetroGenManager;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.Collections;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.DimensionArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

/**
 * Has no state of its own; everything these commands change lives in RetroGenManager, MapStorage
 * or ServerConfigManager.
 */
public class MapCommands {


    /**
     * Called from ServerWorldMap_k.onRegisterCommands with the event's dispatcher, and registers
     * the whole worldmap tree on that dispatcher.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {

        // Several nodes repeat the same requires check with argument 2 as the node above them. The
        // start branch can end after any prefix of its four booleans: omitted flags are passed as
        // false and the range as an empty list. Start bounds can only follow all four booleans, so
        // giving a range means typing every flag.
        dispatcher.register(Commands.m_82127_("worldmap")
                .then(Commands.m_82127_("retrogen")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82127_("stop")
                                .requires(source -> source.m_6761_(2))
                                .executes(ctx -> {
                                    // cancelRetroGen is a static field on RetroGenManager; setting
                                    // it only raises the flag, and the command returns right away
                                    // without waiting for any running job.
                                    RetroGenManager.cancelRetroGen = true;
                                    ctx.getSource().m_288197_(() -> Component.m_237113_("Stopping RetroGen after the current region finishes..."), false);
                                    return 1;
                                })
                        )
                        .then(Commands.m_82127_("start").executes(context -> runRetroGen(context, Collections.emptyList(), false, false, false, false))
                                .then(Commands.m_82129_("replace_existing_chunks", BoolArgumentType.bool()).executes(context -> runRetroGen(context, Collections.emptyList(), BoolArgumentType.getBool(context, "replace_existing_chunks"), false, false, false))
                                        .then(Commands.m_82129_("enable_safe_mode", BoolArgumentType.bool()).executes(context -> runRetroGen(context, Collections.emptyList(), BoolArgumentType.getBool(context, "replace_existing_chunks"), BoolArgumentType.getBool(context, "enable_safe_mode"), false, false))
                                                .then(Commands.m_82129_("force_gen_half_generated_chunks", BoolArgumentType.bool()).executes(context -> runRetroGen(context, Collections.emptyList(), BoolArgumentType.getBool(context, "replace_existing_chunks"), BoolArgumentType.getBool(context, "enable_safe_mode"), BoolArgumentType.getBool(context, "force_gen_half_generated_chunks"), false))
                                                        .then(Commands.m_82129_("this_does_nothing", BoolArgumentType.bool()).executes(context -> runRetroGen(context, Collections.emptyList(), BoolArgumentType.getBool(context, "replace_existing_chunks"), BoolArgumentType.getBool(context, "enable_safe_mode"), BoolArgumentType.getBool(context, "force_gen_half_generated_chunks"), BoolArgumentType.getBool(context, "this_does_nothing")))
                                                                .then(Commands.m_82129_("minRX", IntegerArgumentType.integer())
                                                                        .then(Commands.m_82129_("minRZ", IntegerArgumentType.integer())
                                                                                .then(Commands.m_82129_("maxRX", IntegerArgumentType.integer())
                                                                                        .then(Commands.m_82129_("maxRZ", IntegerArgumentType.integer())
                                                                                                .executes(context -> {
                                                                                                    // The bounds are reachable only after all four
                                                                                                    // booleans, so every getBool call in this lambda
                                                                                                    // finds its argument present.
                                                                                                    int minX = IntegerArgumentType.getInteger(context, "minRX");
                                                                                                    int minZ = IntegerArgumentType.getInteger(context, "minRZ");
                                                                                                    int maxX = IntegerArgumentType.getInteger(context, "maxRX");
                                                                                                    int maxZ = IntegerArgumentType.getInteger(context, "maxRZ");
                                                                                                    boolean replace = BoolArgumentType.getBool(context, "replace_existing_chunks");
                                                                                                    boolean safe = BoolArgumentType.getBool(context, "enable_safe_mode");
                                                                                                    boolean forceGen = BoolArgumentType.getBool(context, "force_gen_half_generated_chunks");
                                                                                                    // The this_does_nothing value is passed on as the
                                                                                                    // forceGenAlt argument to whichever RetroGenManager
                                                                                                    // start method runRetroGen picks.
                                                                                                    boolean forceGenAlt = BoolArgumentType.getBool(context, "this_does_nothing");

                                                                                                    // The bounds become two ChunkPos values, min corner
                                                                                                    // first and max corner second, in the order they
                                                                                                    // were typed; nothing here sorts or scales them, so
                                                                                                    // minRX 3 with maxRX -2 is passed exactly as 3 and
                                                                                                    // -2.
                                                                                                    List<ChunkPos> range = List.of(new ChunkPos(minX, minZ), new ChunkPos(maxX, maxZ));

                                                                                                    // The bounded form still goes through runRetroGen,
                                                                                                    // so enable_safe_mode chooses between the two start
                                                                                                    // methods just as in the shorter forms.
                                                                                                    return runRetroGen(context, range, replace, safe, forceGen, forceGenAlt);
                                                                                                })
                                                                                        )
                                                                                )
                                                                        )
                                                                )))))))
                        .then(Commands.m_82127_("delete")
                                .requires(source -> source.m_6761_(2))
                                .then(Commands.m_82127_("region")
                                        .then(Commands.m_82129_("dimension", DimensionArgument.m_88805_())
                                                .then(Commands.m_82129_("rx1", IntegerArgumentType.integer())
                                                        .then(Commands.m_82129_("rz1", IntegerArgumentType.integer())
                                                                .executes(ctx -> {
                                                                    ServerLevel dim = DimensionArgument.m_88808_(ctx, "dimension");
                                                                    int rx1 = IntegerArgumentType.getInteger(ctx, "rx1");
                                                                    int rz1 = IntegerArgumentType.getInteger(ctx, "rz1");
                                                                    // The single-region form repeats rx1 and rz1 as both
                                                                    // corners, so deleteRegions gets a one-region
                                                                    // rectangle, e.g. rx1 4, rz1 -2 becomes 4,-2 to
                                                                    // 4,-2.
                                                                    int count = MapStorage.deleteRegions(dim, rx1, rz1, rx1, rz1);
                                                                    // deleteRegions has returned before the message is
                                                                    // built, so the count reflects the finished call; a
                                                                    // result of 0 is reported as "Deleted 0 region(s).".
                                                                    ctx.getSource().m_288197_(() -> Component.m_237113_("Deleted " + count + " region(s)."), false);
                                                                    return 1;
                                                                })
                                                                .then(Commands.m_82129_("rx2", IntegerArgumentType.integer())
                                                                        .then(Commands.m_82129_("rz2", IntegerArgumentType.integer())
                                                                                .executes(ctx -> {
                                                                                    ServerLevel dim = DimensionArgument.m_88808_(ctx, "dimension");
                                                                                    int rx1 = IntegerArgumentType.getInteger(ctx, "rx1");
                                                                                    int rz1 = IntegerArgumentType.getInteger(ctx, "rz1");
                                                                                    int rx2 = IntegerArgumentType.getInteger(ctx, "rx2");
                                                                                    int rz2 = IntegerArgumentType.getInteger(ctx, "rz2");
                                                                                    // Corners go through in typed order; no min/max
                                                                                    // ordering is applied here, unlike the chunkgen
                                                                                    // region range.
                                                                                    int count = MapStorage.deleteRegions(dim, rx1, rz1, rx2, rz2);
                                                                                    ctx.getSource().m_288197_(() -> Component.m_237113_("Deleted " + count + " region(s)."), false);
                                                                                    return 1;
                                                                                })
                                                                        ))))))
                        )

                        .then(Commands.m_82127_("rebuild")
                                .requires(source -> source.m_6761_(2))
                                .then(Commands.m_82127_("index_file")
                                        .requires(source -> source.m_6761_(2))
                                        .executes(ctx -> {
                                            // The player is read on the command's own thread and
                                            // captured by the worker, which uses it both for the
                                            // rebuild argument and for the completion message.
                                            ServerPlayer player = ctx.getSource().m_81375_();
                                            ctx.getSource().m_288197_(() -> Component.m_237113_("Rebuilding Server Map Index..."), false);
                                            // The rebuild runs on a fresh Thread, so the command
                                            // returns 1 immediately and the completion message
                                            // arrives later; running the command again before the
                                            // first rebuild ends starts a second thread alongside
                                            // it.
                                            new Thread(() -> {
                                                MapStorage.SERVER_INDEX.rebuildFromDisk(player.f_8924_);
                                                // Sent from the worker thread only after
                                                // rebuildFromDisk returns; if that call throws, the
                                                // thread ends and this message is never sent.
                                                player.m_213846_(Component.m_237113_("Server Index Rebuilt!"));
                                            }).start();
                                            return 1;
                                        })
                                )
                                .then(Commands.m_82129_("flags", StringArgumentType.string())
                                        .suggests((ctx, builder) -> SharedSuggestionProvider.m_82967_(new String[]{"-biome_tags", "-structure_tags", "-both"}, builder))
                                        .then(Commands.m_82129_("dimension", DimensionArgument.m_88805_())
                                                .then(Commands.m_82129_("rx1", IntegerArgumentType.integer())
                                                        .then(Commands.m_82129_("rz1", IntegerArgumentType.integer())
                                                                .executes(ctx -> {
                                                                    // flags is a single word or a quoted string; the
                                                                    // suggestions offer -biome_tags, -structure_tags and
                                                                    // -both, but Brigadier suggestions do not restrict
                                                                    // input, so any string reaches startRebuildFast
                                                                    // without a check here.
                                                                    String flags = StringArgumentType.getString(ctx, "flags");
                                                                    ServerLevel dim = DimensionArgument.m_88808_(ctx, "dimension");
                                                                    int rx1 = IntegerArgumentType.getInteger(ctx, "rx1");
                                                                    int rz1 = IntegerArgumentType.getInteger(ctx, "rz1");
                                                                    // Single-region form: rx1 and rz1 are used as both
                                                                    // corners, and the player comes from the source's
                                                                    // m_230896_ call.
                                                                    RetroGenManager.startRebuildFast(dim, ctx.getSource().m_230896_(), rx1, rz1, rx1, rz1, flags);
                                                                    return 1;
                                                                })
                                                                .then(Commands.m_82129_("rx2", IntegerArgumentType.integer())
                                                                        .then(Commands.m_82129_("rz2", IntegerArgumentType.integer())
                                                                                .executes(ctx -> {
                                                                                    String flags = StringArgumentType.getString(ctx, "flags");
                                                                                    ServerLevel dim = DimensionArgument.m_88808_(ctx, "dimension");
                                                                                    int rx1 = IntegerArgumentType.getInteger(ctx, "rx1");
                                                                                    int rz1 = IntegerArgumentType.getInteger(ctx, "rz1");
                                                                                    int rx2 = IntegerArgumentType.getInteger(ctx, "rx2");
                                                                                    int rz2 = IntegerArgumentType.getInteger(ctx, "rz2");
                                                                                    // Two-corner form: the corners are passed in typed
                                                                                    // order along with the same flags string.
                                                                                    RetroGenManager.startRebuildFast(dim, ctx.getSource().m_230896_(), rx1, rz1, rx2, rz2, flags);
                                                                                    return 1;
                                                                                })
                                                                        ))))))
                        )
                        .then(Commands.m_82127_("config")
                                .requires(source -> source.m_6761_(2))
                                .then(Commands.m_82129_("key", StringArgumentType.string())
                                        .suggests((ctx, builder) -> SharedSuggestionProvider.m_82967_(new String[]{
                                                "mapgenerator.useMutiThreadedLoading",
                                                "mapgenerator.threadpoolSize",
                                                "mapgenerator.chunkQueueSize",
                                                "mapgenerator.biomeGridSize",
                                                "server.playerSyncFps"
                                        }, builder))
                                        .then(Commands.m_82129_("value", StringArgumentType.greedyString())
                                                .executes(ctx -> {
                                                    // key is a single word or a quoted string, and dots
                                                    // are allowed in an unquoted word, so the suggested
                                                    // keys need no quotes; value is greedy and takes the
                                                    // rest of the line, spaces included, e.g. config
                                                    // server.playerSyncFps 10.
                                                    String key = StringArgumentType.getString(ctx, "key");
                                                    String value = StringArgumentType.getString(ctx, "value");
                                                    // The command result is setFromCommand's return: 1
                                                    // on success, 0 for an unknown key or a value that
                                                    // fails to apply.
                                                    return ServerConfigManager.setFromCommand(ctx.getSource(), key, value);
                                                })
                                        )))
                .then(Commands.m_82127_("chunkgen")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82127_("with_radius")
                                .then(Commands.m_82129_("cx", IntegerArgumentType.integer())
                                        .then(Commands.m_82129_("cz", IntegerArgumentType.integer())
                                                .then(Commands.m_82129_("radius", IntegerArgumentType.integer())
                                                        .executes(ctx -> {
                                                            int cx = IntegerArgumentType.getInteger(ctx, "cx");
                                                            int cz = IntegerArgumentType.getInteger(ctx, "cz");
                                                            // The area is a square from cx - radius to cx +
                                                            // radius on both axes, e.g. cx 10, cz -4, radius 3
                                                            // gives x 7 to 13 and z -7 to -1; radius has no
                                                            // bounds, so a negative radius passes mins larger
                                                            // than maxes.
                                                            int radius = IntegerArgumentType.getInteger(ctx, "radius");

                                                            RetroGenManager.startForceChunkGen(ctx.getSource().m_81372_(), ctx.getSource().m_230896_(), cx - radius, cz - radius, cx + radius, cz + radius);
                                                            return 1;
                                                        })))))
                        .then(Commands.m_82127_("with_region_range")
                                .then(Commands.m_82129_("rx1", IntegerArgumentType.integer())
                                        .then(Commands.m_82129_("rz1", IntegerArgumentType.integer())
                                                .then(Commands.m_82129_("rx2", IntegerArgumentType.integer())
                                                        .then(Commands.m_82129_("rz2", IntegerArgumentType.integer())
                                                                .executes(ctx -> {
                                                                    int rx1 = IntegerArgumentType.getInteger(ctx, "rx1");
                                                                    int rz1 = IntegerArgumentType.getInteger(ctx, "rz1");
                                                                    int rx2 = IntegerArgumentType.getInteger(ctx, "rx2");
                                                                    int rz2 = IntegerArgumentType.getInteger(ctx, "rz2");

                                                                    // Region coordinates to chunk coordinates (32 chunks per region)
                                                                    int minCx = Math.min(rx1, rx2) << 5;
                                                                    // Taking min and max first makes the corner order
                                                                    // irrelevant, and the +31 reaches the last chunk of
                                                                    // the max region; e.g. rx1 1, rx2 -1 gives minCx =
                                                                    // -1 << 5 = -32 and maxCx = (1 << 5) + 31 = 63,
                                                                    // which is 96 chunk columns.
                                                                    int maxCx = (Math.max(rx1, rx2) << 5) + 31;
                                                                    int minCz = Math.min(rz1, rz2) << 5;
                                                                    int maxCz = (Math.max(rz1, rz2) << 5) + 31;

                                                                    // Both chunkgen forms end in the same
                                                                    // startForceChunkGen call, always with chunk
                                                                    // coordinates rather than region coordinates.
                                                                    RetroGenManager.startForceChunkGen(ctx.getSource().m_81372_(), ctx.getSource().m_230896_(), minCx, minCz, maxCx, maxCz);
                                                                    return 1;
                                                                })))))
                        )
                        .then(Commands.m_82127_("stop")
                                .requires(source -> source.m_6761_(2))
                                .executes(ctx -> {
                                    // Same flag and same message as the retrogen stop branch, so
                                    // either stop command sets the one shared cancelRetroGen
                                    // field.
                                    RetroGenManager.cancelRetroGen = true;
                                    ctx.getSource().m_288197_(() -> Component.m_237113_("Stopping RetroGen after the current region finishes..."), false);
                                    return 1;
                                })
                        )));
    }

    /**
     * Shared by every retrogen start form; range is either empty or the two typed corners. The
     * player comes from m_230896_ and the level from m_81372_ on the source; isSafe alone selects
     * the start method, while replace, forceGen and forceGenAlt are passed unchanged to either
     * one.
     */
    private static int runRetroGen(CommandContext<CommandSourceStack> context, List<ChunkPos> range, boolean replace, boolean isSafe, boolean forceGen, boolean forceGenAlt) {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.m_230896_();
        ServerLevel level = source.m_81372_();

        // isSafe is the enable_safe_mode argument, which is false in the forms that omit it.
        if (isSafe) {
            RetroGenManager.startRetroGenSafe(level, player, range, replace, forceGen, forceGenAlt);
        } else {
            RetroGenManager.startRetroGenFast(level, player, range, replace, forceGen, forceGenAlt);
        }

        // Returns 1 whichever start method ran.
        return 1;
    }
}
