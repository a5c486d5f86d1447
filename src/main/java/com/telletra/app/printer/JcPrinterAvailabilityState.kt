/*
 * The states used by JcPrinterAvailability, where only UNINITIALIZED can change.
 */
package com.telletra.app.printer

internal enum class JcPrinterAvailabilityState {
    UNINITIALIZED,
    READY,
    FAILED,
}
