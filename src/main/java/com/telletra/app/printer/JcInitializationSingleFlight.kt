/*
 * Gives every caller a ticket that shares the one active completion future. The caller whose
 * compare-and-set installs a fresh future becomes the leader, and a caller that loses that race
 * retries the loop.
 */
package com.telletra.app.printer

import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicReference

internal class JcInitializationSingleFlight {
    private val active = AtomicReference<CompletableFuture<Boolean>?>()

    fun acquire(): JcInitializationTicket {
        while (true) {
            active.get()?.let { return JcInitializationTicket(it, isLeader = false) }
            val completion = CompletableFuture<Boolean>()
            if (active.compareAndSet(null, completion)) {
                return JcInitializationTicket(completion, isLeader = true)
            }
        }
    }
}
