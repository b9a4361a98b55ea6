/*
 * Estimates server tick load from the wall-clock milliseconds per game tick between successive
 * calls, compared with a running minimum kept in shared companion state, so each call measures the
 * interval since the previous call.
 */
package com.evvovan.evvovan_lite_map

class TickMonitor {

    companion object {
        private var lastCheckTime: Long
        private var lastGameTime: Long

        /** Minimum milliseconds per server tick. */
        var minimumMillisPerTick: Long
            private set

        init {
            minimumMillisPerTick = 1
            lastCheckTime = System.currentTimeMillis()
            lastGameTime = 0
        }

        fun getTickLoadPercentage(currentGameTime: Long): Double {
            val currentCheckTime = System.currentTimeMillis()
            val tickElapsed = currentGameTime - lastGameTime
            val millisElapsed = currentCheckTime - lastCheckTime
            // If the game time has not advanced, the current minimum is used, which yields 0%
            // load.
            var millisPerTick = if (tickElapsed > 0) millisElapsed / tickElapsed else minimumMillisPerTick
            lastGameTime = currentGameTime
            lastCheckTime = currentCheckTime

            // Average the minimum with the current value
            if (millisPerTick >= 5) {
                // Only samples of 5 ms or more move the minimum, so it never drops below 1; e.g.
                // minimum 50 and sample 90 give (50+90)/2 = 70.
                minimumMillisPerTick += millisPerTick
                minimumMillisPerTick /= 2
            }

            // Uses the already updated minimum; from the example above, (90-70)/70*100 ≈ 28.6%,
            // clamped to 0–100.
            return calculateLoadPercentage(millisPerTick)
        }

        private fun calculateLoadPercentage(currentMillisPerTick: Long): Double {
            return ((currentMillisPerTick - minimumMillisPerTick).toDouble() / minimumMillisPerTick * 100).coerceIn(0.0, 100.0)
        }
    }
}
