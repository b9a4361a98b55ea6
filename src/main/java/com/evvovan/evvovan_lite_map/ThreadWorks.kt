/*
 * Offers three ways to run background work behind one interface: a fixed pool of daemon threads,
 * running each task at once on the caller, and a round-robin spread over other runners. In the
 * pool, each thread records the futures it starts in its own queue. joinAll therefore waits only
 * for tasks the calling thread started, and it logs a task's failure with its message rather than
 * throwing it.
 */
package com.evvovan.evvovan_lite_map

import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicInteger

class ThreadWorks(threads: Int) : BaseThreadWorks {
    private val executor = Executors.newFixedThreadPool(threads) { r -> Thread(r).apply { isDaemon = true } }

    // tasks started by each calling thread, so a task never waits for itself
    private val startedTasks = ThreadLocal.withInitial { ConcurrentLinkedQueue<Pair<String, Future<*>>>() }

    override fun startTask(msg: String, task: Runnable): Future<*> {
        val future = executor.submit(task)
        startedTasks.get().add(msg to future)
        return future
    }

    override fun joinAll() {
        val tasks = startedTasks.get()
        while (true) {
            val (msg, future) = tasks.poll() ?: break
            try {
                future.get()
            } catch (e: ExecutionException) {
                RealtimeMap.LOGGER.info("$msg\n\n${e.cause?.stackTraceToString()}")
            }
        }
    }

    class NoThread : BaseThreadWorks {
        override fun startTask(msg: String, task: Runnable): Future<*> {
            task.run()
            return CompletableFuture.completedFuture(null)
        }

        override fun joinAll() {}
    }

    class JoinThread(private vararg val works: BaseThreadWorks) : BaseThreadWorks {
        private val next = AtomicInteger(0)

        override fun startTask(msg: String, task: Runnable): Future<*> {
            // With two runners, tasks go to 0, 1, 0, 1; floorMod keeps the index non-negative once
            // the counter overflows.
            return works[Math.floorMod(next.getAndIncrement(), works.size)].startTask(msg, task)
        }

        override fun joinAll() {
            works.forEach { it.joinAll() }
        }
    }
}
