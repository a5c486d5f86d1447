/*
 * Tracks at most one paused print generation, and a new pause replaces the old one. Commits are
 * blocked only for the paused generation, which is released by a successful resume or by clear.
 */
package com.telletra.app.printer

internal class JcPrintCallbackState {
    private var pausedGeneration: JcPrintGeneration? = null

    fun pause(generation: JcPrintGeneration) {
        pausedGeneration = generation
    }

    fun canCommit(generation: JcPrintGeneration): Boolean = pausedGeneration != generation

    /**
     * A failed resume leaves the pause in place.
     */
    fun resume(generation: JcPrintGeneration, success: Boolean): Boolean =
        if (success && pausedGeneration == generation) {
            pausedGeneration = null
            true
        } else {
            false
        }

    fun clear(generation: JcPrintGeneration) {
        if (pausedGeneration == generation) pausedGeneration = null
    }
}
