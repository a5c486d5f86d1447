/*
 * Hosts the Flutter UI and wires native method channels for camera permission, app update
 * installation, forum image picking, a printer bridge and a network-state bridge.
 * configureFlutterEngine disposes any earlier printer and network bridges before creating new
 * ones, so a re-attached engine leaves only one live instance of each. Activity lifecycle
 * callbacks, activity results and permission results are forwarded to the bridges, and the printer
 * bridge gets the first claim on permission results. Camera requests share pendingCameraResult
 * between requestCameraPermission and onRequestPermissionsResult, so only one request can be
 * outstanding at a time.
 */
package com.telletra.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import com.telletra.app.printer.JcPrinterBridge
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    /**
     * Dart result for the single in-flight camera request; it is non-null from requestPermissions
     * until the matching onRequestPermissionsResult answers it.
     */
    private var pendingCameraResult: MethodChannel.Result? = null
    private var jcPrinterBridge: JcPrinterBridge? = null
    private var systemNetworkBridge: SystemNetworkBridge? = null
    /**
     * Kept so onDestroy can tell the shared picker owner which host is going away.
     */
    private var forumImagePickerHostToken: ForumImagePickerHost? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Disposing the old bridge first means a second configuration of the engine does not leave
        // two bridges on the same channels.
        systemNetworkBridge?.dispose()
        systemNetworkBridge = SystemNetworkBridge(
            this,
            flutterEngine.dartExecutor.binaryMessenger,
        )
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CAMERA_PERMISSION_CHANNEL)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "checkCameraPermission" -> result.success(cameraPermissionState())
                    "requestCameraPermission" -> requestCameraPermission(result)
                    "openAppSettings" -> result.success(openAppSettings())
                    else -> result.notImplemented()
                }
            }
        val installer = AppUpdateInstaller(this)
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            APP_UPDATE_CHANNEL,
        ).setMethodCallHandler(installer::handle)

        val host = ActivityForumImagePickerHost(this).also {
            forumImagePickerHostToken = it
        }
        // The owner lives in the companion object, so it survives activity recreation and is given
        // each new host here.
        val bridge = forumImagePickerOwner.configure(flutterEngine, host)
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            ForumImagePickerBridge.CHANNEL,
        ).setMethodCallHandler { call, result -> bridge.handle(call, result) }
        jcPrinterBridge?.dispose()
        jcPrinterBridge = JcPrinterBridge(
            this,
            flutterEngine.dartExecutor.binaryMessenger,
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The picker owner consumes results it recognises; anything else falls through to
        // Flutter's default handling.
        if (forumImagePickerOwner.onActivityResult(requestCode, resultCode, data)) {
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        systemNetworkBridge?.dispose()
        systemNetworkBridge = null
        forumImagePickerHostToken?.let {
            // isFinishing tells the owner whether the activity is really finishing or only being
            // destroyed, for example for a configuration change.
            forumImagePickerOwner.onActivityDestroyed(it, isFinishing)
        }
        forumImagePickerHostToken = null
        super.onDestroy()
    }

    private fun requestCameraPermission(result: MethodChannel.Result) {
        if (checkSelfPermission(Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            result.success("granted")
            return
        }
        // A second concurrent request is rejected, because overwriting pendingCameraResult would
        // leave the first Dart call unanswered forever.
        if (pendingCameraResult != null) {
            result.error(
                "request_in_progress",
                "Camera permission request is already active",
                null,
            )
            return
        }
        pendingCameraResult = result
        // The flag is stored before asking, so cameraPermissionState can tell "never asked" apart
        // from "asked and rationale no longer shown".
        getPreferences(Context.MODE_PRIVATE)
            .edit()
            .putBoolean(CAMERA_REQUESTED, true)
            .apply()
        requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_REQUEST)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The printer bridge returns true when the request code is its own, and in that case
        // camera handling is skipped.
        if (jcPrinterBridge?.onRequestPermissionsResult(requestCode) == true) return
        if (requestCode != CAMERA_REQUEST) return
        // A result with no pending Dart call is ignored.
        val callback = pendingCameraResult ?: return
        pendingCameraResult = null
        callback.success(
            if (grantResults.isNotEmpty() &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED
            ) {
                "granted"
            } else {
                // On denial the state is recomputed, so Dart learns whether it is now
                // permanentlyDenied or still just denied.
                cameraPermissionState()
            },
        )
    }

    override fun onStop() {
        jcPrinterBridge?.onForegroundLost()
        super.onStop()
    }

    override fun onStart() {
        super.onStart()
        // Re-registers the network callback after returning to the foreground, so Dart gets a
        // fresh value.
        systemNetworkBridge?.refresh()
        jcPrinterBridge?.onForegroundGained()
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        // Both dispose calls tolerate repeats, so it is harmless that onDestroy may already have
        // disposed the network bridge.
        systemNetworkBridge?.dispose()
        systemNetworkBridge = null
        jcPrinterBridge?.dispose()
        jcPrinterBridge = null
        super.cleanUpFlutterEngine(flutterEngine)
    }

    private fun cameraPermissionState(): String {
        if (checkSelfPermission(Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            return "granted"
        }
        val requested = getPreferences(Context.MODE_PRIVATE)
            .getBoolean(CAMERA_REQUESTED, false)
        // Example: asked before and rationale false gives permanentlyDenied; never asked gives
        // denied even though rationale is also false then.
        return if (
            requested &&
            !shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)
        ) {
            "permanentlyDenied"
        } else {
            "denied"
        }
    }

    private fun openAppSettings(): Boolean {
        // Returns false if starting the settings screen throws, for example when no activity
        // handles the intent.
        return try {
            startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:$packageName"),
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
            true
        } catch (_: Exception) {
            false
        }
    }

    private companion object {
        const val CAMERA_PERMISSION_CHANNEL = "com.telletra.app/camera_permission"
        const val APP_UPDATE_CHANNEL = "com.telletra.app/app_update"
        const val CAMERA_REQUESTED = "camera_permission_requested"
        const val CAMERA_REQUEST = 7326
        /**
         * Companion instance shared across every MainActivity instance in the process.
         */
        val forumImagePickerOwner = ForumImagePickerBridgeOwner()
    }
}
