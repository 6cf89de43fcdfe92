// Stand-in for net.minecraft.commands.arguments.DimensionArgument (Minecraft 1.20.1): a dimension id, resolved to the server's level.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public class DimensionArgument implements ArgumentType<ResourceLocation> {
    /** dimension */
    public static DimensionArgument m_88805_() {
        return new DimensionArgument();
    }

    /** getDimension */
    public static ServerLevel m_88808_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        ResourceLocation id = context.getArgument(name, ResourceLocation.class);
        MinecraftServer server = context.getSource().m_81377_();
        ServerLevel level = server == null ? null : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
        if (level == null) throw new CommandSyntaxException(new LiteralMessage("Unknown dimension '" + id + "'"));
        return level;
    }

    @Override
    public ResourceLocation parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && isAllowed(reader.peek())) reader.skip();
        ResourceLocation id = ResourceLocation.tryParse(reader.getString().substring(start, reader.getCursor()));
        if (id == null) {
            reader.setCursor(start);
            throw CommandSyntaxException.create("Invalid ID", reader);
        }
        return id;
    }

    private static boolean isAllowed(char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || c == '_' || c == ':' || c == '/' || c == '.' || c == '-';
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        // Only a CommandSourceStack with a server gets suggestions, and ids are matched as plain
        // strings from their start. The 1.20.1 class accepts any SharedSuggestionProvider and also
        // matches the path alone, so typing overworld finds minecraft:overworld.
        if (!(context.getSource() instanceof CommandSourceStack source) || source.m_81377_() == null) return Suggestions.empty();
        List<String> ids = source.m_81377_().m_129784_().stream().map(k -> k.m_135782_().toString()).sorted().toList();
        return SharedSuggestionProvider.m_82967_(ids.toArray(new String[0]), builder);
    }
}
