// Stand-in for net.minecraft.commands.CommandSourceStack (Minecraft 1.20.1): who runs a command, where, with which permission; feedback goes to its output.
package net.minecraft.commands;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack implements SharedSuggestionProvider {
    /** Host: an output that prints each message as "[chat] text". */
    public static final CommandSource HOST_PRINTER = message -> System.out.println("[chat] " + message.getString());

    private final CommandSource output;
    private final ServerPlayer player;
    private final MinecraftServer server;
    private final ServerLevel level;
    private final int permissionLevel;

    /** Host: a player's source on the server (output, level and permission are the player's). */
    public CommandSourceStack(ServerPlayer player) {
        this.output = player::m_213846_;
        this.player = player;
        this.server = player.f_8924_;
        this.level = null;
        this.permissionLevel = 0;
    }

    /** Host: a source without a player (the client's command source, the console). */
    public CommandSourceStack(CommandSource output, MinecraftServer server, ServerLevel level, int permissionLevel) {
        this.output = output;
        this.player = null;
        this.server = server;
        this.level = level;
        this.permissionLevel = permissionLevel;
    }

    /** hasPermission */
    @Override
    public boolean m_6761_(int level) {
        return player != null ? player.m_20310_(level) : permissionLevel >= level;
    }

    /** sendSuccess */
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) {
        if (output.m_6999_()) output.m_213846_(message.get());
    }

    /** sendFailure (red) */
    public void m_81352_(Component message) {
        if (output.m_7028_()) output.m_213846_(Component.m_237119_().m_7220_(message).m_130940_(ChatFormatting.RED));
    }

    /** getServer */
    public MinecraftServer m_81377_() {
        return server;
    }

    /** getLevel */
    public ServerLevel m_81372_() {
        return player != null ? (ServerLevel) player.m_9236_() : level;
    }

    /** getPlayer */
    public ServerPlayer m_230896_() {
        return player;
    }

    /** getPlayerOrException */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException(new LiteralMessage("A player is required to run this command here"));
        return player;
    }
}
