/*
 * Contract for starting labelled Runnable tasks as Futures, then joining all of them.
 */
package com.evvovan.evvovan_lite_map

import java.util.concurrent.Future

interface BaseThreadWorks {
    fun startTask(msg: String, task: Runnable): Future<*>
    fun joinAll()
}
