// Stand-in for the host's net.neoforged.fml.config.ModConfig (NeoForge): only what evvovan_lite_map calls.
package net.neoforged.fml.config;

public class ModConfig {
    public enum Type { COMMON, CLIENT, SERVER }

    private final IConfigSpec spec;
    private final String fileName;

    /**
     * Takes a mod id string, whereas NeoForge's constructor takes a ModContainer.
     */
    public ModConfig(Type type, IConfigSpec spec, String modId) {
        this.spec = spec;
        this.fileName = modId + "-" + type.name().toLowerCase(java.util.Locale.ROOT) + ".toml";
    }

    public String getFileName() { return fileName; }
    public IConfigSpec getSpec() { return spec; }
}
