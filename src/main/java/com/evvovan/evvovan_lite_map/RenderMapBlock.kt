/*
 * Builds minimap tiles for blocks, either by drawing a block straight to the GUI or by patching
 * small per-block images into a shared NativeImage buffer. patchBufferContainer walks a column
 * down from its top block to the first solid or fluid block, then walks back up and hands each
 * distinct block to identifyRenderBlockType. That method resolves a BlockResLocRegistries.Data,
 * and its Type then patches the pixels. RenderBlockSprite patches synchronously from a resized,
 * tinted atlas sprite. RenderBlockEntity renders the block entity on the render thread,
 * screenshots the result and patches it later on the minimap observer thread, which is why
 * patchBuffer reports whether it finished. Finished tiles are shared across threads through the
 * string-keyed cachePatchBlock map.
 */
package com.evvovan.evvovan_lite_map

import com.mojang.blaze3d.platform.NativeImage
import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.blaze3d.vertex.PoseStack
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.renderer.texture.OverlayTexture
import net.minecraft.client.renderer.texture.TextureAtlasSprite
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.tags.BlockTags
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.entity.BlockEntityType
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.block.state.properties.BlockStateProperties
import net.minecraft.world.level.block.state.properties.DirectionProperty
import net.minecraft.world.level.material.FlowingFluid
import net.minecraft.world.level.material.WaterFluid
import org.joml.Quaternionf
import org.joml.Vector3f

/**
 * Groups the per-block rendering strategies, and its companion holds the shared tile cache and the
 * column-tracing entry points; pos is lateinit, so reading it before it is assigned throws
 * UninitializedPropertyAccessException.
 */
abstract class RenderMapBlock {
    lateinit var pos: BlockPos



    /**
     * A rendering strategy bound to one resolved Data record; one instance supplies both the
     * direct GUI path and the off-screen buffer path for the blocks it was resolved for.
     */
    abstract class Type(val data: BlockResLocRegistries.Data) {
        // draw : drawing the result to the screen
        // patch : drawing the result to the buffer
        abstract fun draw(
            level: ClientLevel,
            guiGraphics: GuiGraphics,
            poseStack: PoseStack,
            traceBlock: TraceBlock,
            renderGUIPos: RenderPos
        )

        /**
         * Returns true when the buffer already holds this block's pixels or there is nothing to
         * draw, and false when the work was handed to another thread; patchBufferContainer turns
         * any false into its own false result.
         */
        abstract fun patchBuffer(
            bufferContainer: NativeImage,
            level: ClientLevel,
            traceBlock: TraceBlock,
            patchPos: RenderPos,
            threadWorks: BaseThreadWorks
        ): Boolean
    }

    /**
     * Draws a block as its flat texture-atlas sprite, tinted by the game's block colour provider
     * when one applies.
     */
    class RenderBlockSprite(data: BlockResLocRegistries.Data) : Type(data) {
        override fun draw(
            level: ClientLevel,
            guiGraphics: GuiGraphics,
            poseStack: PoseStack,
            traceBlock: TraceBlock,
            renderGUIPos: RenderPos
        ) {
            // The alias location wins over the original one; patchBuffer makes the same choice, so
            // both paths look up the same sprite and patchBuffer uses it in its cache key.
            val resLoc = this.data.aliasResLoc ?: this.data.oriResLoc
            val tint = getTint(level, traceBlock)

            // runCatching swallows the NullPointerException from !! when neither data.sprite nor
            // MiniMapRenderer.blockSprite has a sprite, so that block is skipped instead of
            // failing the whole frame.
            runCatching {
                val sprite = this.data
                    .sprite ?: MiniMapRenderer
                    .blockSprite[resLoc]!!
                drawSprite(
                    guiGraphics,
                    sprite,
                    renderGUIPos.posX,
                    renderGUIPos.posY,
                    renderGUIPos.size,
                    tint
                )
            }
        }

        /**
         * Asks the block colour provider for tint index 0 at the block's position; for example
         * 0x336699 becomes 0xFF336699 once opaque alpha is OR-ed in, while -1 becomes null.
         */
        private fun getTint(level: ClientLevel, traceBlock: TraceBlock): Int? =
            RealtimeMap.MINECRAFT
                .blockColors
                .getColor(
                    traceBlock.state,
                    level,
                    traceBlock.pos,
                    0
                ).let {
                    when (it) {
                        -1 -> null  // Sentinel value for "no tint"
                        else -> {
                            // Construct ARGB color (Force opaque alpha: 0xFF << 24)
                            it or (0xFF shl 24)
                        }
                    }
                }

        /**
         * Blits one sprite to the GUI at x,y with size×size pixels, optionally multiplied by a
         * tint colour through the global shader colour.
         */
        private fun drawSprite(
            guiGraphics: GuiGraphics,
            sprite: TextureAtlasSprite,
            x: Int,
            y: Int,
            size: Float = 1f,
            tintColor: Int? = null
        ) {
            // Splits ARGB into 0..1 floats; for 0xFF336699 this gives red 0x33/255 = 0.2, green
            // 0x66/255 = 0.4, blue 0x99/255 = 0.6 and alpha 1.0.
            if (tintColor != null) {
                val alpha = ((tintColor shr 24) and 0xFF) / 255.0f
                val red = ((tintColor shr 16) and 0xFF) / 255.0f
                val green = ((tintColor shr 8) and 0xFF) / 255.0f
                val blue = (tintColor and 0xFF) / 255.0f

                RenderSystem.setShaderColor(red, green, blue, alpha)
            }


            // Binds the atlas texture that contains the sprite, so the blit samples from the right
            // texture.
            Minecraft
                .getInstance()
                .textureManager
                .bindForSetup(sprite.atlasLocation())

            // Width and height are size truncated to Int, so a size of 7.9 draws 7 pixels; the
            // third argument is the blit depth offset.
            guiGraphics.blit(
                x,
                y,
                1,
                size.toInt(),
                size.toInt(),
                sprite
            )

            // Shader colour is global render state, so it is reset to white even when no tint was
            // set; otherwise a tint would carry over into later GUI draws.
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f)
        }

        /**
         * Reuses or builds a size×size tile for this sprite and tint, then copies it into the
         * buffer at posX,posY, always returning true; nothing here catches the
         * NullPointerException from !! when no sprite is found, so it reaches the caller.
         */
        override fun patchBuffer(
            bufferContainer: NativeImage,
            level: ClientLevel,
            traceBlock: TraceBlock,
            patchPos: RenderPos,
            threadWorks: BaseThreadWorks
        ) : Boolean {
            val resLoc = this.data.aliasResLoc ?: this.data.oriResLoc

            val sprite = this.data
                .sprite ?: MiniMapRenderer
                .blockSprite[resLoc]!!

            val tintColor = getTint(level, traceBlock)

            val x = patchPos.posX
            val y = patchPos.posY
            val size = patchPos.size

            // The key joins the location and the tint, and a missing tint is written as the text
            // null, as in minecraft:stone-null; the key carries no size, so the first tile cached
            // under a key is reused for later sizes.
            val cachePBKey = "$resLoc-$tintColor"
            val patchBlock = RenderMapBlock
                .getCachePatchBlock( cachePBKey ) ?: run {
                // texture is a var because the leaves branch below replaces it with a combined
                // image.
                var texture = TextureTools.resizeNativeImage(
                    sprite,
                    size.toInt(),
                    size.toInt(),
                    threadWorks
                )

                // The tint channels are extracted the same way as in drawSprite and passed to
                // TextureTools.applyTint as 0..1 floats.
                if (tintColor
                        != null) {
                    val red = ((tintColor shr 16) and 0xFF) / 255.0f
                    val green = ((tintColor shr 8) and 0xFF) / 255.0f
                    val blue = (tintColor and 0xFF) / 255.0f
                    val alpha = ((tintColor shr 24) and 0xFF) / 255.0f

                    TextureTools.applyTint(
                        texture,
                        red,
                        green,
                        blue,
                        alpha,
                        threadWorks
                    )
                }

                // For leaves, copies of the texture rotated by 90, 180 and 270 degrees are patched
                // at the origin over a copy of the original, and that combined image replaces
                // texture.
                if (traceBlock.state.`is`(BlockTags.LEAVES)) {
                    // Encoding to PNG bytes and reading them back makes an independent image, so
                    // joinTexture can be written while texture is still used as the rotation
                    // source.
                    val joinTexture = NativeImage.read(texture.asByteArray())

                    listOf(90, 180, 270).forEach { rotate ->
                        TextureTools.rotate(
                            texture,
                            rotate,
                            threadWorks
                        ).also {
                            TextureTools.patch(
                                joinTexture,
                                it,
                                0,
                                0,
                                threadWorks
                            )

                            // Each rotated image is closed right after it is patched, because only
                            // joinTexture survives the loop.
                            it.close()
                        }
                    }

                    // The unrotated texture is closed before joinTexture takes its place, so only
                    // the combined image reaches the cache.
                    texture.close()

                    texture = joinTexture
                }

                // setCachePatchBlock returns whatever image ends up stored; if another thread
                // cached this key first, the new texture is closed and the stored one is used.
                RenderMapBlock
                    .setCachePatchBlock(cachePBKey, texture )
            }

            TextureTools.patch(
                bufferContainer,
                patchBlock,
                x,
                y,
                threadWorks
            )

            return true
        }
    }

    /**
     * Draws blocks through their block entity renderer instead of a flat sprite.
     */
    class RenderBlockEntity(data: BlockResLocRegistries.Data) : Type(data) {
        override fun draw(
            level: ClientLevel,
            guiGraphics: GuiGraphics,
            poseStack: PoseStack,
            traceBlock: TraceBlock,
            renderGUIPos: RenderPos
        ) {
            // runCatching also absorbs the NullPointerException from !! when the level has no
            // block entity at the traced position.
            runCatching {
                val blockEntity = level
                    .getBlockEntity(traceBlock.pos)!!

                drawEntity(
                    poseStack,
                    blockEntity.type,
                    traceBlock.state,
                    renderGUIPos.posX,
                    renderGUIPos.posY,
                    renderGUIPos.size
                )
            }
        }

        /**
         * Creates a fresh block entity of the same type at BlockPos.ZERO from the given state, so
         * it renders default contents rather than the placed block entity's data; it does nothing
         * when create returns null.
         */
        private fun drawEntity(
            poseStack: PoseStack,
            blockEntityType: BlockEntityType<*>,
            blockState: BlockState,
            x: Int,
            z: Int,
            size: Float = 16f,
        ) {
            blockEntityType
                .create(
                    BlockPos.ZERO,
                    blockState
                )?.also { blockEntity ->
                    poseStack.pushPose()

                    val bufferSource = RealtimeMap
                        .MINECRAFT
                        .renderBuffers()
                        .bufferSource()

                    // Moves to x,z at depth 10 and scales the unit block to size pixels; the +0.5
                    // and -0.5 translations make the 180° Z rotation turn about the block's
                    // centre, so the model stays inside its x..x+size cell.
                    poseStack.translate(
                        x.toDouble(),
                        z.toDouble(),
                        10.0
                    )

                    poseStack.scale(
                        size,
                        size,
                        size
                    )

                    poseStack.translate(
                        0.5,
                        0.5,
                        0.5
                    )

                    poseStack.mulPose(
                        Quaternionf()
                            .rotateZ(
                                Math.toRadians(180.0).toFloat()
                            )
                    )
                    poseStack.translate(
                        -0.5,
                        -0.5,
                        -0.5
                    )

                    // Both shader lights point along -Z, toward the viewer of the GUI plane.
                    RenderSystem.setShaderLights(
                        Vector3f(0.0f, 0.0f, -1.0f),
                        Vector3f(0.0f, 0.0f, -1.0f)
                    )

                    MiniMapRenderer.blockEntityRenderDispatcher.renderItem(
                        blockEntity,
                        poseStack,
                        bufferSource,
                        15728880,
                        OverlayTexture.NO_OVERLAY
                    )

                    // Flushes the batched geometry while this pose is still pushed, before popPose
                    // restores the caller's transform.
                    bufferSource.endBatch()

                    poseStack.popPose()
                }
        }

        /**
         * Checks every pixel and stops at the first one whose top byte, the alpha in NativeImage's
         * packed format, is non-zero; a zero-sized image therefore counts as fully transparent.
         */
        private fun isBufferFullTransparent(nativeImage: NativeImage): Boolean {
            for (y in 0 until nativeImage.height) {
                for (x in 0 until nativeImage.width) {
                    val rgba = nativeImage.getPixelRGBA(x, y)
                    if ((rgba ushr 24) != 0) {
                        // not full transparent
                        return false
                    }
                }
            }

            return true
        }

        /**
         * Returns true when there is no block entity at the position or when a cached tile was
         * patched, and false when it had to queue a render-thread capture, since then the pixels
         * arrive later.
         */
        override fun patchBuffer(
            bufferContainer: NativeImage,
            level: ClientLevel,
            traceBlock: TraceBlock,
            patchPos: RenderPos,
            threadWorks: BaseThreadWorks
        ): Boolean {
            val blockEntity = level
                .getBlockEntity(traceBlock.pos)
                ?: return true

            val x = patchPos.posX
            val y = patchPos.posY
            val size = patchPos.size

            // The key is built from the block's name Component through its string form, so every
            // state and facing of one block shares a single cached capture.
            val cachePBKey = "ent-${traceBlock.state.block.name}"
            val patchBlock = RenderMapBlock
                .getCachePatchBlock( cachePBKey ) ?: run {
                // The task is keyed by cachePBKey and runs later on the render thread with its own
                // GuiGraphics and PoseStack; it captures level, traceBlock and bufferContainer, so
                // the buffer must still be open when the task runs.
                RenderRegistries.requestTaskInRenderThread(
                    cachePBKey
                ) { guiGraphic, poseStack ->
                    poseStack.pushPose()

                    // The state is read from the level again when the task runs, so it can differ
                    // from traceBlock.state, which identifyRenderBlockType already rewrote to a
                    // forced facing.
                    val blockState = level.getBlockState(
                        traceBlock.pos
                    )

                    val bufferSource = RealtimeMap
                        .MINECRAFT
                        .renderBuffers()
                        .bufferSource()

                    // The block is drawn at the screen origin at half the tile size, for example
                    // scale 8 for a size of 16, and the screenshot below reads size×size pixels
                    // from 0,0.
                    poseStack.translate(
                        0.0,
                        0.0,
                        10.0
                    )

                    poseStack.scale(
                        size / 2,
                        size / 2,
                        size / 2
                    )

                    poseStack.translate(
                        0.5,
                        0.5,
                        0.5
                    )

                    // forceRotation multiplies its own turns straight onto poseStack for each
                    // facing property the state has; only after that is the 180° Z rotation built
                    // in quaternionf applied.
                    Quaternionf().also { quaternionf ->
                        directionProp.forEach {
                            if (blockState.hasProperty(it.second)) {
                                forceRotation(
                                    blockState,
                                    poseStack,
                                    it.second,
                                    Direction.SOUTH
                                )
                            }
                        }

                        quaternionf.rotateZ(
                            Math.toRadians(180.0).toFloat()
                        )


                        poseStack.mulPose(
                            quaternionf
                        )
                    }

                    poseStack.translate(
                        -0.5,
                        -0.5,
                        -0.5
                    )

                    RenderSystem.setShaderLights(
                        Vector3f(
                            0.0f, 0.0f, -1.0f
                        ),
                        Vector3f(
                            0.0f, 0.0f, -1.0f
                        )
                    )

                    MiniMapRenderer.blockEntityRenderDispatcher.renderItem(
                        blockEntity,
                        poseStack,
                        bufferSource,
                        15728880,
                        OverlayTexture.NO_OVERLAY
                    )

                    bufferSource.endBatch()

                    poseStack.popPose()

                    // The capture is taken synchronously with NoThread, right after endBatch has
                    // flushed the draw.
                    val mPatchBlock = CommonTools
                        .screenShot(0,
                            0,
                            size.toInt(),
                            size.toInt(),
                            ThreadWorks.NoThread()
                        )

                    // A fully transparent capture is treated as a failed render: it is logged, the
                    // block is re-identified and patched straight into the buffer on the render
                    // thread, and the capture is closed without being cached, so a later call
                    // tries again.
                    if (
                        isBufferFullTransparent(
                            mPatchBlock
                        )
                    ) {
                        RealtimeMap.LOGGER.info(
                            "[mPatchBlock] corrupt image - transparent detected - " +
                                    "${traceBlock.state.block} - " +
                                    "${BuiltInRegistries.BLOCK.getKey(traceBlock.state.block)}"
                        )

                        identifyRenderBlockType(
                            level,
                            traceBlock
                        )?.also { data ->
                            data
                                .renderBlockType
                                ?.patchBuffer(
                                    bufferContainer,
                                    level,
                                    traceBlock,
                                    patchPos,
                                    ThreadWorks.NoThread()
                                )
                        }
                        mPatchBlock.close()
                        return@requestTaskInRenderThread
                    }

                    // The returned image may be one that another writer cached first, in which
                    // case mPatchBlock has already been closed by setCachePatchBlock.
                    val keptPatchBlock = RenderMapBlock
                        .setCachePatchBlock(cachePBKey, mPatchBlock)

                    // The final copy into the buffer is handed to the minimap observer thread
                    // under the same key.
                    RenderRegistries.requestTaskInMiniMapObserverThread(cachePBKey) { mThread ->
                        TextureTools.patch(
                            bufferContainer,
                            keptPatchBlock,
                            x,
                            y,
                            mThread
                        )
                    }
                }

                // run is inline, so this returns false from patchBuffer itself, right after the
                // capture task has been queued.
                return false
            }

            TextureTools.patch(
                bufferContainer,
                patchBlock,
                x,
                y,
                threadWorks
            )

            return true
        }
    }

    companion object {
        /**
         * Shared across the render, observer and worker threads; the cache owns its images, and a
         * losing duplicate passed to setCachePatchBlock is closed rather than stored.
         */
        val cachePatchBlock = ConcurrentHashMap<String, NativeImage>()

        /**
         * Facing properties checked when normalising a block's orientation; only the property in
         * each pair's second slot is read by the code here.
         */
        val directionProp = listOf(
            Pair("FACING", BlockStateProperties.FACING),
            Pair("HORIZONTAL_FACING", BlockStateProperties.HORIZONTAL_FACING),
            Pair("FACING_HOPPER", BlockStateProperties.FACING_HOPPER)
        )

        @Synchronized
        fun setCachePatchBlock(key: String, texture: NativeImage ): NativeImage {
            cachePatchBlock[key]
                ?.let { texture.close(); return it }

            cachePatchBlock[key] = texture

            return texture
        }

        fun getCachePatchBlock(key: String) =
            cachePatchBlock[key]

        /**
         * Turns the pose so a block facing currentFacing looks as if it faced forceDirection; for
         * example, EAST forced to SOUTH gives a 90° Y turn. UP and DOWN add a ±90° X turn and use
         * the NORTH table for Y, any non-horizontal forceDirection gives 0°, and getValue throws
         * if the state lacks the property, so callers check hasProperty first.
         */
        fun forceRotation(
            blockState: BlockState,
            poseStack: PoseStack,
            directionProperty: DirectionProperty,
            forceDirection: Direction
        ) {
            val currentFacing = blockState
                .getValue(
                    directionProperty
                )

            var rotationY = 0f  // Rotasi Y dalam derajat
            var rotationX = 0f  // Rotasi X dalam derajat

            when (currentFacing) {
                Direction.NORTH -> {
                    rotationY = when (forceDirection) {
                        Direction.NORTH -> 0f
                        Direction.EAST -> 90f
                        Direction.SOUTH -> 180f
                        Direction.WEST -> -90f
                        else -> 0f
                    }
                }
                Direction.EAST -> {
                    rotationY = when (forceDirection) {
                        Direction.NORTH -> -90f
                        Direction.EAST -> 0f
                        Direction.SOUTH -> 90f
                        Direction.WEST -> 180f
                        else -> 0f
                    }
                }
                Direction.SOUTH -> {
                    rotationY = when (forceDirection) {
                        Direction.NORTH -> 180f
                        Direction.EAST -> -90f
                        Direction.SOUTH -> 0f
                        Direction.WEST -> 90f
                        else -> 0f
                    }
                }
                Direction.WEST -> {
                    rotationY = when (forceDirection) {
                        Direction.NORTH -> 90f
                        Direction.EAST -> 180f
                        Direction.SOUTH -> -90f
                        Direction.WEST -> 0f
                        else -> 0f
                    }
                }
                Direction.UP -> {
                    rotationX = -90f
                    rotationY = when (forceDirection) {
                        Direction.NORTH -> 0f
                        Direction.EAST -> 90f
                        Direction.SOUTH -> 180f
                        Direction.WEST -> -90f
                        else -> 0f
                    }
                }
                Direction.DOWN -> {
                    rotationX = 90f
                    rotationY = when (forceDirection) {
                        Direction.NORTH -> 0f
                        Direction.EAST -> 90f
                        Direction.SOUTH -> 180f
                        Direction.WEST -> -90f
                        else -> 0f
                    }
                }
            }

            // Terapkan rotasi X jika diperlukan
            if (rotationX != 0f) {
                // PoseStack post-multiplies, so the Y turn added after this one acts on the
                // vertices before this X turn.
                poseStack.mulPose(
                    Quaternionf().rotationX(
                        Math.toRadians(rotationX.toDouble()).toFloat()
                    )
                )
            }

            // Terapkan rotasi Y jika diperlukan
            if (rotationY != 0f) {
                poseStack.mulPose(
                    Quaternionf().rotationY(
                        Math.toRadians(rotationY.toDouble()).toFloat()
                    )
                )
            }
        }

        /**
         * Rewrites traceBlock.state so that every facing property it has is set to forceDirection;
         * setValue rejects values a property does not allow, and SOUTH is accepted by all three
         * properties in directionProp.
         */
        fun forceRotation(
            traceBlock: TraceBlock,
            forceDirection: Direction
        ) {
            directionProp
                .forEach {
                    if (traceBlock.state.hasProperty(it.second)) {
                        traceBlock.state = traceBlock
                            .state
                            .setValue(
                                it.second,
                                forceDirection
                            )
                    }
                }
        }


        fun renderToGUI(
            level: ClientLevel,
            guiGraphics: GuiGraphics,
            poseStack: PoseStack,
            blockPos: BlockPos,
            renderGUIPos: RenderPos
        ) {
        }

        /**
         * Fills one column's tile. It walks down until a solid or fluid block has been examined,
         * steps back up to that block, and then patches each distinct Block upward to the top,
         * lower ones first. For example, grass at y=70 over a grass block at y=69 stops with
         * tracePos at 68, steps back to 69, and patches y=69 and then y=70. The result is false if
         * any patch was deferred.
         */
        fun patchBufferContainer(
            bufferContainer: NativeImage,
            level: ClientLevel,
            targetBlockToRender: TraceBlock,
            renderPos: RenderPos,
            threadWorks: BaseThreadWorks
        ) : Boolean {
            var mostTopBlock = targetBlockToRender

            val minimumY = level.minBuildHeight

            var tracePos = mostTopBlock.pos
            var traceState = mostTopBlock.state

            var tempCheck: Boolean
            var isFluid = false
            var isSolidRender = false

            // walk down until a solid or fluid block is found
            do {
                // Water and lava types both extend FlowingFluid, so any source or flowing water or
                // lava stops the walk, while the empty fluid of air does not.
                tempCheck = traceState
                    .fluidState
                    .type is FlowingFluid

                if (tempCheck) {
                    isFluid = true
                }

                tempCheck = traceState
                    .isSolidRender(
                        level,
                        tracePos
                    )

                if (tempCheck
                ) {
                    isSolidRender = true
                }

                tracePos = tracePos.below()
                traceState = level.getBlockState(tracePos)

                // Going below minBuildHeight with neither a solid nor a fluid block found throws a
                // plain Exception, which the caller must handle.
                if (tracePos.y < minimumY && !isSolidRender && !isFluid
                ) {
                    // Height Limit
                    throw Exception()
                }
            } while (
                !isSolidRender &&
                !isFluid
            )

            // The loop moves one step past the block that ended it, so this restores the topmost
            // solid or fluid block as the start of the upward pass.
            tracePos = tracePos.above()
            traceState = level.getBlockState(tracePos)

            var isNeedRenderThread = false

            // A waterlogged block other than water or a water cauldron first gets a plain water
            // tile patched underneath it; for those two the null branch does nothing, and the
            // upward pass below patches them.
            traceState.fluidState.also { fluidState ->
                if (
                    !fluidState.isEmpty &&
                    fluidState.type is WaterFluid
                ) {
                    when (traceState.block) {
                        Blocks.WATER,
                        Blocks.WATER_CAULDRON -> null
                        else -> {
                            val waterFoundationState = TraceBlock(
                                tracePos,
                                Blocks.WATER.defaultBlockState()
                            )

                            identifyRenderBlockType(
                                level,
                                waterFoundationState
                            )?.also { data ->
                                data
                                    .renderBlockType
                                    ?.patchBuffer(
                                        bufferContainer,
                                        level,
                                        waterFoundationState,
                                        renderPos,
                                        threadWorks
                                    )
                            }
                        }
                    }
                }
            }

            // Each Block is patched at most once per column, so three stacked water blocks produce
            // one water patch.
            val alreadyRenderedBlock = hashSetOf<Block>()

            // Runs up to and including the original top block, patching in bottom-to-top order.
            while (tracePos.y <= mostTopBlock.pos.y) {
                if (
                    !alreadyRenderedBlock.contains(traceState.block)
                ) {
                    alreadyRenderedBlock.add(traceState.block)

                    val tTraceBlock = TraceBlock(
                        tracePos,
                        traceState
                    )

                    identifyRenderBlockType(
                        level,
                        tTraceBlock
                    )?.also { data ->
                        data
                            .renderBlockType
                            ?.patchBuffer(
                                bufferContainer,
                                level,
                                tTraceBlock,
                                renderPos,
                                threadWorks
                            )
                            ?.also {
                                // A single deferred patch is enough to make the whole column
                                // report that the render thread still owes pixels.
                                if (!it) {
                                    isNeedRenderThread = true
                                }
                            }
                    }
                }

                tracePos = tracePos.above()
                traceState = level.getBlockState(tracePos)
            }

            return !isNeedRenderThread
        }

        /**
         * Returns null for air. Otherwise a registered handler gets the first chance to produce
         * Data, and the fallback builds Data with the model shaper's texture for the state as its
         * sprite. Either way traceBlock.state is rewritten with its facing forced, which callers
         * then see.
         */
        fun identifyRenderBlockType(
            level: ClientLevel,
            traceBlock: TraceBlock
        ) : BlockResLocRegistries.Data? {
            if (
                traceBlock
                    .state
                    .isAir
            ) {
                return null
            }

            var resLoc = traceBlock
                .state
                .block
                .let {
                    BuiltInRegistries.BLOCK.getKey(it)
                }

            val block = traceBlock
                .state
                .block

            BlockResLocRegistries
                .getByBlocks(
                    block
                )?.also { handlerType ->
                    handlerType.process(
                        level,
                        traceBlock,
                        resLoc
                    )?.also {
                        forceRotation(
                            traceBlock,
                            it.forceDirection ?: Direction.SOUTH
                        )

                        // A non-local return from inside the also lambda, so the handler's Data is
                        // returned right after the rotation is forced.
                        return it
                    }

                    // The key is looked up again because the handler received traceBlock and may
                    // have replaced its state.
                    resLoc = BuiltInRegistries.BLOCK.getKey(
                        traceBlock.state.block
                    )
                }

            forceRotation(
                traceBlock,
                Direction.SOUTH
            )

            return BlockResLocRegistries
                .Data(
                    level,
                    traceBlock,
                    resLoc
                ).also {
                    it.sprite = RealtimeMap
                        .MINECRAFT
                        .modelManager
                        .blockModelShaper
                        .getTexture(
                            traceBlock.state,
                            level,
                            traceBlock.pos
                        )
                }
        }

        /**
         * True only for a non-empty fluid that is not a source; source water gives false, flowing
         * water gives true and air gives false.
         */
        fun isFluidFlowing(
            blockState: BlockState
        ) = blockState.fluidState.let { fluidState ->
            !fluidState.isEmpty &&
                    !fluidState.isSource
        }
    }
}
