// Stand-in for com.mojang.blaze3d.platform.InputConstants (Minecraft 1.20.1): input keys by type and GLFW code.
package com.mojang.blaze3d.platform;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InputConstants {
    public static final int KEY_ESCAPE = 256;

    private InputConstants() {}

    /** Looks a keyboard key up by GLFW code. */
    public static Key m_84827_(int keyCode, int scanCode) {
        return keyCode == -1 ? Type.SCANCODE.m_84895_(scanCode) : Type.KEYSYM.m_84895_(keyCode);
    }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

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

        /** getType */
        public Type m_84868_() {
            return type;
        }

        @Override
        public String toString() {
            return type + ":" + value;
        }
    }
}
