/*
 * A countdown latch whose count can rise as well as fall. increment and decrement change the count
 * under one ReentrantLock. await blocks on that lock's condition until the count is zero, and it
 * is woken by the signalAll from whichever decrement brings the count to zero.
 */
package com.evvovan.evvovan_lite_map

import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock

class DynamicCountDownLatch{
    private var count: Int = 0
    private val lock = ReentrantLock()
    private val condition: Condition = lock.newCondition()

    /**
     * 创建一个初始计数为 `initialCount` 的 CountDownLatch。
     * @param initialCount 初始计数值。
     */
    @JvmOverloads
    constructor(initialCount: Int = 0) {
        this.count = initialCount
        // A negative count is rejected. A count of zero makes await return at once.
        if (initialCount < 0) {
            throw IllegalArgumentException("Initial count must be non-negative")
        }
    }

    /**
     * 将计数减少 1。如果计数减至 0，则唤醒所有等待的线程。
     */
    fun decrement() {
        lock.lock()
        try {
            // Decrementing at zero does nothing, so the count never goes negative and extra
            // decrement calls have no effect.
            if (count > 0) {
                count--
                if (count == 0) {
                    condition.signalAll()
                }
            }
        } finally {
            lock.unlock()
        }
    }

    /**
     * 将计数增加 1。
     */
    fun increment() {
        lock.lock()
        try {
            // An increment wakes no one and does not re-block threads that have already returned
            // from await.
            count++
        } finally {
            lock.unlock()
        }
    }

    /**
     * 等待计数变为 0。如果当前计数不为 0，则当前线程将阻塞，直到有其他线程调用 `decrement()` 使得计数减至 0，
     * 或者有其他线程调用了 `interrupt()`。
     * @throws InterruptedException 如果线程被中断。
     */
    @Throws(InterruptedException::class)
    fun await() {
        lock.lock()
        try {
            // The loop re-checks the count after each wakeup. This covers spurious wakeups, and an
            // increment that lands between the signal and the waiter getting the lock back.
            while (count > 0) {
                condition.await()
            }
        } finally {
            lock.unlock()
        }
    }

    /**
     * 获取当前计数值。
     * @return 当前计数值。
     */
    fun getCount(): Int {
        lock.lock()
        try {
            return count
        } finally {
            lock.unlock()
        }
    }

    /**
     * 判断计数是否已锁定（即计数是否大于 0）。
     * @return 如果计数大于 0，则返回 true，否则返回 false。
     */
    val isLocked: Boolean
        get() {
            // Goes through getCount so the read happens under the lock.
            return getCount() > 0
        }
}
