/*
 * Receives SDK print callbacks for one print generation and replays each on runtime. A callback
 * does nothing further when acceptPrintCallback rejects its generation. Buffer-free events ask the
 * shared queue for admission and commit reserved pages. Progress events confirm pages, recycle
 * their bitmaps, commit deferred credit and notify the job owner. When every page is confirmed, a
 * progress event ends the job and begins a session reset. Errors and pauses are turned into
 * actions by JcSdkPrintCallbackPolicy and passed to routeCallbackAction. Resume and cancel results
 * update callbackState or start a reset. The companion fields activeJob, queue, callbackState,
 * liveBitmaps and finalizingGeneration are shared by all of these paths.
 */
package com.telletra.app.printer

import com.gengcon.www.jcprintersdk.callback.PrintCallback
import com.telletra.app.printer.NiimbotSdkAdapter.Companion.activeJob
import com.telletra.app.printer.NiimbotSdkAdapter.Companion.activeJobOwner
import com.telletra.app.printer.NiimbotSdkAdapter.Companion.api
import com.telletra.app.printer.NiimbotSdkAdapter.Companion.callbackState
import com.telletra.app.printer.NiimbotSdkAdapter.Companion.finalizingGeneration
import com.telletra.app.printer.NiimbotSdkAdapter.Companion.liveBitmaps
import com.telletra.app.printer.NiimbotSdkAdapter.Companion.runtime

internal class PrintCallbackForGeneration(
    private val adapter: NiimbotSdkAdapter,
    private val generation: JcPrintGeneration
) : PrintCallback {
    override fun onBufferFree(pageIndex: Int, bufferSize: Int) {
        runtime.execute {
            if (!adapter.acceptPrintCallback(generation)) return@execute
            val job = activeJob ?: return@execute
            val queue = NiimbotSdkAdapter.queue ?: return@execute
            if (!callbackState.canCommit(generation)) {
                // No SDK I/O unless this generation may commit.
                return@execute
            }
            // Only Reserve leads to a page commit. Deferred, Duplicate, Complete and NoCapacity
            // are left alone, and Invalid forces a reset that carries the admission's own reason.
            when (val admission = queue.onBufferFree(pageIndex, bufferSize)) {
                is JcBufferAdmission.Reserve -> {
                    adapter.commitReservedPage(job, queue, generation, admission)
                }
                is JcBufferAdmission.Deferred,
                JcBufferAdmission.Duplicate,
                JcBufferAdmission.Complete,
                JcBufferAdmission.NoCapacity -> Unit
                is JcBufferAdmission.Invalid -> {
                    adapter.requestForcedReset(
                        generation,
                        admission.reason,
                        "reset_required"
                    )
                }
            }
        }
    }

    override fun onProgress(pageIndex: Int, quantityIndex: Int, data: HashMap<String, Any>) {
        runtime.execute {
            if (!adapter.acceptPrintCallback(generation)) return@execute
            val job = activeJob ?: return@execute
            val queue = NiimbotSdkAdapter.queue ?: return@execute
            // Progress must report quantityIndex 1 and a page within what was submitted. For
            // example, with submittedCount 3, pageIndex 0 or 4 forces a reset.
            if (quantityIndex != 1 || pageIndex !in 1..queue.submittedCount) {
                adapter.requestForcedReset(
                    generation,
                    "progress_sequence",
                    "reset_required"
                )
                return@execute
            }
            queue.confirmThroughSdkPage(pageIndex)
            // filter builds a separate list, so removing entries while iterating it does not touch
            // the map being walked. With confirmedCount 2, bitmaps keyed 0 and 1 are removed and
            // recycled.
            liveBitmaps.keys.filter { it < queue.confirmedCount }.forEach { confirmed ->
                liveBitmaps.remove(confirmed)?.let { with(adapter) { it.safeRecycle() } }
            }
            if (callbackState.canCommit(generation)) {
                // A failed commit ends this callback early, skipping the owner notification and
                // the completion check below.
                queue.reserveDeferredCredit()?.let { reservation ->
                    if (!adapter.commitReservedPage(job, queue, generation, reservation)) {
                        return@execute
                    }
                }
            }
            activeJobOwner?.ownerOrNull()?.onPrintProgress(job, queue)
            if (queue.confirmedCount == job.pages.size) {
                // finalizingGeneration makes end_job run at most once per generation, even if a
                // final-page progress event arrives again.
                if (finalizingGeneration == generation) {
                    return@execute
                }
                finalizingGeneration = generation
                // runCatching turns a thrown exception into a failure. getOrDefault(false) then
                // treats that failure like a false result, which leads to the forced reset.
                val end = runCatching {
                    adapter.guardedSdkCall(generation, "end_job") { api.endPrintJob() }
                }
                if (end.getOrDefault(false)) {
                    adapter.beginSessionReset(generation, JcSdkJobOutcome.Completed)
                } else {
                    adapter.requestForcedReset(
                        generation,
                        "end_failed",
                        "reset_required"
                    )
                }
            }
        }
    }

    override fun onError(errorCode: Int) {
        runtime.execute {
            if (!adapter.acceptPrintCallback(generation)) return@execute
            adapter.routeCallbackAction(
                generation,
                JcSdkPrintCallbackPolicy.onSingleError(errorCode)
            )
        }
    }

    override fun onError(errorCode: Int, printState: Int) {
        runtime.execute {
            if (!adapter.acceptPrintCallback(generation)) return@execute
            adapter.routeCallbackAction(
                generation,
                JcSdkPrintCallbackPolicy.onError(errorCode, printState)
            )
        }
    }

    override fun onPause(success: Boolean) {
        runtime.execute {
            if (!adapter.acceptPrintCallback(generation)) return@execute
            adapter.routeCallbackAction(generation, JcSdkPrintCallbackPolicy.onPause(success))
        }
    }

    /**
     * Nothing is committed or reported for pausing; only acceptPrintCallback is called.
     */
    override fun onPausing() {
        runtime.execute {
            // Only the generation check runs for this state.
            adapter.acceptPrintCallback(generation)
        }
    }

    override fun onResume(success: Boolean) {
        runtime.execute {
            if (!adapter.acceptPrintCallback(generation)) return@execute
            val job = activeJob ?: return@execute
            val queue = NiimbotSdkAdapter.queue ?: return@execute
            // If callbackState rejects the resume or the SDK reports failure, the generation is
            // put back into pause. The owner then hears "resume_failed" instead of a resume.
            if (callbackState.resume(generation, success)) {
                activeJobOwner?.ownerOrNull()?.onPrintResumed(job, queue)
            } else {
                callbackState.pause(generation)
                activeJobOwner?.ownerOrNull()?.onPrintPaused(
                    job,
                    queue,
                    "resume_failed"
                )
            }
        }
    }

    override fun onCancelJob(success: Boolean) {
        runtime.execute {
            if (!adapter.acceptPrintCallback(generation)) return@execute
            // A confirmed cancel ends the generation as an abnormal "cancelled" outcome, while a
            // failed cancel escalates to a forced reset.
            if (success) {
                adapter.beginSessionReset(generation, JcSdkJobOutcome.Abnormal("cancelled", "cancelled"))
            } else {
                adapter.requestForcedReset(
                    generation,
                    "cancel_failed",
                    "reset_required"
                )
            }
        }
    }
}
