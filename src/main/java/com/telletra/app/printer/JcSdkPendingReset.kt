package com.telletra.app.printer

/**
 * A session reset under way: the generation it ends, the outcome to report once it settles and the
 * connection it closes, if any.
 */
internal data class JcSdkPendingReset(
    val generation: JcPrintGeneration,
    val outcome: JcSdkJobOutcome,
    val connectionToken: String?,
)
