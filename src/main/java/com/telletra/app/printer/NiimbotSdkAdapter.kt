/*
 * Wraps the JCPrintApi label-printer SDK behind JcPrinterSdkAdapter, covering SDK start-up,
 * Bluetooth scanning, connection, multi-page printing, cancel and resume. Each instance holds only
 * its own engine lease; the SDK handle, gates, fences and job state live in the companion object
 * and are shared by every instance in the process. Callers go through attach, then initialize,
 * before scan, connect or print will do anything. SDK work is handed to the shared `runtime`,
 * either awaited through `call` with a deadline or queued through `execute`. Each step re-checks a
 * lease, token, operation or print generation so that late results are dropped, and failures
 * escalate to a session reset or a process-wide SDK block.
 */
package com.telletra.app.printer

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.gengcon.www.jcprintersdk.JCPrintApi
import com.gengcon.www.jcprintersdk.callback.PrintCallback
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * Per-instance state is only the shutdown gate and the lease; everything below that touches the
 * SDK reads and writes companion fields.
 */
internal class NiimbotSdkAdapter :
    JcPrinterSdkAdapter {
    /**
     * Shutdown goes on only when claim hands back a lease; a null result turns shutdown or detach
     * into a no-op.
     */
    private val shutdownGate = JcPrinterEngineShutdownGate()
    /**
     * Null until attach runs; while null, initialize throws and scan, connect and print refuse.
     */
    private var engineLease: JcPrinterEngineLease<JcPrinterSdkListener>? = null
    /**
     * The value is false when the lease is null, because `null == false` does not hold, as well as
     * when the SDK is blocked or the lease is closed.
     */
    override val isSupported: Boolean
        get() = availability.isReady &&
            !sdkBlocked &&
            engineLease?.isClosed == false

    override fun attach(listener: JcPrinterSdkListener) {
        // This replaces any earlier lease, so initialize has to be called with the same listener
        // that was attached last.
        engineLease = engineRegistry.attach(listener)
    }

    override fun initialize(
        application: Application,
        listener: JcPrinterSdkListener,
    ) {
        // An initialize call for a listener other than the attached one throws
        // IllegalStateException with ENGINE_NOT_ATTACHED.
        val lease = engineLease ?: error(ENGINE_NOT_ATTACHED)
        check(lease.owns(listener)) { ENGINE_NOT_ATTACHED }
        // Unless availability reports uninitialized, this returns at once; an earlier success or
        // failure is not retried here.
        if (!availability.isUninitialized) return
        // Of concurrent callers, only the ticket leader performs the SDK start-up.
        val ticket = initializationSingleFlight.acquire()
        if (!ticket.isLeader) {
            // Followers wait for the leader's result instead of initializing again.
            runCatching { ticket.completion.get(OPERATION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS) }
            return
        }
        // The returned operation token goes stale once invalidated or timed out; the runtime block
        // checks it before and after the SDK calls.
        val operation = initializationGate.begin(OPERATION_TIMEOUT_MILLIS)
        try {
            runtime.call(OPERATION_TIMEOUT_MILLIS) {
                if (!initializationGate.accepts(operation)) return@call
                // `api` is shared by all instances; the connection callback is bound to this
                // instance.
                api = JCPrintApi.getInstance(ConnectionCallback(this))
                // `sessionFence` is assigned only here, so connect and print, which read it, fail
                // inside their runCatching until initialization has run.
                sessionFence = JcSdkSessionFence(
                    RuntimeScheduleFunction(runtime),
                    RuntimeWatchdogFunction(runtime),
                    { runCatching { api.close() } },
                    FinishSessionResetFunction(this),
                    { pending: JcSdkPendingReset ->
                        // The reset never finished: block the SDK and report the session as gone.
                        sdkBlocked = true
                        // The session is taken and cleared before the listener is told, so a
                        // re-entrant connect from onDisconnected finds no session.
                        val session = connectedSession
                        connectedSession = null
                        session?.let { it.owner.ownerOrNull()?.onDisconnected(it.token) }
                        // A reset that timed out is never reported as Completed: for example, a
                        // pending Completed outcome becomes Abnormal("reset_timeout",
                        // "reset_required"), while an Abnormal outcome passes through unchanged.
                        finishSessionReset(
                            if (pending.outcome == JcSdkJobOutcome.Completed) {
                                pending.copy(
                                    outcome = JcSdkJobOutcome.Abnormal("reset_timeout", "reset_required"),
                                )
                            } else {
                                pending
                            },
                        )
                    },
                )
                // A false return from initSdk throws, which sends control to the catch block
                // below.
                check(
                    api.initSdk(application),
                ) { "NIIMBOT SDK initialization failed" }
                // Any result other than 0 counts as failure and takes the same catch path.
                check(
                    api.initDefaultImageLibrarySettings("", "") == 0,
                ) { "NIIMBOT image library initialization failed" }
                // The leader may have timed out while the SDK calls ran; in that case the handle
                // just built is closed and marked failed instead of ready.
                if (initializationGate.accepts(operation)) {
                    availability.markReady()
                } else {
                    availability.markFailed()
                    runCatching { api.close() }
                }
            }
        } catch (error: Throwable) {
            // Invalidating first stops a still-running runtime block from later marking
            // availability ready.
            initializationGate.invalidate(operation)
            availability.markFailed()
            // The close is queued on the runtime and skipped if something made availability ready
            // meanwhile; apiIfInitialized covers failures that happened before `api` was assigned.
            runtime.execute {
                if (!availability.isReady) runCatching { apiIfInitialized()?.close() }
            }
        } finally {
            // The ticket completes on both the success and the failure path, so waiting followers
            // are always released.
            ticket.completion.complete(availability.isReady)
        }
    }

    override fun detach(listener: JcPrinterSdkListener) {
        // Detaching is handled the same way as a shutdown.
        shutdown(listener)
    }

    override fun shutdown(listener: JcPrinterSdkListener) {
        val lease = engineLease ?: return
        val current = shutdownGate.claim(lease) ?: return
        // Once the lease is closed in the registry, isOwnerActive(current) is false, so every
        // in-flight scan, connect or print re-check for this lease fails.
        engineRegistry.close(current)
        synchronized(javaClass) {
            // Setting the close reservation under the class lock makes connect, which checks it
            // under the same lock, refuse new links until finishSessionReset clears it.
            if (connectedSession?.owner === current) connectionCloseReserved = true
        }
        // Operations are invalidated synchronously, before the runtime hop, so blocks already
        // running see `accepts` fail right away.
        if (activeScanOwner === current) scanOperationGate.invalidateActive()
        if (activeConnectionOwner === current) connectionOperationGate.invalidateActive()
        if (activePrintAdmissionOwner === current) printAdmissionGate.invalidateActive()
        runtime.execute {
            if (activeScanOwner === current) {
                sessionGate.invalidateScan()
                activeScanOwner = null
                runCatching { apiIfInitialized()?.stopScanPrinter(0) }
            }
            when {
                // A job reset passes the connected session's token to the fence, so
                // finishSessionReset closes the connection as well; the else branch closes the
                // connection only when this lease has no active job.
                activeJobOwner === current -> {
                    activeGeneration?.let {
                        beginSessionReset(
                            it,
                            JcSdkJobOutcome.Abnormal("engine_detached", "cancelled"),
                        )
                    }
                }
                else -> {
                    connectedSession?.takeIf { it.owner === current }?.let(::beginConnectionClose)
                }
            }
        }
    }

    override fun setForeground(listener: JcPrinterSdkListener, foreground: Boolean) {
        val owner = engineLease ?: return
        if (foreground) {
            // Moving to the foreground needs a matching listener and the lease's consent, and a
            // refusal queues nothing; moving to the background is applied to the lease without a
            // listener check.
            if (!owner.owns(listener) || !owner.setForeground(true)) return
        } else {
            owner.setForeground(false)
        }
        runtime.execute {
            // Only a move to the background has runtime work.
            if (foreground) return@execute
            if (activeScanOwner === owner) {
                scanOperationGate.invalidateActive()
                sessionGate.invalidateScan()
                activeScanOwner = null
            }
            if (activeConnectionOwner === owner) connectionOperationGate.invalidateActive()
            // The stop request is sent on every move to the background, whichever lease owns the
            // scan.
            runCatching { apiIfInitialized()?.stopScanPrinter(0) }
            // When this lease owns the job, the reset also carries the connection token, so the
            // early return skips a second, separate connection close.
            activeGeneration?.takeIf { activeJobOwner === owner }?.let {
                beginSessionReset(
                    it,
                    JcSdkJobOutcome.Abnormal("backgrounded", "cancelled"),
                )
                return@execute
            }
            connectedSession?.takeIf { it.owner === owner }?.let(::beginConnectionClose)
        }
    }

    internal fun isOwnerActive(owner: JcPrinterEngineLease<JcPrinterSdkListener>): Boolean =
        engineRegistry.accepts(owner)

    /**
     * Returns true only when the vendor scan was started and accepted; any refusal or exception
     * gives false.
     */
    override fun startScan(scanToken: String): Boolean =
        runCatching {
            val owner = engineLease ?: return false
            if (!isOwnerActive(owner)) return false
            // Only one scan can run in the process at a time; the slot is claimed under the class
            // lock before any SDK work.
            synchronized(javaClass) {
                if (activeScanOwner != null) return false
                activeScanOwner = owner
            }
            // The scan token is registered before the operation starts, so a stopScan with this
            // token can end it even while startScan is still running.
            sessionGate.beginScan(scanToken)
            val operation = scanOperationGate.begin(OPERATION_TIMEOUT_MILLIS)
            try {
                runtime.call(OPERATION_TIMEOUT_MILLIS) {
                    // This throws "unsupported" before initialization; the catch below then ends
                    // the token and rethrows, and runCatching maps the exception to false.
                    check(availability.isReady) { "unsupported" }
                    if (!isOwnerActive(owner) || !scanOperationGate.accepts(operation) ||
                        !sessionGate.acceptScan(scanToken)
                    ) {
                        return@call false
                    }
                    // Any previous scan is stopped before a new one begins.
                    api.stopScanPrinter(0)
                    // The callback carries the lease, operation and token, so results arriving
                    // after any of them goes stale can be told apart.
                    api.scanBluetoothPrinter(
                        JcBluetoothScanPolicy.discoveryDurationSeconds,
                        ScanCallbackForToken(
                            adapter = this,
                            lease = owner,
                            operation = operation,
                            scanToken = scanToken,
                        ),
                    )
                    // A shutdown, background move or stopScan may have come in during
                    // scanBluetoothPrinter, so the scan just started is stopped again.
                    if (!isOwnerActive(owner) || !scanOperationGate.accepts(operation) ||
                        !sessionGate.acceptScan(scanToken)
                    ) {
                        api.stopScanPrinter(0)
                        return@call false
                    }
                    if (!scanOperationGate.markStarted(operation)) {
                        api.stopScanPrinter(0)
                        sessionGate.endScan(scanToken)
                        return@call false
                    }
                    true
                }
            } catch (error: Throwable) {
                scanOperationGate.invalidate(operation)
                sessionGate.endScan(scanToken)
                // The stop request is queued, not awaited, and runCatching absorbs it if `api` was
                // never assigned.
                runtime.execute { runCatching { api.stopScanPrinter(0) } }
                throw error
            } finally {
                // The slot is kept only while the operation is still accepted; a rejected,
                // invalidated or failed scan frees it here, and stopScan or a background move
                // frees it otherwise.
                if (!scanOperationGate.accepts(operation) && activeScanOwner === owner) {
                    activeScanOwner = null
                }
            }
        }.getOrDefault(false)

    /**
     * Returns true for a token that is no longer the current scan, with nothing done; false only
     * when the runtime call throws.
     */
    override fun stopScan(scanToken: String): Boolean =
        runCatching {
            runtime.call {
                if (!sessionGate.endScan(scanToken)) return@call true
                scanOperationGate.invalidateActive()
                activeScanOwner = null
                api.stopScanPrinter(0)
                true
            }
        }.getOrDefault(false)

    /**
     * Returns true when the vendor call ran and its outcome went to the listener, whether
     * onConnected or onConnectFailed; false means the request was refused, dropped or failed with
     * an exception.
     */
    override fun connect(connectionToken: String, device: JcPrinterDevice): Boolean {
        return runCatching {
            // Reading `sessionFence` before initialization throws, and runCatching turns that into
            // false.
            if (engineLease == null || sdkBlocked || !sessionFence.canConnectOrStart || reservedJobId != null) return false
            val owner = engineLease ?: return false
            if (!isOwnerActive(owner)) return false
            // Under the class lock there can be only one attempt, no pending close and no live
            // session; the fence's reserve returns null to refuse, for example for a token it will
            // not take.
            val attempt = synchronized(javaClass) {
                if (activeConnectionOwner != null || connectionCloseReserved || connectedSession != null) {
                    return false
                }
                connectionAttemptFence.reserve(connectionToken, owner)?.also {
                    activeConnectionOwner = owner
                }
            } ?: return false
            val operation = connectionOperationGate.begin(OPERATION_TIMEOUT_MILLIS)
            try {
                runtime.call(OPERATION_TIMEOUT_MILLIS) {
                    check(availability.isReady) { "unsupported" }
                    // All conditions are re-checked on the runtime, because shutdown, a reset or
                    // another close can land between the lock and this block.
                    if (!isOwnerActive(owner) || sdkBlocked || connectionCloseReserved ||
                        connectedSession != null || !sessionFence.canConnectOrStart ||
                        !connectionOperationGate.accepts(operation)
                    ) return@call false
                    sessionGate.beginConnection(connectionToken)
                    // The second check adds the connection token; on refusal the token registered
                    // just above is ended again.
                    if (!isOwnerActive(owner) || sdkBlocked || connectionCloseReserved ||
                        connectedSession != null || !sessionFence.canConnectOrStart ||
                        !connectionOperationGate.accepts(operation) ||
                        !sessionGate.acceptConnection(connectionToken)
                    ) {
                        sessionGate.endConnection(connectionToken)
                        return@call false
                    }
                    // This is recorded before the vendor call; the finally block abandons the
                    // attempt only when the attempt reports no vendor side-effect risk.
                    attempt.markVendorEntered()
                    val code = try {
                        // The watchdog key is the attempt sequence plus "connect", for example
                        // "4:connect"; if it fires, the attempt is poisoned and the SDK is
                        // blocked.
                        connectionCallWatchdog.call(
                            key = "${attempt.sequence}:connect",
                            onTimeout = {
                                poisonConnectionAttempt(attempt, "connect_timeout")
                            },
                        ) {
                            api.connectBluetoothPrinter(device.address)
                        }
                    } catch (error: Throwable) {
                        // After an exception the link state is unknown, so a still-accepted
                        // attempt is handled as a live link and closed.
                        if (!sdkBlocked && connectionAttemptFence.accepts(attempt)) {
                            fenceUnacceptedConnection(attempt, device)
                        }
                        throw error
                    }
                    // The caller may have moved on during the vendor call: code 0 means a link now
                    // exists and must be closed through the fence, while any other code only needs
                    // the token and attempt released.
                    if (!isOwnerActive(owner) || sdkBlocked ||
                        !connectionOperationGate.accepts(operation) ||
                        !sessionGate.acceptConnection(connectionToken)
                    ) {
                        // A link the caller no longer wants must still be closed.
                        if (code == 0) {
                            fenceUnacceptedConnection(attempt, device)
                        } else {
                            sessionGate.endConnection(connectionToken)
                            releaseConnectionAttempt(attempt)
                        }
                        return@call false
                    }
                    // Code 0 opens a session; for example, code -2 reports "unsupported_model"
                    // with -2, and code 5 reports "connect_failed" with 5.
                    when (code) {
                        0 -> {
                            connectedSession = ConnectionSession(connectionToken, device, owner)
                            owner.ownerOrNull()?.onConnected(connectionToken, device)
                        }
                        else -> {
                            sessionGate.endConnection(connectionToken)
                            owner.ownerOrNull()?.onConnectFailed(
                                connectionToken,
                                if (code == -2) "unsupported_model" else "connect_failed",
                                code,
                            )
                        }
                    }
                    // Invalidating the operation and releasing the attempt free the connection
                    // slot for the next connect.
                    connectionOperationGate.invalidate(operation)
                    releaseConnectionAttempt(attempt)
                    true
                }
            } catch (error: Throwable) {
                connectionOperationGate.invalidate(operation)
                // An abandon that succeeds means nobody else has taken over the attempt, so this
                // path ends the token and frees the slot.
                if (connectionAttemptFence.abandon(attempt)) {
                    sessionGate.endConnection(connectionToken)
                    if (activeConnectionOwner === owner) activeConnectionOwner = null
                }
                throw error
            } finally {
                // This is the catch-all release for attempts that never reached the vendor call;
                // once hasVendorSideEffectRisk is set, release is left to
                // releaseConnectionAttempt, fenceUnacceptedConnection or poisonConnectionAttempt.
                if (!attempt.hasVendorSideEffectRisk && connectionAttemptFence.abandon(attempt) &&
                    activeConnectionOwner === owner
                ) {
                    activeConnectionOwner = null
                }
            }
        }.getOrDefault(false)
    }

    private fun releaseConnectionAttempt(
        attempt: JcConnectionAttemptLease<JcPrinterEngineLease<JcPrinterSdkListener>>,
    ) {
        // The slot is cleared only when the fence resolves this attempt and the slot still holds
        // this attempt's owner.
        if (connectionAttemptFence.resolve(attempt) && activeConnectionOwner === attempt.owner) {
            activeConnectionOwner = null
        }
    }

    /**
     * A link whose owner is gone or which may exist after a failure is given a session record so
     * that the normal close path can tear it down.
     */
    private fun fenceUnacceptedConnection(
        attempt: JcConnectionAttemptLease<JcPrinterEngineLease<JcPrinterSdkListener>>,
        device: JcPrinterDevice,
    ) {
        // Attempts the fence has already released are ignored, so the link is not closed twice.
        if (!connectionAttemptFence.accepts(attempt)) return
        val session = ConnectionSession(
            token = attempt.connectionToken,
            device = device,
            owner = attempt.owner,
        )
        // Both fields are set under the class lock, so connect's locked check sees the reservation
        // and the session together.
        synchronized(javaClass) {
            connectionCloseReserved = true
            connectedSession = session
        }
        releaseConnectionAttempt(attempt)
        beginConnectionClose(session)
    }

    /**
     * Runs from the connection watchdog when connectBluetoothPrinter overruns its deadline.
     */
    private fun poisonConnectionAttempt(
        attempt: JcConnectionAttemptLease<JcPrinterEngineLease<JcPrinterSdkListener>>,
        reason: String,
    ) {
        synchronized(javaClass) {
            if (!connectionAttemptFence.accepts(attempt)) return
            // sdkBlocked is only ever set to true in this class, so after this no further connect
            // or print is admitted.
            sdkBlocked = true
            connectionCloseReserved = true
            connectionOperationGate.invalidateActive()
            sessionGate.endConnection(attempt.connectionToken)
            // The failure carries the timeout reason and no SDK code.
            attempt.owner.ownerOrNull()
                ?.onConnectFailed(attempt.connectionToken, reason, null)
            releaseConnectionAttempt(attempt)
        }
    }

    /**
     * Returns true when the token is not, or no longer, the current connection; a mismatched
     * session token also gives true with nothing done.
     */
    override fun disconnect(connectionToken: String): Boolean =
        runCatching {
            runtime.call {
                if (!sessionGate.acceptConnection(connectionToken)) return@call true
                val session = connectedSession
                if (session != null && session.token == connectionToken) {
                    // While a job is active, the disconnect goes through a forced reset of that
                    // job, whose pending reset carries the session token.
                    activeGeneration?.let {
                        requestForcedReset(it, "disconnected", "disconnected")
                        return@call true
                    }
                    beginConnectionClose(session)
                }
                true
            }
        }.getOrDefault(false)

    override fun print(job: JcNativePrintJob): JcPrintAdmission? {
        // Only one admission can run at a time; the slot is claimed under the class lock, and
        // finally frees it.
        val (owner, operation) = synchronized(javaClass) {
            val owner = engineLease ?: return null
            if (!isOwnerActive(owner) || activePrintAdmissionOwner != null) return null
            activePrintAdmissionOwner = owner
            owner to printAdmissionGate.begin(PRINT_ADMISSION_TIMEOUT_MILLIS)
        }
        return try {
            // Admission gets a 1,000 ms deadline; an overrun throws, the catch returns null, and
            // the operation is invalidated so a late block does nothing.
            runtime.call(PRINT_ADMISSION_TIMEOUT_MILLIS) {
                // cancelledJobIds.remove both checks and consumes a cancel made before admission:
                // for example, cancel("a1") then print(a1) refuses the job and clears the mark.
                if (
                    !isOwnerActive(owner) ||
                    sdkBlocked ||
                    !sessionFence.canConnectOrStart ||
                    reservedJobId != null ||
                    activeJob != null ||
                    !printAdmissionGate.accepts(operation) ||
                    cancelledJobIds.remove(job.id)
                ) {
                    return@call null
                }
                // reservedJobId blocks connect and any second print until clearJob drops it for
                // this generation.
                reservedJobId = job.id
                val generation = printRouter.begin(job.id)
                activeGeneration = generation
                activeJob = job
                activeJobOwner = owner
                // The queue is sized by page count, for example 3 pages give JcPrintQueue(3).
                queue = JcPrintQueue(job.pages.size)
                // This re-arms the terminal flag that trySendTerminal consumes, so the new job can
                // report one terminal event.
                runtime.resetTerminal()
                // The admission id is the generation sequence and the job id joined by a colon,
                // for example sequence 7 and job "a1" give "7:a1".
                val admission = JcPrintAdmission(job.id, "${generation.sequence}:${generation.jobId}")
                owner.ownerOrNull()?.onPrintPreparing(job, admission)
                // Preparation is queued, not awaited, so print returns the admission before any
                // page is checked.
                runtime.execute { prepareAndStart(job, generation, admission) }
                printAdmissionGate.invalidate(operation)
                admission
            }
        } catch (error: Throwable) {
            printAdmissionGate.invalidate(operation)
            null
        } finally {
            if (activePrintAdmissionOwner === owner) activePrintAdmissionOwner = null
        }
    }

    private fun prepareAndStart(
        job: JcNativePrintJob,
        generation: JcPrintGeneration,
        admission: JcPrintAdmission,
    ) {
        // Once the SDK has been touched, a failure needs a full session reset.
        var sideEffectsStarted = false
        try {
            // The job must match the current session's owner, its device address (ignoring case)
            // and the very same capability object, since the check uses `!==`.
            val session = connectedSession ?: error("printer_not_connected")
            if (session.owner !== activeJobOwner) error("wrong_connection_owner")
            if (!session.device.address.equals(job.expectedDeviceAddress, ignoreCase = true)) {
                error("wrong_device")
            }
            if (session.device.capability !== job.capability) error("wrong_capability")
            // Preflight runs under the 60,000 ms watchdog; an overrun poisons the SDK runtime for
            // this generation.
            preflightWatchdog.call("${generation.sequence}:preflight", onTimeout = {
                poisonSdkRuntime(generation, "preflight")
            }) {
                preflight(job, generation)
            }
            ensureMayStart(job, generation)
            // Setting the flag before the first SDK call means any failure from here on takes the
            // forced-reset path.
            sideEffectsStarted = true
            sdkSideEffectGeneration = generation
            guardedSdkCall(generation, "set_total") { api.setTotalPrintQuantity(job.pages.size) }
            // A second check between the two SDK calls catches a cancel or detach that came in
            // after set_total.
            ensureMayStart(job, generation)
            guardedSdkCall(generation, "start_job") {
                api.startPrintJob(3, 1, 1, printCallback(generation))
            }
            sdkStartedGeneration = generation
            activeJobOwner?.ownerOrNull()?.onPrintStarted(job, admission)
            // A detach or cancel that raced with startPrintJob is turned into a reset; the reason
            // is "cancelled" if the owner is still in the foreground and "backgrounded" otherwise.
            val owner = activeJobOwner
            if (owner == null || !isOwnerActive(owner) || cancelledJobIds.contains(job.id)) {
                beginSessionReset(
                    generation,
                    JcSdkJobOutcome.Abnormal(
                        reason = if (activeJobOwner?.isForeground == true) "cancelled" else "backgrounded",
                        category = "cancelled",
                    ),
                )
            }
        } catch (error: Throwable) {
            if (sideEffectsStarted) {
                requestForcedReset(generation, "print_start_failed", "reset_required")
            } else {
                // Before any SDK side effect, the job just fails: for example,
                // error("wrong_device") reports reason "wrong_device" with category
                // "print_start_failed", while ensureMayStart's "cancelled" reports category
                // "cancelled".
                failActive(
                    generation,
                    error.message ?: "print_start_failed",
                    if (error.message == "cancelled" || error.message == "backgrounded") "cancelled" else "print_start_failed",
                    null,
                )
            }
        }
    }

    /**
     * Page order must equal the list index, for example orders [0, 2] fail at index 1, and each
     * PNG must decode to exactly the capability's pixel width and height.
     */
    private fun preflight(job: JcNativePrintJob, generation: JcPrintGeneration) {
        job.pages.forEachIndexed { index, page ->
            ensureMayStart(job, generation)
            if (page.order != index) error("invalid_page_order")
            // decodeFile returns null for a missing or undecodable file, which is reported as
            // "invalid_page_bitmap".
            val bitmap = BitmapFactory.decodeFile(page.pngPath)
                ?: error("invalid_page_bitmap")
            try {
                if (bitmap.width != job.capability.pixelWidth ||
                    bitmap.height != job.capability.pixelHeight
                ) error("invalid_page_dimensions")
            } finally {
                // Each bitmap is recycled here whether the size check passes or not; preflight
                // keeps none of them.
                bitmap.safeRecycle()
            }
        }
    }

    /**
     * Throws "stale_job", "stale_engine" or "cancelled", and these messages become the failure
     * reasons in prepareAndStart.
     */
    private fun ensureMayStart(job: JcNativePrintJob, generation: JcPrintGeneration) {
        if (!printRouter.accepts(generation) || activeJob?.id != job.id) {
            error("stale_job")
        }
        val owner = activeJobOwner
        if (owner == null || !isOwnerActive(owner)) error("stale_engine")
        if (cancelledJobIds.contains(job.id)) error("cancelled")
    }

    private fun printCallback(generation: JcPrintGeneration): PrintCallback =
        PrintCallbackForGeneration(this, generation)

    /**
     * Nothing happens when no job or queue is active; only ForcedReset checks the generation,
     * through requestForcedReset.
     */
    internal fun routeCallbackAction(
        generation: JcPrintGeneration,
        action: JcSdkPrintCallbackAction,
    ) {
        val active = activeJob ?: return
        val print = queue ?: return
        when (action) {
            is JcSdkPrintCallbackAction.ForcedReset ->
                requestForcedReset(generation, action.reason, action.category)
            is JcSdkPrintCallbackAction.Pause -> {
                callbackState.pause(generation)
                activeJobOwner?.ownerOrNull()?.onPrintPaused(active, print, action.reason)
            }
            is JcSdkPrintCallbackAction.Warning ->
                activeJobOwner?.ownerOrNull()?.onPrintWarning(active, print, action.category, action.sdkCode)
        }
    }

    /**
     * Returns true when the reserved page was committed to the SDK and the queue; on any failure
     * the reservation is rolled back and a forced reset is requested.
     */
    internal fun commitReservedPage(
        job: JcNativePrintJob,
        currentQueue: JcPrintQueue,
        generation: JcPrintGeneration,
        admission: JcBufferAdmission.Reserve,
    ): Boolean {
        val page = job.pages[admission.artifactIndex]
        var decoded: Bitmap? = null
        return try {
            decoded = BitmapFactory.decodeFile(page.pngPath)
                ?: error("decode_failed")
            // The commit gets the 10,000 ms operation deadline instead of the 3,000 ms default; a
            // timeout poisons the runtime with operation "commit".
            guardedSdkCall(generation, "commit", OPERATION_TIMEOUT_MILLIS) {
                api.commitImageData(0, decoded, 40f, 30f, 1, 0, 0, 0, 0, "")
            }
            currentQueue.commit(admission)
            // The committed bitmap is kept by page index and not recycled here; clearJob recycles
            // it later.
            liveBitmaps[admission.artifactIndex] = decoded
            activeJobOwner?.ownerOrNull()?.onPrintProgress(job, currentQueue)
            true
        } catch (error: Throwable) {
            currentQueue.rollback(admission)
            decoded?.safeRecycle()
            requestForcedReset(
                generation,
                "commit_failed",
                "reset_required",
            )
            false
        }
    }

    override fun cancel(jobId: String) {
        // The id is recorded before the runtime hop, so print refuses a job that has not been
        // admitted yet and ensureMayStart stops one that is still preparing.
        cancelledJobIds.add(jobId)
        runtime.execute {
            if (activeJob?.id == jobId) cancelActiveOnRuntime()
        }
    }

    override fun cancelActive() {
        runtime.execute(::cancelActiveOnRuntime)
    }

    /**
     * Picks one of three paths by how far the job got: with no SDK side effect yet it fails
     * directly, after side effects but before startPrintJob it resets the session, and after start
     * it asks the SDK to cancel.
     */
    internal fun cancelActiveOnRuntime() {
        val generation = activeGeneration ?: return
        if (sdkSideEffectGeneration != generation) {
            failActive(generation, "cancelled", "cancelled", null)
            return
        }
        if (sdkStartedGeneration != generation) {
            beginSessionReset(
                generation,
                JcSdkJobOutcome.Abnormal("cancelled", "cancelled"),
            )
            return
        }
        // A false result or an exception from cancelJob both lead to a forced reset.
        val cancelled = runCatching {
            guardedSdkCall(generation, "cancel_job") { api.cancelJob() }
        }.getOrDefault(false)
        if (!cancelled) {
            requestForcedReset(generation, "cancel_failed", "reset_required")
            return
        }
        // The SDK must confirm the cancellation before this watchdog fires.
        runtime.scheduleWatchdog(SDK_CALL_TIMEOUT_MILLIS) {
            // If the router still accepts the generation after 3,000 ms, no terminal event has
            // cleared the job.
            if (printRouter.accepts(generation)) {
                poisonSdkRuntime(generation, "cancel_timeout")
            }
        }
    }

    override fun resume(jobId: String) {
        runtime.execute {
            val generation = activeGeneration ?: return@execute
            // acceptPrintCallback may itself start a session reset when the job's owner is gone.
            if (!acceptPrintCallback(generation)) return@execute
            val active = activeJob ?: return@execute
            val print = queue ?: return@execute
            if (active.id != jobId) return@execute
            // When the resume call fails, the job is paused again and the owner is told
            // "resume_failed".
            if (runCatching { guardedSdkCall(generation, "resume") { api.resumePrint() } }.isFailure) {
                callbackState.pause(generation)
                activeJobOwner?.ownerOrNull()?.onPrintPaused(active, print, "resume_failed")
            }
        }
    }

    /**
     * The watchdog key joins the generation sequence and the operation name, for example
     * "7:commit"; the same name reaches poisonSdkRuntime, where "commit" also poisons the
     * in-flight reservation.
     */
    internal fun <T> guardedSdkCall(
        generation: JcPrintGeneration,
        operation: String,
        deadlineMillis: Long = SDK_CALL_TIMEOUT_MILLIS,
        block: () -> T,
    ): T = sdkCallWatchdog.call(
        key = "${generation.sequence}:$operation",
        deadlineMillis = deadlineMillis,
        onTimeout = { poisonSdkRuntime(generation, operation) },
        block = block,
    )

    private fun poisonSdkRuntime(generation: JcPrintGeneration, operation: String) {
        synchronized(javaClass) {
            // The SDK block and the move of the job owner to the background happen even when the
            // generation is already stale.
            sdkBlocked = true
            activeJobOwner?.setForeground(false)
            if (!printRouter.accepts(generation)) return
            val active = activeJob ?: return
            val print = queue ?: return
            callbackState.pause(generation)
            if (operation == "commit") print.poisonInFlightReservation()
            // Only the first terminal for the job is reported; if one was already sent, the
            // session and slots are left as they are.
            if (!runtime.trySendTerminal()) return
            activeJobOwner?.ownerOrNull()?.onPrintTerminal(
                active,
                print.abnormalTerminal(),
                "sdk_call_timeout:$operation",
                "reset_required",
                null,
            )
            // The session is dropped and its owner told it disconnected, without any SDK
            // disconnect call.
            val session = connectedSession
            connectedSession = null
            connectionCloseReserved = false
            session?.let {
                sessionGate.endConnection(it.token)
                it.owner.ownerOrNull()?.onDisconnected(it.token)
            }
            activeScanOwner = null
            activeConnectionOwner = null
            activePrintAdmissionOwner = null
            // Job state is cleared, but the live bitmaps are left unrecycled.
            clearJob(generation, recycleBitmaps = false)
        }
    }

    private fun failActive(
        generation: JcPrintGeneration,
        reason: String,
        category: String,
        sdkCode: Int?,
    ) {
        if (!printRouter.accepts(generation)) return
        val active = activeJob ?: return
        val print = queue ?: return
        // The job is cleared only along with the first terminal event; if trySendTerminal refuses,
        // the job state stays as it is.
        if (runtime.trySendTerminal()) {
            activeJobOwner?.ownerOrNull()?.onPrintTerminal(
                active,
                print.abnormalTerminal(),
                reason,
                category,
                sdkCode,
            )
            clearJob(generation)
        }
    }

    internal fun requestForcedReset(
        generation: JcPrintGeneration,
        reason: String,
        category: String,
    ) {
        // Requests for a generation the router no longer accepts are ignored.
        if (!printRouter.accepts(generation)) return
        beginSessionReset(
            generation,
            JcSdkJobOutcome.Abnormal(reason, category),
        )
    }

    /**
     * Returns false for a stale generation, and also for a detached owner, in which case a reset
     * is started; otherwise the session fence decides.
     */
    internal fun acceptPrintCallback(generation: JcPrintGeneration): Boolean {
        if (!printRouter.accepts(generation)) return false
        val owner = activeJobOwner
        if (owner == null || !isOwnerActive(owner)) {
            beginSessionReset(
                generation,
                JcSdkJobOutcome.Abnormal("engine_detached", "cancelled"),
            )
            return false
        }
        return sessionFence.acceptBusinessCallback(generation)
    }

    internal fun beginSessionReset(
        generation: JcPrintGeneration,
        outcome: JcSdkJobOutcome,
        disconnectAlreadyObserved: Boolean = false,
    ) {
        if (!printRouter.accepts(generation)) return
        // Callback state is paused before the fence starts, so callbacks arriving during the reset
        // are held back.
        callbackState.pause(generation)
        // The current session's token, or null, goes with the reset, so its completion in
        // finishSessionReset also closes that connection.
        sessionFence.beginReset(generation, outcome, disconnectAlreadyObserved, connectedSession?.token)
    }

    internal fun beginConnectionClose(
        session: ConnectionSession,
        disconnectAlreadyObserved: Boolean = false,
    ) {
        // The reservation is set before the checks, so connect refuses new links even when this
        // call returns early.
        connectionCloseReserved = true
        if (!sessionGate.acceptConnection(session.token) || !sessionFence.canConnectOrStart) return
        // Negative sequences keep connection-close generations apart from print jobs.
        val generation = JcPrintGeneration(
            sequence = -connectionCloseSequence.incrementAndGet(),
            jobId = "connection:${session.token}",
        )
        closingConnectionGeneration = generation
        sessionFence.beginReset(
            generation = generation,
            outcome = JcSdkJobOutcome.Abnormal("disconnected", "disconnected"),
            disconnectAlreadyObserved = disconnectAlreadyObserved,
            connectionToken = session.token,
        )
    }

    internal fun finishSessionReset(pending: JcSdkPendingReset) {
        val generation = pending.generation
        // When the reset carried a token, the matching session is closed and reported, and the
        // close reservation is lifted even if no session matched.
        pending.connectionToken?.let { token ->
            connectedSession?.takeIf { it.token == token }?.let { session ->
                connectedSession = null
                sessionGate.endConnection(token)
                session.owner.ownerOrNull()?.onDisconnected(token)
            }
            if (closingConnectionGeneration == generation) closingConnectionGeneration = null
            connectionCloseReserved = false
        }
        // The job part runs only for a generation the router still accepts and only if this is the
        // first terminal event for it.
        if (!printRouter.accepts(generation)) return
        val active = activeJob ?: return
        val print = queue ?: return
        if (!runtime.trySendTerminal()) return
        when (val outcome = pending.outcome) {
            JcSdkJobOutcome.Completed -> {
                activeJobOwner?.ownerOrNull()?.onPrintCompleted(active)
            }
            is JcSdkJobOutcome.Abnormal -> {
                activeJobOwner?.ownerOrNull()?.onPrintTerminal(
                    active,
                    print.abnormalTerminal(),
                    outcome.reason,
                    outcome.category,
                    outcome.sdkCode,
                )
            }
        }
        clearJob(generation)
    }

    /**
     * A stale generation is ignored, so a late reset cannot wipe a newer job.
     */
    private fun clearJob(
        generation: JcPrintGeneration,
        recycleBitmaps: Boolean = true,
    ) {
        if (!printRouter.accepts(generation)) return
        if (recycleBitmaps) {
            liveBitmaps.values.forEach { it.safeRecycle() }
            liveBitmaps.clear()
        }
        activeJob = null
        activeJobOwner = null
        activeGeneration = null
        queue = null
        finalizingGeneration = null
        sdkSideEffectGeneration = null
        sdkStartedGeneration = null
        callbackState.clear(generation)
        printRouter.clear(generation)
        // The reservation is cleared only when it belongs to this generation's job.
        if (reservedJobId == generation.jobId) reservedJobId = null
        cancelledJobIds.remove(generation.jobId)
    }

    internal fun Bitmap.safeRecycle() {
        // The check lets a bitmap reached by both a failure path and clearJob be recycled only
        // once.
        if (!isRecycled) recycle()
    }

    /**
     * Equality compares token, device and owner; the owner checks elsewhere use reference
     * identity.
     */
    internal data class ConnectionSession(
        val token: String,
        val device: JcPrinterDevice,
        val owner: JcPrinterEngineLease<JcPrinterSdkListener>,
    )

    /**
     * One shared set of SDK state for the whole process, used by every adapter instance.
     */
    companion object {
        /**
         * Set to true on a reset timeout, on a connection watchdog timeout and on an SDK call
         * timeout; nothing in this class sets it back to false.
         */
        @Volatile private var sdkBlocked = false
        internal val runtime = JcPrinterRuntime()
        /**
         * Default deadline is 3,000 ms per guarded SDK call; the commit step overrides it per
         * call.
         */
        private val sdkCallWatchdog = JcSdkCallWatchdog(
            schedule = runtime::scheduleWatchdog,
            deadlineMillis = SDK_CALL_TIMEOUT_MILLIS,
        )
        /**
         * Covers the whole page preflight with a 60,000 ms deadline.
         */
        private val preflightWatchdog = JcSdkCallWatchdog(
            schedule = runtime::scheduleWatchdog,
            deadlineMillis = PRINT_START_TIMEOUT_MILLIS,
        )
        private val availability = JcPrinterAvailability()
        internal val sessionGate = JcPrinterSessionGate()
        private val engineRegistry = JcPrinterEngineRegistry<JcPrinterSdkListener>()
        private val initializationGate = JcTimedOperationGate()
        private val initializationSingleFlight = JcInitializationSingleFlight()
        internal val scanOperationGate = JcTimedOperationGate()
        private val connectionOperationGate = JcTimedOperationGate()
        private val connectionAttemptFence =
            JcConnectionAttemptFence<JcPrinterEngineLease<JcPrinterSdkListener>>()
        /**
         * Bounds connectBluetoothPrinter at 10,000 ms, the same as its enclosing runtime call.
         */
        private val connectionCallWatchdog = JcSdkCallWatchdog(
            schedule = runtime::scheduleWatchdog,
            deadlineMillis = CONNECTION_OPERATION_TIMEOUT_MILLIS,
        )
        private val printAdmissionGate = JcTimedOperationGate()
        private val printRouter = JcPrintGenerationRouter()
        internal val callbackState = JcPrintCallbackState()
        /**
         * Counts connection closes; beginConnectionClose negates the value to make generation
         * sequences.
         */
        private val connectionCloseSequence = AtomicLong()
        /**
         * Set by beginConnectionClose and cleared by finishSessionReset when the same generation
         * finishes.
         */
        private var closingConnectionGeneration: JcPrintGeneration? = null
        /**
         * The owner slots are volatile because they are read outside the class lock and outside
         * runtime blocks.
         */
        @Volatile private var activePrintAdmissionOwner: JcPrinterEngineLease<JcPrinterSdkListener>? = null
        @Volatile internal var activeScanOwner: JcPrinterEngineLease<JcPrinterSdkListener>? = null
        @Volatile private var activeConnectionOwner: JcPrinterEngineLease<JcPrinterSdkListener>? = null
        @Volatile internal var connectedSession: ConnectionSession? = null
        @Volatile private var connectionCloseReserved: Boolean = false
        /**
         * Job fields, set during print admission and cleared together by clearJob.
         */
        internal var activeJob: JcNativePrintJob? = null
        internal var activeGeneration: JcPrintGeneration? = null
        internal var activeJobOwner: JcPrinterEngineLease<JcPrinterSdkListener>? = null
        internal var finalizingGeneration: JcPrintGeneration? = null
        /**
         * These two generations track how far prepareAndStart got, and cancelActiveOnRuntime uses
         * them to choose its path.
         */
        private var sdkSideEffectGeneration: JcPrintGeneration? = null
        private var sdkStartedGeneration: JcPrintGeneration? = null
        private var reservedJobId: String? = null
        internal var queue: JcPrintQueue? = null
        /**
         * Keyed by page index, for example page 2's committed bitmap is stored under 2 until
         * clearJob.
         */
        internal val liveBitmaps: MutableMap<Int, Bitmap> = LinkedHashMap()
        /**
         * A concurrent set, because cancel adds to it from the caller's thread before any runtime
         * hop.
         */
        private val cancelledJobIds = ConcurrentHashMap.newKeySet<String>()
        private const val ENGINE_NOT_ATTACHED = "engine_not_attached"
        /**
         * Deadlines: 10,000 ms for initialize, scan and connect operations, 1,000 ms for print
         * admission, 3,000 ms per SDK call and 60,000 ms for preflight.
         */
        private const val OPERATION_TIMEOUT_MILLIS = 10_000L
        private const val CONNECTION_OPERATION_TIMEOUT_MILLIS = 10_000L
        private const val PRINT_ADMISSION_TIMEOUT_MILLIS = 1_000L
        private const val SDK_CALL_TIMEOUT_MILLIS = 3_000L
        private const val PRINT_START_TIMEOUT_MILLIS = 60_000L
        internal lateinit var api: JCPrintApi
        internal lateinit var sessionFence: JcSdkSessionFence
        /**
         * Used by close and stop paths that may run before initialize has assigned `api`.
         */
        private fun apiIfInitialized(): JCPrintApi? =
            if (::api.isInitialized) api else null
    }
}
