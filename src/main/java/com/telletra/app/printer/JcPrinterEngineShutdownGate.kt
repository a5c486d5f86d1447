/*
 * Lets shutdown go ahead once for each lease it is given.
 */
package com.telletra.app.printer

import java.util.concurrent.atomic.AtomicReference

/**
 * claim gives a lease back the first time it is asked for, then null.
 */
internal class JcPrinterEngineShutdownGate {
    private val claimed = AtomicReference<JcPrinterEngineLease<*>?>()

    /**
     * Only the last lease claimed is remembered: claim(A) returns A, claim(A) returns null,
     * claim(B) returns B, and claim(A) returns A again.
     */
    fun <T : Any> claim(lease: JcPrinterEngineLease<T>): JcPrinterEngineLease<T>? =
        lease.takeIf { claimed.getAndSet(lease) !== lease }
}
