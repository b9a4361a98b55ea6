// Stand-in for the host's net.neoforged.api.distmarker.Dist (NeoForge): only what evvovan_lite_map calls.
package net.neoforged.api.distmarker;

public enum Dist { CLIENT, DEDICATED_SERVER }
