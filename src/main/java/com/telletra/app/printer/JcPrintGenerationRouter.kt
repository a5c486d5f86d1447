/*
 * Keeps one active print generation so work from older jobs is ignored: begin activates a new,
 * higher-numbered generation, route runs a callback only for the active one, and clear ends it.
 */
package com.telletra.app.printer

internal class JcPrintGenerationRouter {
    private var nextSequence = 0L
    private var active: JcPrintGeneration? = null

    @Synchronized
    fun begin(jobId: String): JcPrintGeneration {
        nextSequence += 1
        val generation = JcPrintGeneration(sequence = nextSequence, jobId = jobId)
        active = generation
        return generation
    }

    @Synchronized
    fun accepts(generation: JcPrintGeneration): Boolean {
        return generation == active
    }

    @Synchronized
    fun route(generation: JcPrintGeneration, callback: () -> Unit): Boolean {
        if (!accepts(generation)) return false
        // The callback runs while the router's lock is still held.
        callback()
        return true
    }

    @Synchronized
    fun clear(generation: JcPrintGeneration) {
        if (accepts(generation)) {
            active = null
        }
    }
}
