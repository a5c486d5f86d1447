/*
 * Runs picker work on one background thread in submission order and delivers results on the main
 * thread. After close(), new execute calls are rejected and return false, while tasks already
 * queued still run.
 */
package com.telletra.app

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

internal class AsyncForumImagePickerWorker : ForumImagePickerWorker {
  private val executor: ExecutorService = Executors.newSingleThreadExecutor()
  private val mainHandler = Handler(Looper.getMainLooper())

  override fun execute(block: () -> Unit): Boolean = try {
    executor.execute(block)
    true
  } catch (_: RejectedExecutionException) {
    false
  }

  override fun deliver(block: () -> Unit) {
    // Runs inline when already on the main thread instead of posting.
    if (Looper.myLooper() == Looper.getMainLooper()) block()
    else mainHandler.post(block)
  }

  override fun close() {
    executor.shutdown()
  }
}
