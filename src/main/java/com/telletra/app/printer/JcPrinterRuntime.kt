/*
 * Runs printer SDK work in order on one daemon thread and watchdog timers on a second daemon
 * thread. It also holds a flag that lets a terminal event be sent only once. execute and schedule
 * queue work and return at once, while call blocks the caller until its block finishes or the
 * timeout passes. Neither thread keeps the process alive.
 */
package com.telletra.app.printer

import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The one thread that all SDK work runs on. Watchdogs run on a thread of their own, so they fire
 * while the runtime is stuck in a vendor call.
 */
internal class JcPrinterRuntime {
    private val runtime = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "jc-printer-runtime").apply { isDaemon = true }
    }
    private val watchdogs = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "jc-printer-watchdog").apply { isDaemon = true }
    }
    /**
     * Stays set after the first terminal event until resetTerminal clears it, so every later
     * trySendTerminal returns false.
     */
    private val terminalSent = AtomicBoolean(false)

    fun execute(action: () -> Unit) {
        runtime.execute(action)
    }

    /**
     * Runs the block on the runtime and waits for its value. Past the timeout this throws, and a
     * block still queued runs later all the same.
     */
    fun <T> call(timeoutMillis: Long = CALL_TIMEOUT_MILLIS, block: () -> T): T =
        runtime.submit(Callable(block)).get(timeoutMillis, TimeUnit.MILLISECONDS)

    /**
     * Delayed work runs on the same runtime thread, so it is ordered with all other queued work
     * and never runs alongside it.
     */
    fun schedule(delayMillis: Long, action: () -> Unit) {
        runtime.schedule(Runnable(action), delayMillis, TimeUnit.MILLISECONDS)
    }

    fun scheduleWatchdog(delayMillis: Long, action: () -> Unit) {
        watchdogs.schedule(Runnable(action), delayMillis, TimeUnit.MILLISECONDS)
    }

    /**
     * True only for the first terminal event since resetTerminal.
     */
    fun trySendTerminal(): Boolean = terminalSent.compareAndSet(false, true)

    fun resetTerminal() {
        terminalSent.set(false)
    }

    private companion object {
        /**
         * The default wait for call is ten seconds. The runtime has only one thread, so a call
         * made from that thread would wait on work queued behind itself and always reach this
         * timeout.
         */
        const val CALL_TIMEOUT_MILLIS = 10_000L
    }
}
