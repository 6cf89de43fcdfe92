// Stand-in for com.mojang.blaze3d.platform.InputConstants (Minecraft 1.20.1): input keys by type and GLFW code.
package com.mojang.blaze3d.platform;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InputConstants {
    private InputConstants() {}

    public enum Type {
        KEYSYM;

        private final Map<Integer, Key> keys = new ConcurrentHashMap<>();

        /** getOrCreate: the one Key of this type with that code. */
        public Key m_84895_(int code) {
            return keys.computeIfAbsent(code, c -> new Key(this, c));
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;

        private Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        /** getValue: the GLFW code. */
        public int m_84873_() {
            return value;
        }

        @Override
        public String toString() {
            return type + ":" + value;
        }
    }
}
