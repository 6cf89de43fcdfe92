// Stand-in for com.mojang.brigadier.tree.LiteralCommandNode (Brigadier): a fixed word.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        super(command, requirement);
        this.literal = literal;
    }

    @Override
    public String getName() {
        return literal;
    }

    @Override
    public void parse(StringReader reader, CommandContextBuilder<S> contextBuilder) throws CommandSyntaxException {
        int start = reader.getCursor();
        String s = reader.getString();
        int end = start + literal.length();
        if (s.startsWith(literal, start) && (end == s.length() || s.charAt(end) == ' ')) {
            reader.setCursor(end);
            // No text range is recorded, unlike Brigadier, which passes the start and end with the
            // node.
            contextBuilder.withNode(this);
            return;
        }
        throw CommandSyntaxException.create("Expected literal " + literal, reader);
    }

    @Override
    public CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        if (literal.toLowerCase(Locale.ROOT).startsWith(builder.getRemainingLowerCase())) builder.suggest(literal);
        return builder.buildFuture();
    }
}
