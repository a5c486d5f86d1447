/*
 * Pairs the shared initialization future with whether this caller created it as leader.
 */
package com.telletra.app.printer

import java.util.concurrent.CompletableFuture

internal data class JcInitializationTicket(
    val completion: CompletableFuture<Boolean>,
    val isLeader: Boolean,
)
