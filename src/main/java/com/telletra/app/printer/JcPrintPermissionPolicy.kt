/*
 * Maps the Android version, granted permissions and radio settings to a state string for printer
 * discovery. resolveState checks support first, then permissions, then Bluetooth, then location
 * services. shouldRequestPermission then says which of those states still warrant a prompt.
 */
package com.telletra.app.printer

import android.os.Build

object JcPrintPermissionPolicy {
    fun requiredPermissions(sdkInt: Int): List<String> =
        if (sdkInt >= Build.VERSION_CODES.S) {
            listOf("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT")
        } else {
            listOf("android.permission.ACCESS_FINE_LOCATION")
        }

    fun resolveState(
        sdkInt: Int,
        supported: Boolean,
        permissionRequested: Boolean,
        isGranted: (String) -> Boolean,
        shouldShowRationale: (String) -> Boolean,
        isBluetoothEnabled: () -> Boolean,
        isLocationServicesEnabled: () -> Boolean,
    ): String {
        if (!supported) return "notDetermined"
        val missing = requiredPermissions(sdkInt).filterNot(isGranted)
        if (missing.isNotEmpty()) {
            // Permissions that are missing before any request count as not yet asked, not as
            // denied.
            if (!permissionRequested) return "notDetermined"
            // Android's "never ask again" state is permission still denied but no rationale available.
            return if (missing.all { shouldShowRationale(it) }) "denied" else "permanentlyDenied"
        }
        if (!isBluetoothEnabled()) return "bluetoothOff"
        // Location services only matter below Android 12, matching the location permission
        // required there.
        if (sdkInt < Build.VERSION_CODES.S && !isLocationServicesEnabled()) {
            return "locationServicesOff"
        }
        return "granted"
    }

    /**
     * Only these two states lead to a prompt; permanentlyDenied and the radio states do not.
     */
    fun shouldRequestPermission(state: String): Boolean =
        state == "notDetermined" || state == "denied"
}
