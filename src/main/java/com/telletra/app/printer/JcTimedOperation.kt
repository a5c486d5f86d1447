package com.telletra.app.printer

/**
 * deadline 在门控的锁内计算。
 * 开始回调前超过 deadline 即失效；开始后不再受 deadline 限制。
 */
internal data class JcTimedOperation(
    val sequence: Long,
    internal val deadlineNanos: Long,
)
