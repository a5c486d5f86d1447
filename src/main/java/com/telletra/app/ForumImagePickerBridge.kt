/*
 * Connects a Flutter method channel to an Android image picker. A "pickImages" call is validated
 * and stored as the single pending request. It then launches a vendor picker, which is tried only
 * on two listed manufacturers and only after its component passes a trust check, or else a
 * fallback intent. The activity result flows through onActivityResult. The picked URIs are copied
 * into the cache on a worker, and a lease id with its paths goes back to Dart. "releaseImages"
 * returns those leases. The host may detach and reattach across activity recreation, and close
 * answers any pending call and gives up every lease still tracked.
 */
package com.telletra.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

/**
 * When no worker is passed, an activity-backed host gets the async worker and any other host gets
 * one that runs through that host. scheduleCleanup queues stale-cache removal once, at
 * construction, and its Boolean result is ignored.
 */
internal class ForumImagePickerBridge(
    initialHost: ForumImagePickerHost,
    private val worker: ForumImagePickerWorker =
        if (initialHost is ActivityForumImagePickerHost) AsyncForumImagePickerWorker()
        else HostBackedForumImagePickerWorker(initialHost),
    scheduleCleanup: ((() -> Unit) -> Boolean) = ForumImagePickerCleanupExecutor::execute
) {
    /**
     * Canonicalized once from the first host and kept even after later hosts are attached.
     */
    private val cacheDir: File = initialHost.cacheDir.canonicalFile
    private var host: ForumImagePickerHost? = initialHost
    /**
     * At most one request at a time; finish and deliverResult compare identity and generation so
     * callbacks for an older request do nothing.
     */
    private var pending: PendingRequest? = null
    /**
     * Holds picked URIs that arrived while no host was attached, until attach dispatches the copy;
     * cleared whenever a copy starts or the request finishes.
     */
    private var deferredUris: List<Uri>? = null
    private var closed = false
    /**
     * Leases handed to Dart that are not yet fully released; close releases or abandons whatever
     * remains here.
     */
    private val issuedLeaseIds = mutableSetOf<String>()

    init {
        scheduleCleanup { ForumImagePickerCache.cleanupStale(cacheDir) }
    }

    fun handle(call: MethodCall, result: MethodChannel.Result) {
        // Handled before the closed check, so leases can still be returned after close.
        if (call.method == "releaseImages") {
            val leaseId = call.argument<String>("leaseId")
            val paths = call.argument<List<String>>("paths")
            if (leaseId == null || paths == null ||
                !ForumImagePickerLeaseRegistry.release(leaseId, paths)) {
                result.error("invalid_lease", "The picker cache lease is invalid", null)
                return
            }
            // A partial release keeps the lease tracked; it is dropped only once the registry
            // reports no active paths for it.
            if (!ForumImagePickerLeaseRegistry.isActive(leaseId)) {
                issuedLeaseIds -= leaseId
            }
            result.success(null)
            return
        }
        if (call.method != "pickImages") {
            result.notImplemented()
            return
        }
        if (closed) {
            result.error("unavailable", "The image picker is closed", null)
            return
        }
        val limit = call.argument<Int>("limit")
        val ownerKey = call.argument<String>("ownerKey") ?: "forum-generic"
        if (limit == null || limit !in 1..MAX_LIMIT) {
            result.error("invalid_limit", "Image limit must be between 1 and $MAX_LIMIT", null)
            return
        }
        // Owner keys are 1 to 160 characters of letters, digits, colon, underscore or hyphen.
        if (!Regex("^[A-Za-z0-9:_-]{1,160}$").matches(ownerKey)) {
            result.error("invalid_owner", "Image picker owner is invalid", null)
            return
        }
        // A second pickImages while one is active is rejected without touching the first.
        if (pending != null) {
            result.error("request_in_progress", "An image picker request is already active", null)
            return
        }
        val requestCode = allocateRequestCode()
        val request = PendingRequest(
            ownerKey = ownerKey,
            limit = limit,
            requestCode = requestCode,
            generation = UUID.randomUUID().toString(),
            createdAtMillis = System.currentTimeMillis(),
            result = result
        )
        // With no host the call fails before pending is set, so no request is left behind.
        val activeHost = host ?: run {
            result.error("unavailable", "The image picker host is unavailable", null)
            return
        }
        // Set before launching so that finish can match this request if every launch attempt
        // fails.
        pending = request
        // Short-circuits: the fallback intent is tried only when the vendor picker is not
        // launched.
        val launched = tryLaunchHuaweiPicker(activeHost, requestCode) ||
            tryLaunch(activeHost, ForumImagePickerIntents.fallback(), requestCode)
        if (!launched) {
            finish(request) {
                it?.error("unavailable", "No compatible image picker is available", null)
            }
        }
    }

    // The vendor picker is only used when it resolves to a trusted component.
    private fun tryLaunchHuaweiPicker(
        activeHost: ForumImagePickerHost,
        requestCode: Int
    ): Boolean {
        // Locale.ROOT keeps the lowercase comparison stable on devices with non-English default
        // locales.
        if (activeHost.manufacturer.lowercase(Locale.ROOT) !in setOf("huawei", "honor")) return false
        val vendorComponent = activeHost.resolveComponent(
            ForumImagePickerIntents.primary()
        ) ?: return false
        if (!ForumImagePickerTrustedComponents.accepts(
                activeHost.manufacturer,
                vendorComponent
            )) {
            return false
        }
        val trustedIntent = ForumImagePickerIntents.primary(vendorComponent)
        // The explicit intent must resolve to the same component the implicit one did; otherwise
        // the caller moves on to the fallback.
        if (activeHost.resolveComponent(trustedIntent) != vendorComponent) return false
        return tryLaunch(activeHost, trustedIntent, requestCode)
    }

    private fun tryLaunch(
        activeHost: ForumImagePickerHost,
        intent: Intent,
        requestCode: Int
    ): Boolean {
        // A RuntimeException from resolving or launching counts as not launched, so the caller can
        // try the next intent.
        return try {
            if (activeHost.resolveComponent(intent) != null) {
                activeHost.launch(intent, requestCode)
                true
            } else {
                false
            }
        } catch (_: RuntimeException) {
            false
        }
    }

    /**
     * Returns true whenever the code matches the pending request, including a repeated delivery
     * that is ignored.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val request = pending ?: return false
        if (requestCode != request.requestCode) return false
        if (request.resultAccepted) return true
        request.resultAccepted = true
        // A cancelled picker completes the call with an empty list, not an error.
        if (resultCode != Activity.RESULT_OK) {
            finish(request) { it?.success(emptyList<String>()) }
            return true
        }
        val uris = ForumImagePickerResults.uris(data, request.limit)
        if (uris.isEmpty()) {
            finish(request) { it?.success(emptyList<String>()) }
            return true
        }
        val activeHost = host
        // Without a host the request stays pending and the URIs wait for attach to resume the
        // copy.
        if (activeHost == null) {
            deferredUris = uris
            return true
        }
        dispatchCopy(request, uris, activeHost)
        return true
    }

    private fun dispatchCopy(
        request: PendingRequest,
        uris: List<Uri>,
        activeHost: ForumImagePickerHost
    ) {
        // Guards against a second dispatch, for example from attach, and against a request that
        // has already finished or been closed.
        if (request.copyDispatched || pending !== request) return
        request.copyDispatched = true
        deferredUris = null
        // The copy runs on the worker and its result is passed back through worker.deliver. If
        // submission fails while the request is still pending, the call ends with an error.
        val submitted = worker.execute {
            val copied = ForumImagePickerCache.copy(activeHost, uris, request.context())
            worker.deliver {
                deliverResult(request, copied)
            }
        }
        if (!submitted && pending === request) {
            finish(request) {
                it?.error("unavailable", "The image picker background worker is unavailable", null)
            }
        }
    }

    private fun deliverResult(request: PendingRequest, result: ForumImagePickerCopyResult) {
        // A copy that finishes after close or after its request was replaced is never reported; a
        // successful batch is released so its files are not left leased.
        if (closed || pending !== request || pending?.generation != request.generation) {
            if (result is ForumImagePickerCopyResult.Success) releaseBatch(result.batch)
            return
        }
        when (result) {
            is ForumImagePickerCopyResult.Success -> {
                // Recorded before finish; if finish finds the request stale, the batch is released
                // and the id untracked again.
                issuedLeaseIds += result.batch.leaseId
                val completed = finish(request) {
                    it?.success(result.batch.payload())
                }
                if (!completed) {
                    releaseBatch(result.batch)
                    issuedLeaseIds -= result.batch.leaseId
                }
            }
            is ForumImagePickerCopyResult.Failure -> {
                finish(request) {
                    it?.error(result.code, result.message, null)
                }
            }
        }
    }

    /**
     * Idempotent. A pending call gets an empty list, and its result is nulled so no later path can
     * reply twice.
     */
    fun close() {
        if (closed) return
        closed = true
        val request = pending
        pending = null
        deferredUris = null
        request?.result?.success(emptyList<String>())
        request?.result = null
        worker.close()
        // Iterates a copy of the set; any lease that cannot be fully released is abandoned.
        issuedLeaseIds.toList().forEach { leaseId ->
            if (!ForumImagePickerLeaseRegistry.releaseAll(leaseId)) {
                ForumImagePickerLeaseRegistry.abandon(leaseId)
            }
        }
        issuedLeaseIds.clear()
    }

    /**
     * Only the host is dropped; the pending request, deferred URIs and leases survive for the next
     * attach.
     */
    fun detachForActivityRecreation() {
        host = null
    }

    /**
     * Resumes a copy that was deferred while detached; does nothing when no request is pending or
     * no URIs are waiting.
     */
    fun attach(newHost: ForumImagePickerHost) {
        host = newHost
        worker.attach(newHost)
        val request = pending ?: return
        deferredUris?.let { uris ->
            dispatchCopy(request, uris, newHost)
        }
    }

    fun hasRecoverableState(): Boolean = pending != null || issuedLeaseIds.isNotEmpty()

    /**
     * Returns false for a stale request. The result is detached before completion runs, so each
     * call is answered at most once.
     */
    private fun finish(
        request: PendingRequest,
        completion: (MethodChannel.Result?) -> Unit
    ): Boolean {
        if (pending !== request || pending?.generation != request.generation) {
            return false
        }
        pending = null
        deferredUris = null
        val result = request.result
        request.result = null
        completion(result)
        return true
    }

    /**
     * Falls back to abandon when the registry refuses the release.
     */
    private fun releaseBatch(batch: ForumImagePickerBatch) {
        if (!ForumImagePickerLeaseRegistry.release(batch.leaseId, batch.paths)) {
            ForumImagePickerLeaseRegistry.abandon(batch.leaseId)
        }
    }

    /**
     * The mutable flags mark progress, so a repeated activity result or copy dispatch is ignored.
     */
    private data class PendingRequest(
        val ownerKey: String,
        val limit: Int,
        val requestCode: Int,
        val generation: String,
        val createdAtMillis: Long,
        var result: MethodChannel.Result?,
        var resultAccepted: Boolean = false,
        var copyDispatched: Boolean = false
    ) {
        /**
         * Snapshot passed to the cache copy; it leaves out the channel result.
         */
        fun context() = ForumImagePickerRequestContext(
            ownerKey = ownerKey,
            limit = limit,
            requestCode = requestCode,
            generation = generation,
            createdAtMillis = createdAtMillis
        )
    }

    companion object {
        const val CHANNEL = "com.telletra.app/forum_image_picker"
        private const val MAX_LIMIT = 9
        /**
         * Shared by every bridge instance, so concurrent bridges get distinct codes until
         * wraparound.
         */
        private val nextRequestCode = AtomicInteger(7_340)

        /**
         * updateAndGet returns the new value: the first code is 7,341, and after 65,000 the next
         * code wraps back to 7,341.
         */
        private fun allocateRequestCode(): Int = nextRequestCode.updateAndGet { current ->
            if (current >= 65_000) 7_341 else current + 1
        }
    }
}

private fun ForumImagePickerBatch.payload() = mapOf("leaseId" to leaseId, "paths" to paths)

/**
 * The bitmap is recycled after block returns or throws, so block must not hand the bitmap out.
 */
private inline fun <T> Bitmap.useSafely(block: (Bitmap) -> T): T = try {
    block(this)
} finally {
    recycle()
}

/**
 * Normal and unknown orientations return the receiver unchanged; otherwise a new bitmap is built
 * and the original is not recycled here.
 */
internal fun Bitmap.oriented(orientation: Int): Bitmap {
    val matrix = Matrix()
    when (orientation) {
        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
        ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
        ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
        // Transpose is a 90° rotation followed by a horizontal mirror; transverse uses −90° with
        // the same mirror.
        ExifInterface.ORIENTATION_TRANSPOSE -> {
            matrix.setRotate(90f)
            matrix.postScale(-1f, 1f)
        }
        ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
        ExifInterface.ORIENTATION_TRANSVERSE -> {
            matrix.setRotate(-90f)
            matrix.postScale(-1f, 1f)
        }
        ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
        else -> return this
    }
    // filter = true smooths pixels when the matrix is applied.
    return Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)
}
