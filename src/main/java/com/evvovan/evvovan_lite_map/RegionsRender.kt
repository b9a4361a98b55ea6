package com.evvovan.evvovan_lite_map

import java.awt.Rectangle

class RegionsRender(listRegion: Collection<MiniMapRenderManager.Region>, val mapRectRadius: Rectangle) {
    val grid : HashMap<Int, HashMap<Int, MiniMapRenderManager.Region>> = hashMapOf()
    class Data(
        val gridPosX: Int,
        val gridPosY: Int,
        val region: MiniMapRenderManager.Region
    )
    val orderedKey: ArrayList<ArrayList<Data>> = arrayListOf()

    fun forEach(block: (MiniMapRenderManager.Region, Int, Int) -> Unit) {
        orderedKey.forEach { xValueList ->
            xValueList.forEach {
                block(it.region, it.gridPosX, it.gridPosY)
            }
        }
    }

    fun get(gridX: Int, gridY: Int) : Data? {
        return  grid[gridY]?.get(gridX)?.let { Data(gridX, gridY, it) }
    }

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
            val xIndex = region.regionId.y - mapRectRadius.y
            val yIndex = region.regionId.x - mapRectRadius.x
            grid.getOrPut(xIndex) { hashMapOf() }[yIndex] = region
        }

        grid.keys.sorted().forEach { xIndex ->
            val xValues = grid[xIndex]!!
            val xValueList: ArrayList<Data> = arrayListOf()
            xValues.keys.sorted().forEach { yIndex ->
                xValueList.add(Data(yIndex, xIndex, xValues[yIndex]!!))
            }
            orderedKey.add(xValueList)
        }
    }
}
