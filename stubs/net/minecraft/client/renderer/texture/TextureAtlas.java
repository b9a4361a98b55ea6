// Stand-in for the host's net.minecraft.client.renderer.texture.TextureAtlas (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public class TextureAtlas extends AbstractTexture {
    public static final ResourceLocation LOCATION_BLOCKS = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/atlas/blocks.png");
    private static final ResourceLocation MISSING = ResourceLocation.fromNamespaceAndPath("minecraft", "missingno");
    // Extra sprite names the mod asks for (alias -> the block whose map colour it takes); "_log" blocks also get "_log_top".
    private static final String[] ALIASES = ("grass_block_top=grass_block water_still=water water_flow=water lava_still=lava"
            + " lava_flow=lava pumpkin_top=pumpkin piston_top=piston piston_top_sticky=sticky_piston hay_block_side=hay_block"
            + " chiseled_bookshelf_occupied=chiseled_bookshelf sculk_sensor_top=sculk_sensor enchanting_table_top=enchanting_table"
            + " lectern_top=lectern campfire_log_lit=campfire cartography_table_top=cartography_table stonecutter_top=stonecutter").split(" ");

    private final ResourceLocation location;
    private final Map<ResourceLocation, TextureAtlasSprite> texturesByName = new LinkedHashMap<>();

    /**
     * Builds one 16x16 flat sprite per block from its map colour, swapped from RGB to ABGR
     * (0x7FB238 gives 0xFF38B27F), plus _log_top and alias names, instead of stitching Minecraft's
     * resource textures.
     */
    public TextureAtlas(ResourceLocation location) {
        this.location = location;
        add(MISSING, 0xFFFF00FF);
        Map<String, Integer> colours = new LinkedHashMap<>();
        for (Block block : BuiltInRegistries.BLOCK) {
            ResourceLocation key = BuiltInRegistries.BLOCK.getKey(block);
            int rgb = block.getMapColor();
            int abgr = 0xFF000000 | (rgb & 0xFF) << 16 | (rgb & 0xFF00) | (rgb >> 16 & 0xFF);
            colours.put(key.getPath(), abgr);
            add(ResourceLocation.fromNamespaceAndPath(key.getNamespace(), "block/" + key.getPath()), abgr);
            if (key.getPath().endsWith("_log"))
                add(ResourceLocation.fromNamespaceAndPath(key.getNamespace(), "block/" + key.getPath() + "_top"), abgr);
        }
        for (String alias : ALIASES) {
            String[] pair = alias.split("=");
            Integer abgr = colours.get(pair[1]);
            if (abgr != null) add(ResourceLocation.fromNamespaceAndPath("minecraft", "block/" + pair[0]), abgr);
        }
    }

    private void add(ResourceLocation name, int abgr) {
        NativeImage image = new NativeImage(16, 16, false);
        image.fillRect(0, 0, 16, 16, abgr);
        texturesByName.putIfAbsent(name, new TextureAtlasSprite(location, new SpriteContents(image)));
    }

    public TextureAtlasSprite getSprite(ResourceLocation name) {
        TextureAtlasSprite sprite = texturesByName.get(name);
        return sprite != null ? sprite : texturesByName.get(MISSING);
    }

    public Map<ResourceLocation, TextureAtlasSprite> getTextures() { return Collections.unmodifiableMap(texturesByName); }
}
