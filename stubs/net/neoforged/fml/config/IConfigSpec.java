// Stand-in for the host's net.neoforged.fml.config.IConfigSpec (NeoForge): only what evvovan_lite_map calls.
package net.neoforged.fml.config;

import java.nio.file.Path;

public interface IConfigSpec {
    // Host side: ties the spec to its file and loads the file when it exists.
    void acceptConfig(Path file);
}
