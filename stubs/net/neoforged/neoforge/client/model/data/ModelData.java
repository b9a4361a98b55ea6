// Stand-in for the host's net.neoforged.neoforge.client.model.data.ModelData (NeoForge): only what evvovan_lite_map calls.
package net.neoforged.neoforge.client.model.data;

public final class ModelData {
    public static final ModelData EMPTY = new ModelData();

    private ModelData() {}
}
