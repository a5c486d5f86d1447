/*
 * Hands out leases and remembers which one is current. Attaching a new owner replaces the current
 * lease without closing the old one, so the old lease stays open but is no longer accepted.
 */
package com.telletra.app.printer

/**
 * The engine has one owner at a time: the latest attached lease.
 */
internal class JcPrinterEngineRegistry<T : Any> {
    private var current: JcPrinterEngineLease<T>? = null

    @Synchronized
    fun attach(owner: T): JcPrinterEngineLease<T> =
        JcPrinterEngineLease(owner).also { current = it }

    @Synchronized
    fun close(lease: JcPrinterEngineLease<T>) {
        lease.close()
        // The identity check stops the closing of a lease that was already replaced from clearing
        // the newer current one.
        if (current === lease) current = null
    }

    /**
     * An owner is active only while its lease is current, open and in the foreground.
     */
    @Synchronized
    fun accepts(lease: JcPrinterEngineLease<T>): Boolean =
        current === lease && !lease.isClosed && lease.isForeground
}
