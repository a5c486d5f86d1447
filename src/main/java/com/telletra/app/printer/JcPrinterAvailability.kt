/*
 * A one-way availability flag that starts uninitialized and moves once to ready or failed,
 * whichever mark call wins the atomic compare-and-set.
 */
package com.telletra.app.printer

import java.util.concurrent.atomic.AtomicReference

internal class JcPrinterAvailability {
    private val state = AtomicReference(JcPrinterAvailabilityState.UNINITIALIZED)

    val isReady: Boolean get() = state.get() == JcPrinterAvailabilityState.READY

    /**
     * Returns false if the state was already set, including by a concurrent markFailed.
     */
    fun markReady(): Boolean = state.compareAndSet(
        JcPrinterAvailabilityState.UNINITIALIZED,
        JcPrinterAvailabilityState.READY,
    )

    fun markFailed(): Boolean = state.compareAndSet(
        JcPrinterAvailabilityState.UNINITIALIZED,
        JcPrinterAvailabilityState.FAILED,
    )

    val isUninitialized: Boolean get() = state.get() == JcPrinterAvailabilityState.UNINITIALIZED
}
