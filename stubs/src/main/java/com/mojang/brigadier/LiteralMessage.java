// Stand-in for com.mojang.brigadier.LiteralMessage (Brigadier): a plain text message.
package com.mojang.brigadier;

public class LiteralMessage implements Message {
    private final String text;

    public LiteralMessage(String text) {
        this.text = text;
    }

    @Override
    public String getString() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
