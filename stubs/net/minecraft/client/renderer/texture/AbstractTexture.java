// Stand-in for the host's net.minecraft.client.renderer.texture.AbstractTexture (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.client.renderer.texture;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractTexture implements AutoCloseable {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private final int id = NEXT_ID.getAndIncrement();

    public int getId() { return id; }

    @Override
    public void close() {}
}
