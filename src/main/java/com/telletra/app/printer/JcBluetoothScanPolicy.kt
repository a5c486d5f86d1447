package com.telletra.app.printer

/**
 * Bluetooth discovery duration, in seconds.
 */
internal object JcBluetoothScanPolicy {
    /**
     * A const val, so call sites compile this value in directly.
     */
    const val discoveryDurationSeconds = 12
}
