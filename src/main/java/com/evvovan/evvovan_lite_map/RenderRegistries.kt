/*
 * Keeps the minimap's in-memory tile and region registries, keyed by dimension and trace mode, and
 * runs two repeating background jobs over them. The observer job runs with a 70 ms delay between
 * runs. It loads or builds a bounded number of tiles near the player, rechecks tiles that still
 * have pending work, pushes changed tiles into region textures, and publishes the current view in
 * the shared `latestRenderCoord`. The cleaner job runs every 10 s. It logs lock state if the
 * observer has stalled, then evicts idle, distant tiles and regions, saving each tile to storage
 * first. Both jobs do their main work while holding the same cleaner lock, and `destroy` waits on
 * that lock before it saves and clears everything.
 */
package com.evvovan.evvovan_lite_map

import com.mojang.blaze3d.pipeline.MainTarget
import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.blaze3d.vertex.PoseStack
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.resources.ResourceLocation
import org.lwjgl.opengl.GL11
import java.awt.Rectangle
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class RenderRegistries {
    /**
     * Equality and hash depend only on the joined string: namespace "a", path "b" and trace id "c"
     * give "a-b_c". Two keys built separately from the same values therefore find the same map
     * entry.
     */
    class RegistryKey(levelDimension: ResourceLocation, traceMode: RenderMapTile.TraceMode) {
        val key: String = levelDimension.namespace+"-"+levelDimension.path+"_"+traceMode.id

        override fun hashCode() = key.hashCode()

        override fun equals(other: Any?): Boolean {
            if (other !is RegistryKey) return false
            if (other.key == this.key) return true
            return false
        }
    }

    class GetRegistriesByRectResult {
        val foundData = HashSet<RenderMapTile.Data>()
        val notFoundOriRect = HashSet<Rectangle>()
        var tilesIntersect = HashMap<Rectangle,Rectangle>()
    }

    /**
     * Snapshot of the last observer pass: the scan square, the registry key, the region list and
     * the player position. `buildMiniMapTexture` replaces these fields inside `sync`, and the
     * cleaner trims `listRegion` inside `sync`.
     */
    class RenderCoord(
        var mapRectRadiusScanner: Rectangle = Rectangle(),
        var regKey: RegistryKey? = null,
        var listRegion: Collection<Rectangle> = emptyList(),
        var playerX: Double = 0.0,
        var playerZ: Double = 0.0,
        var playerMapBlockPixelSize: Float = MiniMapRenderer.PLAYER_MAP_BLOCKPIXEL_SIZE,
    ){
        private val lock = XMutex("RenderCoord")

        /**
         * Runs the block while holding this instance's lock. The `finally` releases the lock even
         * when the block throws.
         */
        fun sync(block: (RenderCoord) -> Unit) {
            lock.lock()
            try {
                block(this)
            } finally {
                lock.unlock()
            }
        }
    }

    companion object {
        /**
         * Tile data per registry key, then per tile rectangle. `buildMiniMapTexture` requires an
         * entry for the current key to exist already and throws through `!!` otherwise.
         */
        val TILE_REGISTRIES = ConcurrentHashMap<RegistryKey, ConcurrentHashMap<Rectangle,RenderMapTile.Data>>()
        val REGION_REGISTRIES = ConcurrentHashMap<RegistryKey, ConcurrentHashMap<Rectangle, MiniMapRenderManager.Region>>()
        /**
         * Age limit, counted in `MINIMAP_TICK` ticks since `lastAccessTick`. Tiles and regions
         * older than this become candidates for eviction.
         */
        const val LIVETIME_REGISTRY_LIMIT_TICK = 1500L
        /**
         * Tile rectangles waiting for a recheck. The queue is refilled only when it is empty and
         * is drained by at most 1 or 2 tiles per observer pass.
         */
        val UNFINISHED_TILE_WORK_CHECKED = ConcurrentLinkedDeque<Rectangle>()

        private const val REQUEST_RUN_IN_RENDER_THREAD_LIMIT = 10
        /**
         * Keyed by request id, so a new request under an id that has not run yet replaces the
         * older block.
         */
        private val REQUEST_RUN_IN_RENDER_THREAD = ConcurrentHashMap<String, (guiGraphics: GuiGraphics, poseStack: PoseStack) -> Unit>()
        private val REQUEST_RUN_IN_RENDER_THREAD_LOCK = XMutex("REQUEST_RUN_IN_RENDER_THREAD")


        private val REQUEST_RUN_IN_MINIMAP_OBSERVER_THREAD = ConcurrentHashMap<String, (BaseThreadWorks) -> Unit>()
        private val REQUEST_RUN_IN_MINIMAP_OBSERVER_THREAD_LOCK = XMutex("REQUEST_RUN_IN_MINIMAP_OBSERVER_THREAD")

        /**
         * Time the last observer run finished, whether it succeeded or not.
         * `isMinimapObserverDeadlock` compares the current time against it.
         */
        private var THREAD_MINIMAP_OBSERVER_LAST = System.currentTimeMillis()
        private val THREAD_MINIMAP_OBSERVER = Executors.newSingleThreadScheduledExecutor()
        private var THREAD_MINIMAP_OBSERVER_TASK: ScheduledFuture<*>? = null
        /**
         * Changes on every observer pass that gets past the load check. It rises by 1 when tick
         * load is at most 10 and falls by 1, but not below 1, when load is between 10 and 20.
         */
        private var DYNAMIC_LOAD_TILE_LIMIT = 1
        private val THREAD_TRACEBLOCK = ThreadWorks(16)
        private val THREAD_TILE_OBSERVER = ThreadWorks(4)

        private val THREAD_MINIMAP_CLEANER = Executors.newSingleThreadScheduledExecutor()
        private var THREAD_MINIMAP_CLEANER_TASK: ScheduledFuture<*>? = null
        private val THREAD_MINIMAP_CLEANER_LOCK = XMutex("THREAD_MINIMAP_CLEANER")

        /**
         * Looks in memory first and then in storage. This method does not insert a tile loaded
         * from storage into `TILE_REGISTRIES`, and it returns null when neither source has the
         * tile.
         */
        fun getRegistryBy(levelDimension: ResourceLocation, traceMode: RenderMapTile.TraceMode, tileId: Rectangle, threadWorks: BaseThreadWorks
        ): RenderMapTile.Data? {
            val runTimeRegKey = RegistryKey(levelDimension, traceMode)

            var data = TILE_REGISTRIES[runTimeRegKey]?.get(tileId)
            if (data == null){
                data = RealtimeMap.TILE_DATA_STORAGE.load(runTimeRegKey,tileId,threadWorks)
            }
            return data
        }

        fun getRegistryBy(levelDimension: ResourceLocation, traceMode: RenderMapTile.TraceMode, coordinate: Coord2D, threadWorks: BaseThreadWorks
        ): RenderMapTile.Data?{
            // A 1x1 rectangle at the coordinate selects the tiles that touch it. The tile that
            // contains the point is preferred, otherwise the first one found; `first()` throws if
            // the set is empty.
            val tilesIntersect = CommonTools.getIntersectingTiles(RenderMapTile.Data.CENTER_TILE, Rectangle(coordinate.x, coordinate.y,1,1), threadWorks).keys
            val tileId = tilesIntersect.firstOrNull { it.contains(coordinate.x, coordinate.y) } ?: tilesIntersect.first()

            return getRegistryBy(levelDimension, traceMode, tileId, threadWorks)
        }
        val latestRenderCoord = RenderCoord()
        /**
         * One observer pass. It returns early when there is no player or client level.
         */
        private fun buildMiniMapTexture(){
            val player = RealtimeMap.MINECRAFT.player ?: return
            val level = player.clientLevel ?: return

            val levelDimension = level.dimension().location()
            val playerX = player.x.toInt()
            val playerZ = player.z.toInt()

            val playerMapBlockPixelSize: Float = MiniMapRenderer.PLAYER_MAP_BLOCKPIXEL_SIZE
            // Half the map width in blocks. For example, a base of 256 with a pixel size of 2
            // gives 256 / 2 / 2 = 64, and the square below is padded by 1 more block.
            val mapRadiusBlockScanner = (MiniMapRenderer.MAP_SIZE_BASE / playerMapBlockPixelSize / 2).toInt()
            val mapRectRadiusScanner = CommonTools.createSquare(playerX, playerZ, mapRadiusBlockScanner+1)
            val pos = player.blockPosition()
            val mapRenderDistance = CommonTools.getRenderDistanceRectangle(pos, MiniMapRenderer.EXPLORATION_RENDER_DISTANCE.get().getRenderDistance())

            val traceMode = MiniMapRenderer.PLAYER_MAP_SCANNER_MODE
            val fullThread = ThreadWorks.JoinThread(THREAD_TILE_OBSERVER, THREAD_TRACEBLOCK)

            val listRegions = MiniMapRenderManager.Region.getRegionRenderParam(levelDimension, traceMode,
                mapRectRadiusScanner, fullThread)
            val regKey = RegistryKey(levelDimension, traceMode)
            // Both lookups throw if the key has no entry. The exception ends the pass and is
            // logged by the observer job.
            val regionRegistries = REGION_REGISTRIES[regKey]!!
            val tileRegistries = TILE_REGISTRIES[regKey]!!

            var updatedRegionIds: HashSet<Rectangle>? = null

            val fpsDropPercentage = TickMonitor.getTickLoadPercentage(RealtimeMap.MINIMAP_TICK.get())
            // When tick load is 20 or more, all loading, building and rechecking is skipped.
            // `updatedRegionIds` then stays null, and only the snapshot in `latestRenderCoord` is
            // refreshed.
            if (fpsDropPercentage < 20){
                val loadAtFullSpeed = fpsDropPercentage <= 10.0


                val updateMapTiles = ConcurrentHashMap<MiniMapRenderManager.Region, ConcurrentLinkedQueue<RenderMapTile.Data>>()

                val renderMapMode = RenderMapTile.build(traceMode)
                var checkCount = 0
                var buildCount = 0

                // Example: with the limit at 3, a load of 8 raises it to 4 and a load of 15 lowers
                // it to 2. A limit of 1 stays at 1 under any load above 10.
                DYNAMIC_LOAD_TILE_LIMIT = if (loadAtFullSpeed) DYNAMIC_LOAD_TILE_LIMIT+1 else
                    (DYNAMIC_LOAD_TILE_LIMIT-1).coerceAtLeast(1)
                val LOAD_TILE_LIMIT = DYNAMIC_LOAD_TILE_LIMIT
                val BUILD_TILE_LIMIT = if (loadAtFullSpeed) 2 else 1

                // Falls back to a fresh `Data` for the tile when neither memory nor storage has
                // it.
                val getData = {tileId: Rectangle, threadWorks: BaseThreadWorks ->
                    getRegistryBy(levelDimension, traceMode, tileId, threadWorks) ?: RenderMapTile.Data(player,traceMode,tileId)
                }

                // Every region's queue is created before any task starts, so the `!!` lookups
                // inside the tasks find it. Regions missing from the registry are skipped both
                // here and below.
                for (regionId in listRegions.keys){
                    val region = regionRegistries[regionId] ?: continue
                    updateMapTiles[region] = ConcurrentLinkedQueue()
                }

                for ((regionId,listUnbufferedTileId) in listRegions){
                    val region = regionRegistries[regionId] ?: continue

                    // `checkCount` and `buildCount` are shared across all regions, so the limits
                    // cap the whole pass. Regions that come earlier in map iteration use up the
                    // budget first. Tile ids are removed from the lists that
                    // `getRegionRenderParam` returned.
                    while (checkCount<LOAD_TILE_LIMIT){
                        val tileId = listUnbufferedTileId.textureExists.removeFirstOrNull() ?: break
                        checkCount++
                        THREAD_TILE_OBSERVER.startTask("buildMiniMapTexture 240"){
                            val data = getData(tileId, THREAD_TRACEBLOCK)
                            updateMapTiles[region]!!.add(data)
                        }
                    }
                    // Waits for every load task before this region's build step starts.
                    THREAD_TILE_OBSERVER.joinAll()

                    while (buildCount<BUILD_TILE_LIMIT){
                        val tileId = listUnbufferedTileId.textureNotExists.removeFirstOrNull() ?: break
                        // Tiles without a texture are built only if they overlap the exploration
                        // render distance. Tiles outside it are still removed from the list but do
                        // not count against the build limit.
                        if (mapRenderDistance.contains(tileId) || mapRenderDistance.intersects(tileId)){
                            buildCount++
                            THREAD_TILE_OBSERVER.startTask("buildMiniMapTexture 259"){
                                val data = getData(tileId, THREAD_TRACEBLOCK)
                                renderMapMode.buildTileFrom(level, data, THREAD_TRACEBLOCK)
                                updateMapTiles[region]!!.add(data)
                            }
                        }
                    }

                    THREAD_TILE_OBSERVER.joinAll()
                }
                // do checking on unfinished data
                if (UNFINISHED_TILE_WORK_CHECKED.isEmpty()){
                    val playerTileData = getRegistryBy(levelDimension, traceMode, Coord2D(playerX, playerZ), fullThread)
                    playerTileData?.apply { isRequestedForUpdate = RenderMapTile.RequestUpdate.REBUILD_TEXTURE_FROM_SCRATCH }
                    taskInMiniMapObserverThread()?.invoke(fullThread)

                    val listTileIdUnfinishedWork = HashSet<Rectangle>(tileRegistries.keys)
                    UNFINISHED_TILE_WORK_CHECKED.addAll(listTileIdUnfinishedWork.filter { mapRenderDistance.contains(it) || mapRenderDistance.intersects(it) })
                }
                checkCount = 0
                val UNFINISHED_TILE_WORK_CHECK_LIMIT = if (loadAtFullSpeed) 2 else 1
                while (UNFINISHED_TILE_WORK_CHECKED.isNotEmpty() && checkCount<UNFINISHED_TILE_WORK_CHECK_LIMIT){
                    val tileId = UNFINISHED_TILE_WORK_CHECKED.pollFirst() ?: break
                    // A tile evicted since it was queued is dropped here, and because `continue`
                    // skips the increment, it uses none of the check budget.
                    val data = tileRegistries[tileId] ?: continue

                    // `&&` binds tighter than `||`, so the third case needs both conditions: the
                    // tile timer is not running and temporary blocks have gone.
                    if (data.checkUpdateRequest(true) ||
                        !data.isAllTraceTileLoadCompletely ||
                        !TileTimer.isOnRunning(data.rangeBlockPosCoordinates) && data.isAnyTemporaryBlocksGone(level)){
                        THREAD_TILE_OBSERVER.startTask("buildMiniMapTexture 313"){
                            renderMapMode.buildTileFrom(level, data, THREAD_TRACEBLOCK)
                        }
                        // The tile goes to the first region whose rectangle contains it. If no
                        // region matches, the rebuild still runs but no region texture update is
                        // queued.
                        updateMapTiles.keys.firstOrNull { it.regionId.contains(tileId) }?.let {
                            updateMapTiles[it]!!.add(data)
                        }
                    }
                    checkCount++
                }

                // All builds must finish before their data is copied into region textures.
                THREAD_TILE_OBSERVER.joinAll()
                updatedRegionIds = MiniMapRenderManager.Region.updateRegionTexture(updateMapTiles, fullThread)
            }
            // Inside the lock, the buffer uploads run and the snapshot fields are replaced.
            // Joining before the lock is released lets any `sync` reader see the uploads and the
            // new coordinates together. With `updatedRegionIds` null, the upload task returns at
            // once.
            latestRenderCoord.sync {lrc ->
                fullThread.startTask("syncUpdateRegion"){
                    for (regionId in updatedRegionIds ?: return@startTask){
                        regionRegistries[regionId]?.miniMapBuffer?.upload()
                    }
                }

                lrc.mapRectRadiusScanner = mapRectRadiusScanner
                lrc.regKey = regKey
                lrc.listRegion = listRegions.keys.toList()
                lrc.playerX = player.x
                lrc.playerZ = player.z
                lrc.playerMapBlockPixelSize = playerMapBlockPixelSize

                fullThread.joinAll()
            }
        }
        /**
         * Does nothing while the observer task is still live. Otherwise it schedules both jobs.
         * Because the delay is fixed, each run starts a set time after the previous run has
         * finished, so runs never overlap.
         */
        fun initWatchDog(){
            THREAD_MINIMAP_OBSERVER_TASK?.let {
                if (!it.isDone) return
            }
            THREAD_MINIMAP_OBSERVER_TASK = THREAD_MINIMAP_OBSERVER.scheduleWithFixedDelay(
                {
                    THREAD_MINIMAP_CLEANER_LOCK.lock()
                    try {
                        buildMiniMapTexture()
                    }catch (e :Exception){
                        // Catching here keeps the job repeating, since a fixed-delay scheduled
                        // task stops after an uncaught exception.
                        RealtimeMap.LOGGER.info(e.message+"\n\n"+e.stackTraceToString())
                    } finally {
                        THREAD_MINIMAP_OBSERVER_LAST = System.currentTimeMillis()
                        THREAD_MINIMAP_CLEANER_LOCK.unlock()
                    }
                },
                0L,
                70L,
                TimeUnit.MILLISECONDS)


            // The first cleaner run happens 10 s after scheduling.
            THREAD_MINIMAP_CLEANER_TASK = THREAD_MINIMAP_CLEANER.scheduleWithFixedDelay(
                {
                    // Called before the lock is taken, so the stall report still runs while the
                    // observer holds the lock.
                    isMinimapObserverDeadlock()
                    THREAD_MINIMAP_CLEANER_LOCK.lock()
                    try {
                        watchDogCleanRuntimeRegistries()

                    } finally {
                        THREAD_MINIMAP_CLEANER_LOCK.unlock()
                    }

                },
                10000L,
                10000L,
                TimeUnit.MILLISECONDS)

        }

        /**
         * Only logs a message and dumps mutex states when the observer has not finished a run for
         * more than 5 s. It interrupts nothing.
         */
        fun isMinimapObserverDeadlock() {
            if (System.currentTimeMillis()-THREAD_MINIMAP_OBSERVER_LAST > 5000L){
                RealtimeMap.LOGGER.info("Deadlock detected")
                XMutex.showAllState()
            }
        }

        fun destroy(){
            // `cancel(false)` lets a run that is already executing finish.
            THREAD_MINIMAP_OBSERVER_TASK?.cancel(false)
            THREAD_MINIMAP_CLEANER_TASK?.cancel(false)
            // a build or clean run already under way ends before the registries are saved and cleared
            THREAD_MINIMAP_CLEANER_LOCK.lock()
            THREAD_MINIMAP_CLEANER_LOCK.unlock()

            // Waits for pool tasks before saving. Saving happens before clearing because clearing
            // closes textures and empties the maps.
            THREAD_TILE_OBSERVER.joinAll()
            THREAD_TRACEBLOCK.joinAll()
            val fullThread = ThreadWorks.JoinThread(THREAD_TILE_OBSERVER, THREAD_TRACEBLOCK)

            saveAllTileRegistriesToDisk(fullThread)
            clearTileRegistries()
            clearRegionRegistries()
            RealtimeMap.TILE_DATA_STORAGE.close(fullThread)
        }
        /**
         * Takes up to 10 requests under the lock and runs them after the lock is released, drawing
         * into a temporary full-window target. The target is cleared before each block, so every
         * block starts on empty color and depth. Leftover requests wait for later calls, and they
         * are taken in hash-map iteration order, not request order.
         */
        fun taskInRenderThread(guiGraphics: GuiGraphics){
            val execList = ArrayList<(guiGraphics: GuiGraphics, poseStack: PoseStack) -> Unit>()
            REQUEST_RUN_IN_RENDER_THREAD_LOCK.lock()


            val sizePop = Math.min(REQUEST_RUN_IN_RENDER_THREAD.size, REQUEST_RUN_IN_RENDER_THREAD_LIMIT)
            try {
                val iterator = REQUEST_RUN_IN_RENDER_THREAD.entries.iterator()
                var count = 0
                while (count<sizePop){
                    if (iterator.hasNext()){
                        val (_, block) = iterator.next()
                        execList.add(block)
                        iterator.remove()
                    }
                    count++
                }
            } finally {
                REQUEST_RUN_IN_RENDER_THREAD_LOCK.unlock()
            }
            if (execList.isEmpty()) return
            val poseStack = guiGraphics.pose()
            // A new render target is allocated on every call that has work, and it is destroyed
            // before the main target is rebound.
            val tempBuffer = MainTarget(RealtimeMap.MINECRAFT.window.width, RealtimeMap.MINECRAFT.window.height)
            tempBuffer.bindWrite(true)
            tempBuffer.bindRead()
                poseStack.pushPose()
                for(block in execList){
                    RenderSystem.clear(GL11.GL_COLOR_BUFFER_BIT or GL11.GL_DEPTH_BUFFER_BIT, true)
                    block(guiGraphics, poseStack)
                }

                poseStack.popPose()
                RenderSystem.clear(GL11.GL_COLOR_BUFFER_BIT or GL11.GL_DEPTH_BUFFER_BIT, true)
            tempBuffer.unbindWrite()
            tempBuffer.unbindRead()
            tempBuffer.clear(true)
            tempBuffer.destroyBuffers()

            // Restore
            RealtimeMap.MINECRAFT.mainRenderTarget.bindWrite(true)
            RealtimeMap.MINECRAFT.mainRenderTarget.bindRead()
        }

        /**
         * Replaces any pending block that has the same id.
         */
        fun requestTaskInRenderThread(id: String, block: (guiGraphics: GuiGraphics, poseStack: PoseStack) -> Unit){
            REQUEST_RUN_IN_RENDER_THREAD_LOCK.lock()
            try { REQUEST_RUN_IN_RENDER_THREAD[id] = block }
            finally { REQUEST_RUN_IN_RENDER_THREAD_LOCK.unlock() }
        }

        /**
         * Removes and returns at most one pending block, in map iteration order, or null when none
         * is pending. `buildMiniMapTexture` calls it once per new recheck round.
         */
        fun taskInMiniMapObserverThread(): ((BaseThreadWorks) -> Unit)?{
            var execBlock: ((BaseThreadWorks) -> Unit)? = null
            REQUEST_RUN_IN_MINIMAP_OBSERVER_THREAD_LOCK.lock()
            val sizePop = 1
            try {
                val iterator = REQUEST_RUN_IN_MINIMAP_OBSERVER_THREAD.entries.iterator()
                var count = 0
                while (count<sizePop){
                    if (iterator.hasNext()){
                        val (_, block) = iterator.next()
                        execBlock = block
                        iterator.remove()
                    }
                    count++
                }
            } finally {
                REQUEST_RUN_IN_MINIMAP_OBSERVER_THREAD_LOCK.unlock()
            }
            return execBlock
        }
        /**
         * Replaces any pending observer block that has the same id.
         */
        fun requestTaskInMiniMapObserverThread(id: String, block: (BaseThreadWorks) -> Unit){
            REQUEST_RUN_IN_MINIMAP_OBSERVER_THREAD_LOCK.lock()
            try { REQUEST_RUN_IN_MINIMAP_OBSERVER_THREAD[id] = block }
            finally { REQUEST_RUN_IN_MINIMAP_OBSERVER_THREAD_LOCK.unlock() }
        }
        /**
         * The keep zone uses pixel size 0.125, which gives the widest radius: a base of 256 gives
         * 256 / 0.125 / 2 = 1024 blocks. Tiles are saved before they are dropped, and regions have
         * their textures released.
         */
        fun watchDogCleanRuntimeRegistries(){
            val currTick = RealtimeMap.MINIMAP_TICK.get()
            val player = RealtimeMap.MINECRAFT.player ?: return
            val playerX = player.x
            val playerZ = player.z
            val minimumMapBlockPixelSize: Float = 0.125F
            val maxMapRadiusBlockScanner = (MiniMapRenderer.MAP_SIZE_BASE / minimumMapBlockPixelSize / 2).toInt()
            val maxMapRectRadiusScanner = CommonTools.createSquare(playerX.toInt(), playerZ.toInt(), maxMapRadiusBlockScanner+1)
            val fullThread = ThreadWorks.JoinThread(THREAD_TILE_OBSERVER, THREAD_TRACEBLOCK)

            fun isTileWorkNotDone(data: RenderMapTile.Data): Boolean{
                // Starts as true, so a tile counts as busy unless `getTempBlockPos` reports an
                // empty set.
                var tempBlockIsNotEmpty = true
                data.getTempBlockPos {
                        tempBlockPos -> tempBlockIsNotEmpty = tempBlockPos.isNotEmpty()
                }
                return data.checkUpdateRequest(false) ||
                        !data.isAllTraceTileLoadCompletely ||
                        TileTimer.isOnRunning(data.rangeBlockPosCoordinates) ||
                        tempBlockIsNotEmpty
            }
            var removeLimitCount = 0
            val removeLimit = 20
            val removeKeys = TILE_REGISTRIES.map {(regKey, tilesMap) ->
                val listRemoveTiles = HashSet<Rectangle>()
                for ((tileId, data) in tilesMap){
                    // The counter is shared across all keys and checked before each add, so one
                    // run collects at most 21 tiles in total.
                    if (removeLimitCount>removeLimit)break
                    // Pending work protects a tile only inside the keep zone. An idle tile far
                    // away is removed even if it has pending work.
                    if (isTileWorkNotDone(data) && (maxMapRectRadiusScanner.contains(tileId) || maxMapRectRadiusScanner.intersects(tileId))) continue
                    if (currTick - data.lastAccessTick > LIVETIME_REGISTRY_LIMIT_TICK){
                        listRemoveTiles.add(tileId)
                        removeLimitCount++
                    }
                }
                regKey to listRemoveTiles
            }

            for ((runTimeRegKey, listTile) in removeKeys){
                val dataMap = TILE_REGISTRIES[runTimeRegKey]!!
                for (tileId in listTile){
                    val data = dataMap[tileId]!!
                    val texture = data.texture
                    try {
                        // The texture is closed and the map entry removed inside the save
                        // callback. An exception from `save` is logged, and the loop moves on to
                        // the next tile.
                        RealtimeMap.TILE_DATA_STORAGE.save(data, fullThread){
                            texture?.close()
                            dataMap.remove(tileId)
                        }
                    }catch (e:Exception){
                        RealtimeMap.LOGGER.info(e.message+"\n\n"+e.stackTraceToString())
                    }
                }
            }
            // This task runs alongside the region cleanup and is awaited by the final `joinAll`.
            fullThread.startTask("TILE_DATA_STORAGE.clearCache") {
                RealtimeMap.TILE_DATA_STORAGE.clearExpiredCache()
            }

            val removeRegionKeys = REGION_REGISTRIES.map {(regKey, regionMap) ->
                val listRemoveRegion = HashSet<Rectangle>()
                for (region in regionMap.values){
                    // A region is kept while it is inside the keep zone or was accessed within the
                    // age limit. There is no count cap for regions.
                    if (maxMapRectRadiusScanner.contains(region.regionId) || maxMapRectRadiusScanner.intersects(region.regionId)) continue
                    if (currTick - region.lastAccessTick <= LIVETIME_REGISTRY_LIMIT_TICK){
                        continue
                    }
                    listRemoveRegion.add(region.regionId)
                }
                regKey to listRemoveRegion
            }
            for ((runTimeRegKey, listRegion) in removeRegionKeys){
                val regionMap = REGION_REGISTRIES[runTimeRegKey]!!

                // Cleanup runs under the snapshot lock and is joined before the lock is released.
                // A build pass holding `sync` therefore never sees a `listRegion` that still names
                // a freed region.
                latestRenderCoord.sync{lrc ->
                    fullThread.startTask("regionClean1") {
                        MiniMapRenderManager.Region.bufferTilesRegionQueue.keys.removeAll(listRegion)
                    }
                    fullThread.startTask("regionClean2") {
                        lrc.listRegion = lrc.listRegion - listRegion
                    }
                    fullThread.startTask("regionClean3") {
                        for (regionId in listRegion){
                            val region = regionMap[regionId] ?: continue
                            RealtimeMap.MINECRAFT.textureManager.release(region.getMiniMapResLoc())
                            region.miniMapBuffer.pixels?.close()
                            region.miniMapBuffer.close()
                            regionMap.remove(regionId)
                        }
                    }
                    fullThread.joinAll()
                }
            }
            fullThread.joinAll()
        }

        /**
         * Queues a save for every tile, logging each failure on its own, then waits for all the
         * saves.
         */
        fun saveAllTileRegistriesToDisk(threadWorks: BaseThreadWorks){
            TILE_REGISTRIES.forEach {(_, dataMap) ->
                dataMap.forEach{ (_, data) ->
                    runCatching {
                        RealtimeMap.TILE_DATA_STORAGE.save(data, threadWorks)
                    }.onFailure { e ->
                        RealtimeMap.LOGGER.info(e.message+"\n\n"+e.stackTraceToString())
                    }
                }
            }
            threadWorks.joinAll()
        }

        /**
         * Closes every tile texture and then empties the maps. Call `saveAllTileRegistriesToDisk`
         * first, or in-memory tiles are lost.
         */
        fun clearTileRegistries(){
            TILE_REGISTRIES.forEach {(_, dataMap) ->
                dataMap.forEach{ (_, data) ->
                    data.texture?.close()
                }
                dataMap.clear()
            }
            TILE_REGISTRIES.clear()
        }

        /**
         * Releases each region's texture and closes its pixels and buffer before emptying the maps
         * and the region buffer queue.
         */
        fun clearRegionRegistries(){
            REGION_REGISTRIES.forEach {(_, regionMap) ->
                regionMap.forEach{ (_, region) ->
                    RealtimeMap.MINECRAFT.textureManager.release(region.getMiniMapResLoc())
                    val buffer = region.miniMapBuffer
                    buffer.pixels?.close()
                    buffer.close()
                }
                regionMap.clear()
            }
            REGION_REGISTRIES.clear()
            MiniMapRenderManager.Region.bufferTilesRegionQueue.clear()
        }
    }
}
