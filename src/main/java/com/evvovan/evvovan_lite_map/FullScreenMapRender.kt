/*
 * Subclass of RenderMapBlock with an empty companion object and no members.
 */
package com.evvovan.evvovan_lite_map

class FullScreenMapRender : RenderMapBlock() {
    companion object{



    }
}
