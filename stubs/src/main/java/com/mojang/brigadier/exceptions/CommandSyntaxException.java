// Stand-in for com.mojang.brigadier.exceptions.CommandSyntaxException (Brigadier): a command line that cannot be parsed or run.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.Message;
import com.mojang.brigadier.StringReader;

public class CommandSyntaxException extends Exception {
    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(Message message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(Message message, String input, int cursor) {
        // Stack traces are never recorded here, while Brigadier records them unless its static
        // switch is off.
        super(message.getString(), null, false, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    /** Host helper: an error with the reader's position. */
    public static CommandSyntaxException create(String text, StringReader reader) {
        return new CommandSyntaxException(new LiteralMessage(text), reader.getString(), reader.getCursor());
    }

    @Override
    public String getMessage() {
        String context = getContext();
        return context == null ? message.getString() : message.getString() + " at position " + cursor + ": " + context;
    }

    /** Up to 10 characters before the error, then <--[HERE]. */
    public String getContext() {
        if (input == null || cursor < 0) return null;
        int c = Math.min(input.length(), cursor);
        return (c > 10 ? "..." : "") + input.substring(Math.max(0, c - 10), c) + "<--[HERE]";
    }

    public int getCursor() {
        return cursor;
    }
}
