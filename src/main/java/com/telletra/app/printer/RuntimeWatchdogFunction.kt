/*
 * Adapts JcPrinterRuntime.scheduleWatchdog to a (delay, action) function type, forwarding both
 * arguments as given.
 */
package com.telletra.app.printer

internal class RuntimeWatchdogFunction(
    private val receiver: JcPrinterRuntime
) : (Long, () -> Unit) -> Unit {
    override fun invoke(
        delayMillis: Long,
        action: () -> Unit
    ) {
        receiver.scheduleWatchdog(delayMillis, action)
    }
}
