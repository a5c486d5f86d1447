/*
 * Wraps the adapter's cancelActiveOnRuntime call as a no-argument function object.
 */
package com.telletra.app.printer

internal class CancelActiveOnRuntime(
    private val receiver: NiimbotSdkAdapter
) : () -> Unit {
    override fun invoke() {
        receiver.cancelActiveOnRuntime()
    }
}
