package com.telletra.app.printer

/**
 * The deadline is computed under the gate's lock. An operation lapses once its deadline passes
 * before it has started; after it has started, the deadline no longer applies.
 */
internal data class JcTimedOperation(
    val sequence: Long,
    val deadlineNanos: Long,
)
