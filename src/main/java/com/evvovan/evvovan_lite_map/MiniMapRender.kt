package com.evvovan.evvovan_lite_map

/**
 * Subclass of RenderMapBlock that adds no members; its companion is empty.
 */
class MiniMapRender  : RenderMapBlock() {
    companion object{


    }
}
