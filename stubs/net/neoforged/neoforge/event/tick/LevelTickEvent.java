// Stand-in for the host's net.neoforged.neoforge.event.tick.LevelTickEvent (NeoForge): only what evvovan_lite_map calls.
package net.neoforged.neoforge.event.tick;

import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

public abstract class LevelTickEvent extends Event {
    public static class Post extends LevelTickEvent {
        public Post(Level level) {}
    }
}
