/*
 * Runs on a timer after a player logs in. It builds the per-world save directory under the player
 * data folder and publishes it to RealtimeMap.SAVE_PATH. Then, on the client thread, it starts the
 * watchdog and releases the render lock that the constructor queued to take.
 */
package com.evvovan.evvovan_lite_map

import java.io.File
import java.util.TimerTask

import net.minecraft.world.level.storage.LevelResource
import net.neoforged.neoforge.event.entity.player.PlayerEvent

class LoginSavePathTask(private val event: PlayerEvent.PlayerLoggedInEvent) : TimerTask() {
    init {
        // The lock is taken on the client thread so that rendering waits there until run has set
        // the save path.
        RealtimeMap.MINECRAFT.execute {
            // hold the render lock until the save path is set
            RealtimeMap.MINIMAP_RENDER_LOCK.lock()
        }
    }

    override fun run() {
        val server = event.entity.server ?: return
        val savePath = "${server.getWorldPath(LevelResource.PLAYER_DATA_DIR).toFile().absolutePath}/evvovan_lite_map/"
        File(savePath).let { dir ->
            if (!dir.exists()) {
                dir.mkdirs()
            }
        }
        RealtimeMap.SAVE_PATH = savePath
        // Unlocking is also queued to the client thread, in the same place the lock was taken.
        RealtimeMap.MINECRAFT.execute {
            RenderRegistries.initWatchDog()
            RealtimeMap.MINIMAP_RENDER_LOCK.unlock()
        }
        // Stops the task from running again if the timer was scheduled to repeat it.
        cancel()
    }

}
