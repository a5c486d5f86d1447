/*
 * Runs cleanup blocks in submission order on one daemon thread; execute returns false instead of
 * throwing when the task is rejected.
 */
package com.telletra.app

import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

internal object ForumImagePickerCleanupExecutor {
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "forum-image-picker-cleanup").apply { isDaemon = true }
    }

    fun execute(block: () -> Unit): Boolean = try {
        executor.execute(block)
        true
    } catch (_: RejectedExecutionException) {
        false
    }
}
