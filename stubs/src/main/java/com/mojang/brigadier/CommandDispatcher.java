// Stand-in for com.mojang.brigadier.CommandDispatcher (Brigadier): registers command trees, parses and runs command lines, lists completions.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public synchronized LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    /**
     * Forked and redirected contexts are not run in this stub; Brigadier's execute runs each fork
     * and returns the summed result.
     */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) throw parse.getExceptions().values().iterator().next();
            if (parse.getContext().getNodes().isEmpty()) throw CommandSyntaxException.create("Unknown or incomplete command, see below for error", reader);
            throw CommandSyntaxException.create("Incorrect argument for command", reader);
        }
        CommandContext<S> context = parse.getContext().build(reader.getString());
        if (context.getCommand() == null) throw CommandSyntaxException.create("Unknown or incomplete command, see below for error", reader);
        return context.getCommand().run(context);
    }

    public ParseResults<S> parse(String command, S source) {
        return parseNodes(root, new StringReader(command), new CommandContextBuilder<>(source));
    }

    /**
     * Node redirects are not followed in this stub, unlike Brigadier, whose parse continues at a
     * node's redirect target when more input follows.
     */
    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader originalReader, CommandContextBuilder<S> contextSoFar) {
        S source = contextSoFar.getSource();
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<ParseResults<S>> potentials = new ArrayList<>();
        for (CommandNode<S> child : node.getRelevantNodes(originalReader)) {
            if (!child.canUse(source)) continue;
            CommandContextBuilder<S> context = contextSoFar.copy();
            StringReader reader = new StringReader(originalReader);
            try {
                child.parse(reader, context);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw CommandSyntaxException.create("Expected whitespace to end one argument, but found trailing data", reader);
                }
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            context.withCommand(child.getCommand());
            if (reader.canRead(2)) {
                reader.skip();
                potentials.add(parseNodes(child, reader, context));
            } else {
                potentials.add(new ParseResults<>(context, reader, Map.of()));
            }
        }
        if (!potentials.isEmpty()) {
            potentials.sort((a, b) -> {
                boolean ra = a.getReader().canRead(), rb = b.getReader().canRead();
                if (ra != rb) return ra ? 1 : -1;
                boolean ea = a.getExceptions().isEmpty(), eb = b.getExceptions().isEmpty();
                if (ea != eb) return ea ? -1 : 1;
                return 0;
            });
            return potentials.get(0);
        }
        return new ParseResults<>(contextSoFar, originalReader, errors);
    }

    /** Completions for the last word of the parsed line, from the literals and the arguments' suggestion providers. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        String input = parse.getReader().getString();
        S source = parse.getContext().getSource();
        // Completion here reparses the text before the last space; Brigadier instead uses the
        // nodes and ranges already in the parse results.
        int start = input.lastIndexOf(' ') + 1;
        CommandNode<S> parent = root;
        CommandContextBuilder<S> context = new CommandContextBuilder<>(source);
        if (start > 0) {
            ParseResults<S> prefix = parse(input.substring(0, start - 1), source);
            List<CommandNode<S>> nodes = prefix.getContext().getNodes();
            if (prefix.getReader().canRead() || nodes.isEmpty()) return Suggestions.empty();
            parent = nodes.get(nodes.size() - 1);
            context = prefix.getContext();
        }
        CommandContext<S> ctx = context.build(input);
        List<Suggestions> all = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(source)) continue;
            try {
                all.add(child.listSuggestions(ctx, new SuggestionsBuilder(input, start)).join());
            } catch (CommandSyntaxException ignored) {
            }
        }
        return CompletableFuture.completedFuture(Suggestions.merge(all));
    }
}
