// Stand-in for the host's net.neoforged.neoforge.client.event.InputEvent (NeoForge): only what evvovan_lite_map calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class InputEvent extends Event {
    public static class Key extends InputEvent {
        private final int key, action;

        /**
         * Scan code and modifiers are dropped in this stub.
         */
        public Key(int key, int scanCode, int action, int modifiers) {
            this.key = key;
            this.action = action;
        }

        public int getKey() { return key; }
        public int getAction() { return action; }
    }
}
