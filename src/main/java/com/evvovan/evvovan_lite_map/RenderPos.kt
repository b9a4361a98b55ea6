/*
 * Immutable value pairing an integer position with a float size.
 */
package com.evvovan.evvovan_lite_map

data class RenderPos(
    val posX: Int,
    val posY: Int,
    val size: Float,
)
