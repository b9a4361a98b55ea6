// Stand-in for the host's net.minecraft.client.renderer.texture.TextureManager (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();

    public synchronized void register(ResourceLocation location, AbstractTexture texture) {
        AbstractTexture old = byPath.put(location, texture);
        if (old != null && old != texture) old.close();
    }

    public synchronized AbstractTexture getTexture(ResourceLocation location) {
        AbstractTexture texture = byPath.get(location);
        if (texture == null) {
            // Unknown locations load from the classpath as a DynamicTexture, or a plain magenta
            // 16x16 on failure, unlike Minecraft's resource manager and checkered missing texture.
            texture = location.equals(TextureAtlas.LOCATION_BLOCKS) ? new TextureAtlas(location) : load(location);
            byPath.put(location, texture);
        }
        return texture;
    }

    private static AbstractTexture load(ResourceLocation location) {
        try (InputStream in = TextureManager.class.getResourceAsStream("/assets/" + location.getNamespace() + "/" + location.getPath())) {
            if (in != null) return new DynamicTexture(NativeImage.read(in.readAllBytes()));
        } catch (IOException ignored) {
        }
        NativeImage missing = new NativeImage(16, 16, false);
        missing.fillRect(0, 0, 16, 16, 0xFFFF00FF);
        return new DynamicTexture(missing);
    }

    public void bindForSetup(ResourceLocation location) {}

    public synchronized void release(ResourceLocation location) {
        AbstractTexture texture = byPath.remove(location);
        if (texture != null) texture.close();
    }
}
