/*
 * Single-method contract that produces the TraceBlock for a column.
 */
package com.evvovan.evvovan_lite_map

interface Tracer {
    fun getBlockState(): TraceBlock
}
