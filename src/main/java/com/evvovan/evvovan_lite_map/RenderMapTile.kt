/*
 * Builds and refreshes minimap tile textures. Each tile's Data records the world rectangle it
 * covers, the columns that were not loaded when traced, and the top blocks that count as
 * temporary. buildTileFrom either traces every column of a tile that has no texture yet, or
 * re-traces only the recorded unloaded columns that have loaded since. Tracing runs as tasks on a
 * BaseThreadWorks, and the results are painted onto the texture only after joinAll. Subclasses
 * supply traceBlock, and Data's setters and observed sets raise isModified.
 */
package com.evvovan.evvovan_lite_map

import com.mojang.blaze3d.platform.NativeImage
import java.awt.Rectangle
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.concurrent.withLock
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.core.BlockPos
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.player.Player
import net.minecraft.world.level.chunk.ChunkAccess

abstract class RenderMapTile: RenderMapBlock() {
    /**
     * checkUpdateRequest compares with `when`, so only these two companion objects select a case;
     * any other RequestUpdate instance counts as no request.
     */
    interface RequestUpdate { val value: Int
        companion object { val REBUILD_TEXTURE_FROM_SCRATCH = object : RequestUpdate { override val value: Int = 1 }
            val UNLOADED_BLOCKPOS_ONLY = object : RequestUpdate { override val value: Int = 2 } }
    }

    interface TraceMode { val id: String
        companion object { val DEFAULT_REGISTRY_ID = listOf(RenderMapTileOutDoor.TRACE_MODE.id) }
    }

    /**
     * The rectangle holds world X in its x axis and world Z in its y axis, because buildTileFrom
     * reads minX and minY as the starting block column.
     */
    class Data(val levelDimension: ResourceLocation, val traceMode: TraceMode, val rangeBlockPosCoordinates: Rectangle) {
        constructor(player: Player, traceMode: TraceMode, rangeBlockPosCoordinates: Rectangle): this(player.level().dimension().location(), traceMode, rangeBlockPosCoordinates)

        /**
         * Setters and the two observed sets only ever set this to true; nothing here clears it.
         */
        var isModified = false
        @Transient private val syncUnloadedBlockPos = XMutex("unloadedBlockPos")
        private val unloadedBlockPos = CommonTools.ObservableHashSet<Coord2D> { isModified = true }
        /**
         * The callback gets the live set while the lock is held, and its result is passed back, so
         * work on the set belongs inside the callback.
         */
        fun <T> getUnloadedBlockPos(callback: (pUnloadedBlockPos: HashSet<Coord2D>) -> T): T { return syncUnloadedBlockPos.withLock { callback(unloadedBlockPos) } }

        @Transient private val syncTempBlockPos = XMutex("temporaryBlocks")
        private val temporaryBlocks = CommonTools.ObservableHashSet<BlockPos> { isModified = true }
        fun <T> getTempBlockPos(callback: (pTemporaryBlocks: HashSet<BlockPos>) -> T): T { return syncTempBlockPos.withLock { callback(temporaryBlocks) } }

        /**
         * Reading stamps lastAccessTick with the current minimap tick, so internal reads such as
         * the close in checkUpdateRequest also count as an access. Any assignment, including null,
         * raises isModified.
         */
        var texture: NativeImage? = null
            get() { lastAccessTick = RealtimeMap.MINIMAP_TICK.get(); return field }
            set(value) { isModified = true; field = value }
        @Transient var lastAccessTick = RealtimeMap.MINIMAP_TICK.get()

        var isAllTraceTileLoadCompletely = true
            set(value) { isModified = true; field = value }

        var isRequestedForUpdate: RequestUpdate? = null
            set(value) { isModified = true; field = value }

        /**
         * REBUILD_TEXTURE_FROM_SCRATCH closes and drops the texture, so the next buildTileFrom
         * takes the full-scan branch. UNLOADED_BLOCKPOS_ONLY keeps the texture, so the next build
         * only retries the recorded unloaded columns. Resetting assigns null, which raises
         * isModified even when no request was pending.
         */
        fun checkUpdateRequest(resetAfterCheck: Boolean = false): Boolean {
            return isRequestedForUpdate.let {
                when (it) {
                    RequestUpdate.REBUILD_TEXTURE_FROM_SCRATCH -> {
                        texture?.close(); texture = null; isAllTraceTileLoadCompletely = false
                        true
                    }
                    RequestUpdate.UNLOADED_BLOCKPOS_ONLY -> {
                        isAllTraceTileLoadCompletely = false
                        true
                    }
                    else -> { false }
                }
            }.also { if (resetAfterCheck) isRequestedForUpdate = null }
        }

        /**
         * The key is fixed at construction from the dimension and trace mode.
         */
        @Transient val runTimeRegKey: RenderRegistries.RegistryKey = RenderRegistries.RegistryKey(levelDimension, traceMode)
        /**
         * Creates an empty per-key map on first use, then stores this Data under its rectangle,
         * replacing any Data already registered for the same rectangle.
         */
        fun pushToRuntimeRegistries() { val dataMap = RenderRegistries.TILE_REGISTRIES[runTimeRegKey] ?: run {
                RenderRegistries.TILE_REGISTRIES[runTimeRegKey] = ConcurrentHashMap(); RenderRegistries.TILE_REGISTRIES[runTimeRegKey]!! }
            dataMap[rangeBlockPosCoordinates] = this
        }

        // Drops every stored block that is no longer temporary and queues its column for re-tracing
        fun isAnyTemporaryBlocksGone(level: ClientLevel): Boolean {
            var isAnyChangeExists = false
            // Locks are taken with the unloaded set first and the temporary set second. The inner
            // getUnloadedBlockPos in the loop runs while the outer call already holds that lock.
            getUnloadedBlockPos { getTempBlockPos {
                pTemporaryBlocks ->
                val removeList = arrayListOf<BlockPos>()
                pTemporaryBlocks.iterator().also { while (it.hasNext()) { it.next().also { pos -> level.getBlockState(pos).let { state ->
                    if (!MiniMapRenderer.blockTemporary(state)) { getUnloadedBlockPos { pUnloadedBlockPos -> pUnloadedBlockPos.add(Coord2D(pos)); isAllTraceTileLoadCompletely = false }; isAnyChangeExists = true; removeList.add(pos) } } } } }
                // Removal waits until iteration ends so the set is not changed while its iterator
                // is in use.
                pTemporaryBlocks.removeAll(removeList)
                } }; return isAnyChangeExists
        }

        companion object {
            val CENTER_TILE: Rectangle by lazy {
                // Needs a client player on first access. The value is then kept for the rest of
                // the process.
                RealtimeMap.MINECRAFT.player!!.level().getChunk(0, 0).pos.let { CommonTools.createSquare(it.x, it.z, 8) } }

            val CENTER_REGION: Rectangle by lazy { CommonTools.createSquare(CENTER_TILE.x, CENTER_TILE.y, 256, 256) }

            /**
             * The top byte is set and every other byte is zero.
             */
            val BLANK_COLOR = 0xFF_00_00_00.toInt()
            /**
             * Sized as CENTER_TILE's block width and height times the default pixels per block,
             * and filled with BLANK_COLOR.
             */
            val BLANK_TILE: NativeImage by lazy { NativeImage(CENTER_TILE.width * MiniMapRenderer.MAP_SCANNER_BLOCKPIXEL_SIZE_DEFAULT, CENTER_TILE.height * MiniMapRenderer.MAP_SCANNER_BLOCKPIXEL_SIZE_DEFAULT, false).also { it.fillRect(0, 0, it.width, it.height, BLANK_COLOR) } } }
    }

    /**
     * buildTileFrom calls this from worker tasks that may run at the same time, once per loaded
     * column, with world block X and Z.
     */
    protected abstract fun traceBlock(chunk: ChunkAccess, x: Int, z: Int): TraceBlock
    /**
     * Fills or patches data's texture and returns the same data. A missing texture means a full
     * scan of the rectangle. An existing texture means only unloaded columns that are now loaded
     * are traced, so a tile is never fully rebuilt while it still has a texture.
     */
    fun buildTileFrom(level: ClientLevel, data: Data, threadWorks: BaseThreadWorks): Data {
        val mapBlockPixelSizeDef = MiniMapRenderer.MAP_SCANNER_BLOCKPIXEL_SIZE_DEFAULT.toFloat()
        // A concurrent queue is needed because worker tasks append to it from other threads.
        val renderData = ConcurrentLinkedQueue<Triple<TraceBlock, Int, Int>>()
        val startPosInWorldX = data.rangeBlockPosCoordinates.minX.toInt()
        val startPosInWorldZ = data.rangeBlockPosCoordinates.minY.toInt()
        val scanWidth = data.rangeBlockPosCoordinates.width
        val scanHeight = data.rangeBlockPosCoordinates.height
        // Pixel offsets are relative to the tile texture's own origin.
        val startX = 0
        val startZ = 0

        // Creates a texture only when none exists. For example, 16 blocks at 2 pixels per block
        // give a 32-pixel-wide image, cleared to BLANK_COLOR and stored on the tile before it is
        // returned.
        val getOrCreateTexture: (Data) -> NativeImage = {
            tileData ->
            tileData.texture ?: run {
                NativeImage(
                    (scanWidth * mapBlockPixelSizeDef).toInt(), (scanHeight * mapBlockPixelSizeDef).toInt(), false
                )
                    .also {
                        it.applyToAllPixels { Data.BLANK_COLOR }
                        tileData.texture = it
                    }
                tileData.texture!!
            }
        }

        when (data.texture != null) {
            true -> {
                data.getUnloadedBlockPos {
                    pUnloadedBlockPos ->
                    val newUnloadedBlockPos = arrayListOf<Coord2D>()
                    arrayListOf<Coord2D>().let {
                        targetLoad ->
                        pUnloadedBlockPos.forEach { coord -> when (level.isLoaded(BlockPos(coord.x, 0, coord.y))) {
                            true -> { targetLoad += coord }
                            else -> { newUnloadedBlockPos.add(coord) }
                        } }
                        // Returning here skips joinAll and painting, and leaves both the set and
                        // isAllTraceTileLoadCompletely as they were.
                        if (targetLoad.isEmpty()) return@getUnloadedBlockPos
                        targetLoad.forEach { coord ->
                            threadWorks.startTask("buildTileFrom 958") {
                                BlockPos(coord.x, 0, coord.y).let {
                                bp ->
                                    level.getChunk(bp).also { chunk ->
                                        val blockX = bp.x
                                        val blockZ = bp.z
                                        traceBlock(chunk, bp.x, bp.z).also {
                                            mostTopBlock ->
                                            if (MiniMapRenderer.blockTemporary(mostTopBlock.state)) { data.getTempBlockPos { pTemporaryBlocks -> pTemporaryBlocks.add(mostTopBlock.pos) } }
                                            // Example: tile minX 64, block X 70 and 2 pixels per
                                            // block give scanXPos 6 and guiX 12.
                                            val scanXPos: Int = blockX - startPosInWorldX
                                            val scanZPos: Int = blockZ - startPosInWorldZ
                                            val guiX = startX + (scanXPos * mapBlockPixelSizeDef).toInt()
                                            val guiY = startZ + (scanZPos * mapBlockPixelSizeDef).toInt()

                                            renderData += Triple(mostTopBlock, guiX, guiY)
                                        }

                                    }
                                }
                            }
                        }
                    }

                    // Painting must wait for every task, since renderData is filled from the
                    // workers. The tasks run while this callback holds the unloaded-set lock and
                    // only take the temporary-set lock themselves.
                    threadWorks.joinAll()
                    val bufferContainer = getOrCreateTexture(data)

                    renderData.forEach { (mostTopBlock: TraceBlock, guiX: Int, guiY: Int) ->
                        runCatching {
                            patchBufferContainer(
                                bufferContainer,
                                level,
                                mostTopBlock,
                                RenderPos(guiX, guiY, mapBlockPixelSizeDef),
                                threadWorks
                            ).also { status -> if (!status) newUnloadedBlockPos += Coord2D(mostTopBlock.pos) }
                        }.onFailure {
                            newUnloadedBlockPos += Coord2D(mostTopBlock.pos)
                        }
                    }


                    // Replacing the contents in place keeps the same observed set, so isModified
                    // is raised.
                    pUnloadedBlockPos.clear(); pUnloadedBlockPos.addAll(newUnloadedBlockPos)
                    data.isAllTraceTileLoadCompletely = pUnloadedBlockPos.isEmpty()
                }
            }
            else -> {
                // The tile is registered before tracing, so the registry holds it while its
                // texture is still null.
                data.pushToRuntimeRegistries()
                for (scanXPos in 0 until scanWidth) {
                    for (scanZPos in 0 until scanHeight) {
                        val blockX: Int = startPosInWorldX + scanXPos
                        val blockZ: Int = startPosInWorldZ + scanZPos
                        val guiX = startX + (scanXPos * mapBlockPixelSizeDef).toInt()
                        val guiY = startZ + (scanZPos * mapBlockPixelSizeDef).toInt()
                        val blockPosTarget = BlockPos(blockX, 0, blockZ)

                        // Unloaded columns are not traced; they are recorded so the incremental
                        // branch can fill them in later.
                        when (level.isLoaded(blockPosTarget)) {
                            true -> {
                                threadWorks.startTask ("buildTileFrom 1040") {
                                    level.getChunk(blockPosTarget).also { chunk ->
                                        traceBlock(chunk, blockPosTarget.x, blockPosTarget.z).also {
                                            mostTopBlock ->
                                            if (MiniMapRenderer.blockTemporary(mostTopBlock.state)) { data.getTempBlockPos { pTemporaryBlocks -> pTemporaryBlocks.add(mostTopBlock.pos) } }
                                            renderData += Triple(mostTopBlock, guiX, guiY)
                                        }
                                    }
                                }
                            }
                            false -> {
                                data.getUnloadedBlockPos { pUnloadedBlockPos -> pUnloadedBlockPos.add(Coord2D(blockPosTarget)) }
                            }
                        }
                    }
                }

                // Waits for all tracing tasks before the texture is created and painted.
                threadWorks.joinAll()
                val bufferContainer = getOrCreateTexture(data)
                renderData.forEach { (mostTopBlock: TraceBlock, guiX: Int, guiY: Int) ->
                    runCatching {
                        patchBufferContainer(
                            bufferContainer,
                            level,
                            mostTopBlock,
                            RenderPos(guiX, guiY, mapBlockPixelSizeDef),
                            threadWorks
                        ).also { status ->
                            if (!status) data.getUnloadedBlockPos { pUnloadedBlockPos -> pUnloadedBlockPos.add(Coord2D(mostTopBlock.pos)) }
                        }
                    }.onFailure {
                        // A column whose patch throws is recorded as unloaded instead of aborting
                        // the whole tile.
                        data.getUnloadedBlockPos { pUnloadedBlockPos ->
                            pUnloadedBlockPos.add(Coord2D(mostTopBlock.pos))
                        }
                    }
                }

                // The tile counts as complete only when no column is left in the unloaded set
                // after painting.
                data.getUnloadedBlockPos { pUnloadedBlockPos -> data.isAllTraceTileLoadCompletely = pUnloadedBlockPos.isEmpty() }
            }
        }


        return data
    }

    companion object {
        /**
         * The `when` has only an else branch, so every trace mode id yields a
         * RenderMapTileOutDoor.
         */
        fun build(traceMode: TraceMode): RenderMapTileOutDoor { return when (traceMode.id) {
                else -> RenderMapTileOutDoor() } }
    }
}
