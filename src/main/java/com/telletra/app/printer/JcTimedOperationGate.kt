/*
 * Tracks one timed operation at a time: begin replaces it and sets a deadline, markStarted claims
 * it only before that deadline, and invalidation drops it; started operations stay accepted past
 * their deadline.
 */
package com.telletra.app.printer

internal class JcTimedOperationGate(
    private val nanoTime: () -> Long = System::nanoTime,
) {
    private var sequence = 0L
    private var active: JcTimedOperation? = null
    private var started = false

    /**
     * Starts a new timed operation in place of the active one.
     */
    @Synchronized
    fun begin(timeoutMillis: Long): JcTimedOperation {
        require(timeoutMillis > 0L)
        sequence += 1L
        return JcTimedOperation(
            sequence = sequence,
            deadlineNanos = nanoTime() + timeoutMillis * 1_000_000,
        ).also {
            active = it
            started = false
        }
    }

    @Synchronized
    fun accepts(operation: JcTimedOperation): Boolean =
        active == operation && (started || nanoTime() < operation.deadlineNanos)

    @Synchronized
    fun markStarted(operation: JcTimedOperation): Boolean {
        if (active != operation || nanoTime() >= operation.deadlineNanos) return false
        started = true
        return true
    }

    @Synchronized
    fun invalidate(operation: JcTimedOperation) {
        // Ignores stale handles so an older operation cannot cancel a newer one.
        if (active == operation) {
            active = null
            started = false
        }
    }

    @Synchronized
    fun invalidateActive() {
        active = null
        started = false
    }
}
