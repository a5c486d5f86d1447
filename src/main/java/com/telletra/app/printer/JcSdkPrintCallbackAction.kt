/*
 * Models the three outcomes a print callback can produce: a warning, a pause with a reason, or a
 * forced reset.
 */
package com.telletra.app.printer

sealed interface JcSdkPrintCallbackAction {
    data class Warning(
        val category: String,
        val sdkCode: Int,
    ) : JcSdkPrintCallbackAction
    data class Pause(val reason: String) : JcSdkPrintCallbackAction
    data class ForcedReset(
        val reason: String,
        val category: String,
        val sdkCode: Int?,
    ) : JcSdkPrintCallbackAction
}
