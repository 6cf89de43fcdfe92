// Stand-in for net.minecraftforge.client.event.InputEvent (Forge 47): keyboard input.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public class InputEvent extends Event {
    public static class Key extends InputEvent {
        /**
         * Only the modifiers can be read back, unlike Forge, which also exposes the key, scan code
         * and action.
         */
        private final int key, scanCode, action, modifiers;

        public Key(int key, int scanCode, int action, int modifiers) {
            this.key = key;
            this.scanCode = scanCode;
            this.action = action;
            this.modifiers = modifiers;
        }

        public int getModifiers() {
            return modifiers;
        }
    }
}
