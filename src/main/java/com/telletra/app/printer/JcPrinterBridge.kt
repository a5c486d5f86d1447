/*
 * Connects a Flutter method channel and event channel to a printer SDK adapter for Bluetooth label
 * printing. Each incoming call must carry the expected protocol version and a non-blank requestId.
 * A few calls are answered at once. The rest get a ResultLease and run one at a time on a single
 * background thread, in arrival order. Adapter callbacks come back through the listener overrides;
 * scan and connection callbacks are filtered by the session gate, and all of them reach Dart as
 * numbered events. dispose shuts the adapter down, fails every outstanding lease and detaches both
 * channels.
 */
package com.telletra.app.printer

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Construction registers this object as the handler for both channels and as the adapter's
 * listener, so a later bridge built on the same messenger replaces these channel handlers.
 */
internal class JcPrinterBridge(
    private val activity: Activity,
    messenger: BinaryMessenger,
    private val adapter: JcPrinterSdkAdapter = NiimbotSdkAdapter(),
) : MethodChannel.MethodCallHandler, EventChannel.StreamHandler, JcPrinterSdkListener {
    private val methodChannel = MethodChannel(messenger, METHOD_CHANNEL)
    private val eventChannel = EventChannel(messenger, EVENT_CHANNEL)
    private val preferences = activity.getSharedPreferences("jc_printer", Context.MODE_PRIVATE)
    /**
     * Keyed by device address and cleared whenever a new scan starts; connect prefers an entry
     * from here over a device rebuilt from its name.
     */
    private val scannedDevices = ConcurrentHashMap<String, JcPrinterDevice>()
    /**
     * Its boolean answers decide whether stopScan reaches the adapter and whether scan or
     * connection callbacks are forwarded.
     */
    private val sessionGate = JcPrinterSessionGate()
    /**
     * One thread, so adapter initialization and every asyncResult block run strictly in submission
     * order; the daemon flag keeps this thread from holding the JVM open.
     */
    private val commandExecutor =
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "jc-printer-bridge-commands").apply { isDaemon = true }
        }
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Checked when a lease is created, so calls arriving after dispose fail with bridge_disposed.
     */
    private val disposed = AtomicBoolean(false)
    /**
     * Outstanding replies keyed by requestId; a lease removes itself on completion, and dispose
     * fails whatever remains.
     */
    private val pendingResults = ConcurrentHashMap<String, ResultLease>()
    private var scanId: String? = null
    private var connectionId: String? = null

    /**
     * Volatile because adapter callbacks may call emit from other threads; each onListen replaces
     * it with a fresh subscription.
     */
    @Volatile private var eventSubscription: EventSubscription? = null

    /**
     * At most one permission request may be outstanding; this lease is also held in
     * pendingResults.
     */
    @Volatile private var pendingPermissionResult: ResultLease? = null

    init {
        methodChannel.setMethodCallHandler(this)
        eventChannel.setStreamHandler(this)
        adapter.attach(this)
        adapter.setForeground(this, true)
        // Queued rather than run inline, so initialization finishes before any command submitted
        // later reaches the adapter.
        commandExecutor.execute { adapter.initialize(activity.application, this) }
    }

    override fun onListen(
        arguments: Any?,
        events: EventChannel.EventSink,
    ) {
        // A new engine session id and a zeroed counter per listen, so sequence numbers restart at
        // 1 for each subscriber.
        eventSubscription = EventSubscription(UUID.randomUUID().toString(), events)
        emit("subscriptionReady")
    }

    override fun onCancel(arguments: Any?) {
        eventSubscription = null
    }

    override fun onMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        // A missing, blank or non-string requestId, or a protocolVersion other than Int 1, is
        // refused directly without creating a lease.
        val arguments = call.arguments as? Map<*, *>
        val requestId = arguments?.get("requestId") as? String
        if (arguments == null || arguments["protocolVersion"] != PROTOCOL_VERSION || requestId.isNullOrBlank()) {
            result.error("invalid_protocol", "Invalid printer protocol request", null)
            return
        }

        // Catches synchronous throws, such as from startActivity or ok; failures inside async
        // blocks are reported through their lease instead.
        runCatching {
            when (call.method) {
                "isSupported" -> asyncResult(result, requestId) {
                    mapOf("supported" to adapter.isSupported)
                }
                "getPermissionState" -> ok(result, requestId, mapOf("state" to permissionState()))
                "requestPermission" -> {
                    val lease = newResultLease(requestId, result)
                    // Failures such as permission_request_in_progress complete the lease already
                    // created, so the requestId is released.
                    runCatching { requestPermission(lease) }
                        .onFailure { lease.failure(it) }
                }
                "openAppSettings" -> {
                    openSettings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    // Reported as accepted as soon as the settings screen is launched, without
                    // waiting for the user.
                    accepted(result, requestId)
                }
                "openLocationSettings" -> {
                    openSettings(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    accepted(result, requestId)
                }
                "getRememberedDevice" -> ok(
                    result,
                    requestId,
                    mapOf("device" to rememberedDevice()),
                )
                "startScan" -> asyncResult(result, requestId) {
                    requireSupported()
                    scanId = requiredString(arguments, "scanId")
                    // The gate learns the new scanId before the device list is cleared and before
                    // the adapter starts, so callbacks for this scan are checked against it; a
                    // false adapter result becomes the failure category scan_start_failed.
                    sessionGate.beginScan(checkNotNull(scanId))
                    scannedDevices.clear()
                    check(adapter.startScan(checkNotNull(scanId))) { "scan_start_failed" }
                    mapOf("accepted" to true)
                }
                "stopScan" -> asyncResult(result, requestId) {
                    val stoppedScanId = requiredString(arguments, "scanId")
                    // The call is still answered as accepted when the gate declines, only the
                    // adapter is skipped.
                    if (sessionGate.endScan(stoppedScanId)) {
                        adapter.stopScan(stoppedScanId)
                    }
                    mapOf("accepted" to true)
                }
                "connect" -> asyncResult(result, requestId) {
                    requireSupported()
                    connectionId = requiredString(arguments, "connectionId")
                    sessionGate.beginConnection(checkNotNull(connectionId))
                    val name = requiredString(arguments, "name")
                    val address = requiredString(arguments, "address")
                    // Example: address not seen in the current scan and a name that fromDeviceName
                    // does not recognise gives IllegalArgumentException, so the reply category is
                    // unsupported_model.
                    val device = scannedDevices[address]
                        ?: JcPrinterCapability.fromDeviceName(name)?.let {
                            JcPrinterDevice(
                                name = name,
                                address = address,
                                capability = it,
                            )
                        } ?: throw IllegalArgumentException("unsupported_model")
                    // Emitted before the adapter is asked, so Dart can see connecting even when
                    // the start then fails with connect_start_failed.
                    emit("connecting", mapOf("connectionId" to connectionId))
                    check(adapter.connect(checkNotNull(connectionId), device)) {
                        "connect_start_failed"
                    }
                    mapOf("accepted" to true)
                }
                "disconnect" -> asyncResult(result, requestId) {
                    adapter.disconnect(requiredString(arguments, "connectionId"))
                    mapOf("accepted" to true)
                }
                "printBatch" -> asyncResult(result, requestId) {
                    requireSupported()
                    // A null admission from the adapter means the job was refused.
                    val admission = adapter.print(parseJob(arguments))
                        ?: throw IllegalStateException("print_job_rejected")
                    mapOf(
                        "accepted" to true,
                        "jobId" to admission.jobId,
                        "admissionId" to admission.admissionId,
                    )
                }
                "cancelJob" -> asyncResult(result, requestId) {
                    adapter.cancel(requiredString(arguments, "jobId"))
                    mapOf("accepted" to true)
                }
                "resumeJob" -> asyncResult(result, requestId) {
                    adapter.resume(requiredString(arguments, "jobId"))
                    mapOf("accepted" to true)
                }
                else -> asyncResult(result, requestId) {
                    // Unknown methods still take a lease and fail asynchronously with the category
                    // not_implemented.
                    throw IllegalStateException("not_implemented")
                }
            }
        }.onFailure { error ->
            result.error("printer_request_failed", error.message, null)
        }
    }

    private fun newResultLease(requestId: String, result: MethodChannel.Result): ResultLease {
        val lease = ResultLease(requestId, result)
        // Checked after the lease is built but before it is stored, so a disposed bridge never
        // tracks new requests.
        check(!disposed.get()) { "bridge_disposed" }
        // A requestId is reusable only after its earlier lease has completed and removed itself.
        check(pendingResults.putIfAbsent(requestId, lease) == null) { "duplicate_request_id" }
        return lease
    }

    private fun asyncResult(
        result: MethodChannel.Result,
        requestId: String,
        block: () -> Map<String, Any?>,
    ) {
        // getOrElse is inline, so this return leaves asyncResult after replying directly with the
        // error.
        val lease = runCatching { newResultLease(requestId, result) }.getOrElse {
            result.error("printer_request_failed", it.message, null)
            return
        }
        try {
            commandExecutor.execute {
                runCatching(block).fold(lease::success, lease::failure)
            }
        } catch (error: RejectedExecutionException) {
            lease.failure(error)
        }
    }

    /**
     * Builds the job only if every field matches the model's capability. A bare require failure
     * carries the message "Failed requirement.", which becomes the reply category.
     */
    private fun parseJob(arguments: Map<*, *>): JcNativePrintJob {
        val jobId = requiredString(arguments, "jobId")
        val model = requiredString(arguments, "expectedModel")
        val capability = JcPrinterCapability.fromWireModel(model)
            ?: throw IllegalArgumentException("unsupported_model")
        require(arguments["expectedDpi"] == capability.dpi)
        require(arguments["expectedPixelWidth"] == capability.pixelWidth)
        require(arguments["expectedPixelHeight"] == capability.pixelHeight)
        val pages = arguments["pages"] as? List<*> ?: throw IllegalStateException("invalid_pages")
        // Between 1 and 50 pages.
        require(pages.size in 1..50)
        // Canonical, so the comparison below is between resolved paths.
        val allowedParent = File(activity.cacheDir, "jc_print_jobs").canonicalFile
        var owner: File? = null
        val pageRecords =
            pages.mapIndexed { index, raw ->
                val page = raw as? Map<*, *> ?: throw IllegalStateException("invalid_page")
                val pngPath = requiredString(page, "pngPath")
                // Pages must arrive in order, with page i carrying order i.
                require((page["order"] as? Int) == index)
                require((page["pixelWidth"] as? Int) == capability.pixelWidth)
                require((page["pixelHeight"] as? Int) == capability.pixelHeight)
                // canonicalFile resolves ".." and symbolic links before the folder checks.
                // Example: jobId J1 accepts cache/jc_print_jobs/label_print_J1_a/p0.png but
                // rejects label_print_J10_a, because the prefix includes the trailing underscore.
                val png = File(pngPath).canonicalFile
                val parent = png.parentFile?.canonicalFile ?: throw IllegalStateException("invalid_job_owner")
                // Every page must sit in this job's own folder directly under the print cache.
                if (
                    !png.isFile ||
                    parent.parentFile?.canonicalFile != allowedParent ||
                    !parent.name.startsWith("label_print_${jobId}_")
                ) {
                    throw IllegalArgumentException("invalid_job_owner")
                }
                // Every page of one job must come from the same folder.
                require(owner == null || owner == parent) { "mixed_job_owners" }
                owner = parent
                JcNativePrintPage(
                    order = index,
                    pngPath = png.path,
                    pixelWidth = capability.pixelWidth,
                    pixelHeight = capability.pixelHeight,
                )
            }
        // The same canonical PNG path may not appear twice.
        require(pageRecords.map { it.pngPath }.toSet().size == pageRecords.size)
        return JcNativePrintJob(
            id = jobId,
            expectedDeviceAddress = requiredString(arguments, "expectedDeviceAddress"),
            capability = capability,
            pages = pageRecords,
        )
    }

    private fun requestPermission(lease: ResultLease) {
        val state = permissionState()
        if (adapter.isSupported && JcPrintPermissionPolicy.shouldRequestPermission(state)) {
            check(pendingPermissionResult == null) { "permission_request_in_progress" }
            // Stored before requestPermissions, so the answer in onRequestPermissionsResult finds
            // it.
            pendingPermissionResult = lease
            // Persisted flag fed to resolveState as permissionRequested on later state checks.
            preferences.edit().putBoolean("permission_requested", true).apply()
            activity.requestPermissions(
                JcPrintPermissionPolicy.requiredPermissions(Build.VERSION.SDK_INT).toTypedArray(),
                PERMISSION_REQUEST,
            )
            return
        }
        // No prompt is needed or possible, so the current state is the reply.
        lease.success(mapOf("state" to state))
    }

    /**
     * Claims the request code even with no pending lease; the reply re-reads permissionState
     * rather than using the grant results.
     */
    fun onRequestPermissionsResult(requestCode: Int): Boolean {
        if (requestCode != PERMISSION_REQUEST) return false
        val lease = pendingPermissionResult ?: return true
        pendingPermissionResult = null
        runCatching { mapOf("state" to permissionState()) }.fold(
            lease::success,
            lease::failure,
        )
        return true
    }

    fun onForegroundLost() {
        adapter.setForeground(this, false)
    }

    fun onForegroundGained() {
        adapter.setForeground(this, true)
    }

    /**
     * The adapter shuts down first and the flag is set before pending leases fail, so no new lease
     * can slip in after the sweep.
     */
    fun dispose() {
        adapter.shutdown(this)
        disposed.set(true)
        pendingPermissionResult = null
        // A snapshot, because each lease removes itself from the map as it completes.
        pendingResults.values.toList().forEach {
            it.failure(IllegalStateException("bridge_disposed"))
        }
        methodChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        eventSubscription = null
        // Drops queued blocks and interrupts a running one; their leases have already failed
        // above, and the completed flag ignores any later reply.
        commandExecutor.shutdownNow()
    }

    private fun permissionState(): String = JcPrintPermissionPolicy.resolveState(
        sdkInt = Build.VERSION.SDK_INT,
        supported = adapter.isSupported,
        permissionRequested = preferences.getBoolean("permission_requested", false),
        isGranted = { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED },
        shouldShowRationale = activity::shouldShowRequestPermissionRationale,
        isBluetoothEnabled = { BluetoothAdapter.getDefaultAdapter()?.isEnabled == true },
        isLocationServicesEnabled = ::isLocationServicesEnabled,
    )

    /**
     * With no LocationManager this reports false. Below API 28, location counts as on if either
     * the GPS or the network provider is enabled.
     */
    private fun isLocationServicesEnabled(): Boolean {
        val manager = activity.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            ?: return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return manager.isLocationEnabled
        }
        @Suppress("DEPRECATION")
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    /**
     * Values are written in onConnected; null if either is missing or the stored name no longer
     * maps to a capability.
     */
    private fun rememberedDevice(): Map<String, Any?>? {
        val name = preferences.getString("name", null) ?: return null
        val address = preferences.getString("address", null) ?: return null
        val capability = JcPrinterCapability.fromDeviceName(name) ?: return null
        return deviceMap(JcPrinterDevice(name, address, capability))
    }

    private fun openSettings(action: String) {
        activity.startActivity(
            Intent(action).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                if (action == Settings.ACTION_APPLICATION_DETAILS_SETTINGS) {
                    // Only the app-details screen gets a package URI, which points it at this app.
                    data = Uri.parse("package:${activity.packageName}")
                }
            },
        )
    }

    private fun requireSupported() {
        check(adapter.isSupported) { "unsupported" }
    }

    /**
     * Absent, non-string or blank all fail with missing_ plus the key, for example missing_scanId.
     */
    private fun requiredString(
        map: Map<*, *>,
        key: String,
    ): String = (map[key] as? String)?.takeIf { it.isNotBlank() }
        ?: throw IllegalStateException("missing_$key")

    private fun accepted(
        result: MethodChannel.Result,
        requestId: String,
    ) {
        ok(result, requestId, mapOf("accepted" to true))
    }

    private fun ok(
        result: MethodChannel.Result,
        requestId: String,
        payload: Map<String, Any?>,
    ) {
        // Success envelope shared by immediate replies and lease completions.
        result.success(
            mapOf(
                "protocolVersion" to PROTOCOL_VERSION,
                "requestId" to requestId,
                "ok" to true,
                "result" to payload,
            ),
        )
    }

    private fun emit(
        event: String,
        payload: Map<String, Any?> = emptyMap(),
    ) {
        // The subscription is captured now and re-checked by identity on the UI thread, so events
        // are dropped if onCancel or a new onListen ran in between.
        val subscription = eventSubscription ?: return
        // The event sink is called on the platform main thread.
        activity.runOnUiThread {
            if (eventSubscription !== subscription) return@runOnUiThread
            subscription.sink.success(
                mapOf(
                    "protocolVersion" to PROTOCOL_VERSION,
                    "event" to event,
                    "sequence" to subscription.sequence.incrementAndGet(),
                    "engineSessionId" to subscription.engineSessionId,
                ) + payload,
            )
        }
    }

    private fun deviceMap(device: JcPrinterDevice): Map<String, Any?> = mapOf(
        "name" to device.name,
        "address" to device.address,
        "model" to device.capability.wireModel,
        "dpi" to device.capability.dpi,
        "pixelWidth" to device.capability.pixelWidth,
        "pixelHeight" to device.capability.pixelHeight,
        "bonded" to device.bonded,
    )

    override fun onScanDevice(
        scanToken: String,
        device: JcPrinterDevice,
    ) {
        // Devices from a scan the gate rejects are neither stored nor reported.
        if (!sessionGate.acceptScan(scanToken)) return
        scannedDevices[device.address] = device
        emit("scanDevice", mapOf("scanId" to scanToken) + deviceMap(device))
    }

    override fun onScanFinished(scanToken: String) {
        // Uses the same endScan call as stopScan, so scanFinished is emitted only when the gate
        // reports that it ended the scan.
        if (!sessionGate.endScan(scanToken)) return
        emit("scanFinished", mapOf("scanId" to scanToken))
    }

    override fun onConnected(
        connectionToken: String,
        device: JcPrinterDevice,
    ) {
        if (!sessionGate.acceptConnection(connectionToken)) return
        // Saved before emitting, so getRememberedDevice returns this printer from then on.
        preferences.edit()
            .putString("name", device.name)
            .putString("address", device.address)
            .apply()
        emit("connected", mapOf("connectionId" to connectionToken) + deviceMap(device))
    }

    override fun onConnectFailed(
        connectionToken: String,
        category: String,
        sdkCode: Int?,
    ) {
        if (!sessionGate.acceptConnection(connectionToken)) return
        emit(
            "connectFailed",
            mapOf(
                "connectionId" to connectionToken,
                "category" to category,
                "sdkCode" to sdkCode,
            ),
        )
    }

    override fun onDisconnected(connectionToken: String) {
        if (!sessionGate.acceptConnection(connectionToken)) return
        emit("disconnected", mapOf("connectionId" to connectionToken))
    }

    /**
     * Print callbacks are forwarded without any session gate check.
     */
    override fun onPrintPreparing(
        job: JcNativePrintJob,
        admission: JcPrintAdmission,
    ) {
        emit("printPreparing", mapOf("jobId" to job.id, "admissionId" to admission.admissionId))
    }

    override fun onPrintStarted(
        job: JcNativePrintJob,
        admission: JcPrintAdmission,
    ) {
        emit("printStarted", mapOf("jobId" to job.id, "admissionId" to admission.admissionId))
    }

    override fun onPrintProgress(
        job: JcNativePrintJob,
        queue: JcPrintQueue,
    ) {
        emitCounts("printProgress", job, queue)
    }

    override fun onPrintWarning(
        job: JcNativePrintJob,
        queue: JcPrintQueue,
        category: String,
        sdkCode: Int,
    ) {
        emitCounts(
            "printWarning",
            job,
            queue,
            mapOf("category" to category, "sdkCode" to sdkCode),
        )
    }

    override fun onPrintPaused(
        job: JcNativePrintJob,
        queue: JcPrintQueue,
        reason: String,
    ) {
        emitCounts("printPaused", job, queue, mapOf("reason" to reason))
    }

    override fun onPrintResumed(
        job: JcNativePrintJob,
        queue: JcPrintQueue,
    ) {
        emitCounts("printResumed", job, queue)
    }

    override fun onPrintCompleted(job: JcNativePrintJob) {
        emit(
            "printCompleted",
            mapOf("jobId" to job.id, "totalCount" to job.pages.size),
        )
    }

    override fun onPrintTerminal(
        job: JcNativePrintJob,
        terminal: JcPrintTerminal,
        reason: String,
        category: String,
        sdkCode: Int?,
    ) =
        when (terminal) {
            is JcPrintTerminal.Uncertain -> emit(
                "printUncertain",
                mapOf(
                    "jobId" to job.id,
                    "confirmedCount" to terminal.confirmedCount,
                    "submittedCount" to terminal.submittedCount,
                    "totalCount" to terminal.totalCount,
                    "uncertainStart" to terminal.uncertainStart,
                    "uncertainEnd" to terminal.uncertainEnd,
                    "reason" to reason,
                    "category" to category,
                    "sdkCode" to sdkCode,
                ),
            )
            is JcPrintTerminal.CleanFailure -> emit(
                if (reason == "cancelled") "printCancelled" else "printFailed",
                mapOf(
                    "jobId" to job.id,
                    "submittedCount" to terminal.submittedCount,
                    "confirmedCount" to terminal.confirmedCount,
                    "totalCount" to terminal.totalCount,
                    "category" to category,
                    "sdkCode" to sdkCode,
                ),
            )
        }

    private fun emitCounts(
        event: String,
        job: JcNativePrintJob,
        queue: JcPrintQueue,
        extra: Map<String, Any?> = emptyMap(),
    ) {
        // extra is added last, so its keys would override the count keys.
        emit(
            event,
            mapOf(
                "jobId" to job.id,
                "submittedCount" to queue.submittedCount,
                "confirmedCount" to queue.confirmedCount,
                "totalCount" to queue.totalCount,
            ) + extra,
        )
    }

    /**
     * Although a data class, it is compared by reference in emit, so two subscriptions with equal
     * fields stay distinct.
     */
    private data class EventSubscription(
        val engineSessionId: String,
        val sink: EventChannel.EventSink,
        val sequence: AtomicLong = AtomicLong(),
    )

    /**
     * Inner so it can reach pendingResults, mainHandler and ok; it wraps one Result and lets it be
     * answered only once.
     */
    private inner class ResultLease(
        val requestId: String,
        private val result: MethodChannel.Result,
    ) {
        private val completed = AtomicBoolean(false)

        fun success(payload: Map<String, Any?>) {
            complete { ok(result, requestId, payload) }
        }

        /**
         * The error message doubles as the category; for example
         * IllegalStateException("missing_jobId") gives category missing_jobId, and a null message
         * gives invalid_request.
         */
        fun failure(error: Throwable) {
            complete {
                result.error(
                    "printer_request_failed",
                    error.message,
                    mapOf(
                        "protocolVersion" to PROTOCOL_VERSION,
                        "requestId" to requestId,
                        "category" to (error.message ?: "invalid_request"),
                    ),
                )
            }
        }

        // Replies exactly once, always on the main thread.
        private fun complete(deliver: () -> Unit) {
            // The flag is tested inside the lambda, so whichever completion runs first on the main
            // thread wins.
            val deliverOnMain = {
                if (completed.compareAndSet(false, true)) {
                    // The two-argument remove only drops the entry if it still maps to this lease.
                    pendingResults.remove(requestId, this)
                    deliver()
                }
            }
            if (Looper.myLooper() == Looper.getMainLooper()) deliverOnMain() else mainHandler.post(deliverOnMain)
        }
    }

    companion object {
        /**
         * Channel names must match those used on the Dart side for the channels to connect.
         */
        const val METHOD_CHANNEL = "com.telletra.app/jc_printer"
        const val EVENT_CHANNEL = "com.telletra.app/jc_printer_events"
        const val PROTOCOL_VERSION = 1
        /**
         * Compared in onRequestPermissionsResult to recognise this bridge's permission answer.
         */
        const val PERMISSION_REQUEST = 7341
    }
}
