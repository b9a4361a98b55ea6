/*
 * Turns a plain callback into a BlockResLocRegistries.TypeHandler. process packs the level, traced
 * block and original resource location into a Data, then returns whatever the callback returns,
 * null included.
 */
package com.evvovan.evvovan_lite_map

import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.resources.ResourceLocation

class SimpleTypeHandler(
    private val transformCallback: (BlockResLocRegistries.Data) -> BlockResLocRegistries.Data?
) : BlockResLocRegistries.TypeHandler {

    override fun process(
        level: ClientLevel,
        traceBlock: TraceBlock,
        oriResLoc: ResourceLocation
    ): BlockResLocRegistries.Data? {

        return transformCallback(
            BlockResLocRegistries.Data(level, traceBlock, oriResLoc)
        )
    }

}
