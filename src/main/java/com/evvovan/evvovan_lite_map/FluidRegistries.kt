/*
 * Holds a registry of fluid chains per dimension, keyed by tile rectangle, and a log entry point
 * that filters incoming fluid states. log returns early for fluids that are not FlowingFluid, for
 * source blocks, and for dimensions that have no CHAIN entry.
 */
package com.evvovan.evvovan_lite_map

import java.awt.Rectangle

import net.minecraft.core.BlockPos
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.level.material.FlowingFluid
import net.minecraft.world.level.material.FluidState

class FluidRegistries {

    class FlowPos(val tileId: Rectangle, val pos: BlockPos)

    class FluidChain(val sourcePos: BlockPos, val flowChain: ArrayList<FlowPos>)

    companion object{

        val CHAIN = HashMap<ResourceLocation, HashMap<Rectangle, ArrayList<FluidChain>>>()

        fun log(levelDimension: ResourceLocation, currentPos: BlockPos, currentFluidState: FluidState, currentTileId: Rectangle){

            val fluid = currentFluidState.type
            if(fluid !is FlowingFluid){ return }

            val isSource = currentFluidState.isSource
            if(isSource){

                return
            }
            CHAIN[levelDimension]?:return //没有日志的维度不予追踪


        }
    }
}
