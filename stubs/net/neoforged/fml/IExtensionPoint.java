// Stand-in for the host's net.neoforged.fml.IExtensionPoint (NeoForge): only what evvovan_lite_map calls.
package net.neoforged.fml;

public interface IExtensionPoint {
}
