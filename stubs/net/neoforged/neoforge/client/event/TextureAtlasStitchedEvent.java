// Stand-in for the host's net.neoforged.neoforge.client.event.TextureAtlasStitchedEvent (NeoForge): only what evvovan_lite_map calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.neoforged.bus.api.Event;

public class TextureAtlasStitchedEvent extends Event {
    private final TextureAtlas atlas;

    public TextureAtlasStitchedEvent(TextureAtlas atlas) { this.atlas = atlas; }
    public TextureAtlas getAtlas() { return atlas; }
}
