// Stand-in for the host's net.minecraft.world.level.storage.LevelResource (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.world.level.storage;

public final class LevelResource {
    public static final LevelResource PLAYER_DATA_DIR = new LevelResource("playerdata");
    private final String id;

    private LevelResource(String id) { this.id = id; }
    public String getId() { return id; }
}
