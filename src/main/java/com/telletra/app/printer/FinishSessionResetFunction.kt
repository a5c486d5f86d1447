/*
 * Wraps the adapter's finishSessionReset as a function taking a JcSdkPendingReset.
 */
package com.telletra.app.printer

internal class FinishSessionResetFunction(
    private val receiver: NiimbotSdkAdapter
) : (JcSdkPendingReset) -> Unit {
    override fun invoke(pending: JcSdkPendingReset) {
        receiver.finishSessionReset(pending)
    }
}
