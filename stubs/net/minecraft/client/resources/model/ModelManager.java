// Stand-in for the host's net.minecraft.client.resources.model.ModelManager (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.block.BlockModelShaper;

public class ModelManager {
    private final BlockModelShaper blockModelShaper = new BlockModelShaper();

    public BlockModelShaper getBlockModelShaper() { return blockModelShaper; }
}
