/*
 * Lets at most one connection attempt hold the active slot at a time. reserve claims the slot only
 * when it is empty, and accepts, abandon and resolve all compare against the exact lease object
 * that holds it.
 */
package com.telletra.app.printer

import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

internal class JcConnectionAttemptFence<T : Any> {
    private val sequence = AtomicLong()
    private val active = AtomicReference<JcConnectionAttemptLease<T>?>()

    fun reserve(connectionToken: String, owner: T): JcConnectionAttemptLease<T>? {
        val lease = JcConnectionAttemptLease(
            sequence = sequence.incrementAndGet(),
            connectionToken = connectionToken,
            owner = owner,
        )
        return if (active.compareAndSet(null, lease)) lease else null
    }

    fun accepts(lease: JcConnectionAttemptLease<T>): Boolean = active.get() === lease

    fun abandon(lease: JcConnectionAttemptLease<T>): Boolean {
        // abandon does not release a lease that is already marked as having entered vendor code;
        // only resolve frees such a lease.
        if (lease.hasVendorSideEffectRisk) {
            return false
        }
        return active.compareAndSet(lease, null)
    }

    fun resolve(lease: JcConnectionAttemptLease<T>): Boolean = active.compareAndSet(lease, null)
}
