/*
 * Adapts JcPrinterRuntime.schedule to a (delay, action) function type, passing both arguments
 * through unchanged.
 */
package com.telletra.app.printer

internal class RuntimeScheduleFunction(
    private val receiver: JcPrinterRuntime
) : (Long, () -> Unit) -> Unit {
    override fun invoke(
        delayMillis: Long,
        action: () -> Unit
    ) {
        receiver.schedule(delayMillis, action)
    }
}
