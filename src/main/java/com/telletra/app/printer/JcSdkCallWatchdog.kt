/*
 * Pairs each keyed call with a timer from the injected schedule function. The call and the timer
 * race to remove the same key-and-token entry, and onTimeout runs only if the timer wins.
 */
package com.telletra.app.printer

import java.util.concurrent.ConcurrentHashMap

/**
 * Runs a vendor call and calls onTimeout when it has not returned by its deadline. The call itself
 * is never interrupted.
 */
internal class JcSdkCallWatchdog(
    private val schedule: (delayMillis: Long, action: () -> Unit) -> Unit,
    private val deadlineMillis: Long,
) {
    private val running = ConcurrentHashMap<String, Any>()

    fun <T> call(
        key: String,
        deadlineMillis: Long = this.deadlineMillis,
        onTimeout: () -> Unit,
        block: () -> T,
    ): T {
        // Each call gets a fresh token, so a late timer from an earlier call with the same key
        // cannot remove a newer entry or fire for it.
        val token = Any()
        running[key] = token
        schedule(deadlineMillis) {
            if (running.remove(key, token)) onTimeout()
        }
        try {
            return block()
        } finally {
            // Removes only this call's own entry, so a return and a throw both disarm the timer.
            running.remove(key, token)
        }
    }
}
