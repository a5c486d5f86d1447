/*
 * Carries one connection attempt's sequence, token and owner, plus a one-way flag that is set once
 * vendor code has been entered.
 */
package com.telletra.app.printer

import java.util.concurrent.atomic.AtomicBoolean

internal class JcConnectionAttemptLease<T : Any>(
    val sequence: Long,
    val connectionToken: String,
    val owner: T,
) {
    private val vendorEntered = AtomicBoolean(false)

    fun markVendorEntered() {
        vendorEntered.set(true)
    }

    val hasVendorSideEffectRisk: Boolean get() = vendorEntered.get()
}
