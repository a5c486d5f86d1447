/*
 * Gates connecting and starting behind a reset cycle: beginReset leaves CLEAN for RESETTING, or
 * goes straight to QUIET when a disconnect was already seen, and acknowledging the disconnect
 * moves RESETTING to QUIET. A quiet timer that fires untouched returns to CLEAN and calls
 * onSettled, while a watchdog that fires first moves to BLOCKED and calls onBlocked. The pending
 * reset and quietSequence are guarded by the instance lock, and onSettled and onBlocked run after
 * it is released.
 */
package com.telletra.app.printer

internal class JcSdkSessionFence(
    private val scheduleQuiet: (delayMillis: Long, action: () -> Unit) -> Unit,
    private val scheduleWatchdog: (delayMillis: Long, action: () -> Unit) -> Unit = scheduleQuiet,
    private val closeSdk: () -> Unit,
    private val onSettled: (JcSdkPendingReset) -> Unit,
    private val onBlocked: (JcSdkPendingReset) -> Unit,
    private val quietMillis: Long = 500L,
    private val resetTimeoutMillis: Long = 3_000L,
) {
    @Volatile
    var state: JcSdkSessionFenceState = JcSdkSessionFenceState.CLEAN
        private set
    private var pending: JcSdkPendingReset? = null
    /**
     * Bumped on every quiet timer so only the most recently scheduled timer can settle.
     */
    private var quietSequence = 0L

    val canConnectOrStart: Boolean
        @Synchronized get() = state == JcSdkSessionFenceState.CLEAN

    fun beginReset(
        generation: JcPrintGeneration,
        outcome: JcSdkJobOutcome,
        disconnectAlreadyObserved: Boolean = false,
        connectionToken: String? = null,
    ): Boolean {
        val reset = JcSdkPendingReset(generation, outcome, connectionToken)
        synchronized(this) {
            // Only one reset may be pending; a call in any non-CLEAN state returns false without
            // arming anything.
            if (state != JcSdkSessionFenceState.CLEAN) return false
            pending = reset
            state = if (disconnectAlreadyObserved) JcSdkSessionFenceState.QUIET else JcSdkSessionFenceState.RESETTING
        }
        // The watchdog is armed before closing, so a disconnect that never arrives still ends in
        // BLOCKED after resetTimeoutMillis.
        scheduleWatchdog(resetTimeoutMillis) { timeout(reset) }
        if (disconnectAlreadyObserved) synchronized(this) { scheduleQuiet(reset) } else closeSdk()
        return true
    }

    @Synchronized
    fun acknowledgeDisconnect(generation: JcPrintGeneration): Boolean {
        val reset = pending.takeIf { it?.generation == generation } ?: return false
        acknowledge(reset)
        return true
    }

    @Synchronized
    fun acknowledgeDisconnect(): JcSdkPendingReset? {
        val reset = pending ?: return null
        if (state == JcSdkSessionFenceState.BLOCKED) return null
        acknowledge(reset)
        return reset
    }

    private fun acknowledge(reset: JcSdkPendingReset) {
        state = JcSdkSessionFenceState.QUIET
        scheduleQuiet(reset)
    }

    @Synchronized
    fun acceptBusinessCallback(generation: JcPrintGeneration): Boolean {
        if (pending?.generation == generation) {
            if (state == JcSdkSessionFenceState.QUIET) {
                // Each callback from the resetting generation restarts the quiet window; e.g. with
                // 500 ms, callbacks at 0 and 300 ms settle at 800 ms, because the first timer's
                // sequence is stale.
                pending?.let(::scheduleQuiet)
            }
            return false
        }
        // Callbacks of other generations pass only while no reset is in progress.
        return state == JcSdkSessionFenceState.CLEAN
    }

    private fun scheduleQuiet(reset: JcSdkPendingReset) {
        val sequence = ++quietSequence
        scheduleQuiet(quietMillis) { settleQuiet(reset, sequence) }
    }

    private fun settleQuiet(reset: JcSdkPendingReset, sequence: Long) {
        synchronized(this) {
            if (pending != reset || state != JcSdkSessionFenceState.QUIET || sequence != quietSequence) return
            pending = null
            state = JcSdkSessionFenceState.CLEAN
        }
        onSettled(reset)
    }

    private fun timeout(reset: JcSdkPendingReset) {
        synchronized(this) {
            if (pending != reset) return
            pending = null
            // state has a private setter and no method here moves out of BLOCKED, so this instance
            // stays blocked.
            state = JcSdkSessionFenceState.BLOCKED
        }
        onBlocked(reset)
    }
}
