/*
 * Arranges map regions into a grid relative to the rectangle's x,y origin, for ordered iteration
 * and neighbour lookup. The init block fills grid keyed by row then column. It then builds
 * orderedRows sorted by row and column, which forEach walks. get and the direction methods read
 * grid directly.
 */
package com.evvovan.evvovan_lite_map

import java.awt.Rectangle

class RegionsRender(listRegion: Collection<MiniMapRenderManager.Region>, val mapRectRadius: Rectangle) {
    /**
     * The outer key is gridY and the inner key is gridX; a region whose id repeats overwrites the
     * earlier one.
     */
    val grid : HashMap<Int, HashMap<Int, MiniMapRenderManager.Region>> = hashMapOf()
    class Data(
        val gridPosX: Int,
        val gridPosY: Int,
        val region: MiniMapRenderManager.Region
    )
    val orderedRows: ArrayList<ArrayList<Data>> = arrayListOf()

    fun forEach(block: (MiniMapRenderManager.Region, Int, Int) -> Unit) {
        orderedRows.forEach { row ->
            row.forEach {
                block(it.region, it.gridPosX, it.gridPosY)
            }
        }
    }

    fun get(gridX: Int, gridY: Int) : Data? {
        // Builds a fresh Data on each call, and returns null where no region sits at that cell.
        return  grid[gridY]?.get(gridX)?.let { Data(gridX, gridY, it) }
    }

    /**
     * Cell (0,0) is the rectangle's x,y corner, so this is null if no region lies there.
     */
    fun getFirstElement(): Data? {
        return get(0, 0)
    }

    fun left(data: Data): Data? {
        return get(data.gridPosX - 1, data.gridPosY)
    }

    fun right(data: Data): Data? {
        return get(data.gridPosX + 1, data.gridPosY)
    }

    fun top(data: Data): Data? {
        return get(data.gridPosX, data.gridPosY - 1)
    }

    fun bottom(data: Data): Data? {
        return get(data.gridPosX, data.gridPosY + 1)
    }

    init {
        listRegion.forEach { region ->
            val gridY = region.regionId.y - mapRectRadius.y
            val gridX = region.regionId.x - mapRectRadius.x
            grid.getOrPut(gridY) { hashMapOf() }[gridX] = region
        }

        grid.keys.sorted().forEach { gridY ->
            val rowRegions = grid[gridY]!!
            val row: ArrayList<Data> = arrayListOf()
            rowRegions.keys.sorted().forEach { gridX ->
                row.add(Data(gridX, gridY, rowRegions[gridX]!!))
            }
            orderedRows.add(row)
        }
    }
}
