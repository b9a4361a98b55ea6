// Stand-in for the host's net.neoforged.fml.ModContainer (NeoForge): only what evvovan_lite_map calls.
package net.neoforged.fml;

import java.io.File;
import java.util.*;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;

/**
 * registerConfig reads or creates the file at once under the game directory's config folder;
 * NeoForge defers loading to its config tracker.
 */
public class ModContainer {
    private final String modId;
    private final List<ModConfig> configs = new ArrayList<>();
    private final Map<Class<?>, Supplier<?>> extensions = new HashMap<>();

    public ModContainer(String modId) { this.modId = modId; }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        ModConfig config = new ModConfig(type, spec, modId);
        configs.add(config);
        spec.acceptConfig(new File(new File(Minecraft.getInstance().gameDirectory, "config"), config.getFileName()).toPath());
    }

    public List<ModConfig> getConfigs() { return Collections.unmodifiableList(configs); }

    public <T extends IExtensionPoint> void registerExtensionPoint(Class<T> point, Supplier<T> extension) {
        extensions.put(point, extension);
    }

    public <T> Optional<T> getCustomExtension(Class<T> point) {
        Supplier<?> s = extensions.get(point);
        return s == null ? Optional.empty() : Optional.ofNullable(point.cast(s.get()));
    }
}
