/*
 * Maps raw callback values to JcSdkPrintCallbackAction values without holding state, so each
 * result depends only on the arguments, and reason strings embed the error code.
 */
package com.telletra.app.printer

object JcSdkPrintCallbackPolicy {
    fun onError(errorCode: Int, printState: Int): JcSdkPrintCallbackAction =
        when (printState) {
            0 -> JcSdkPrintCallbackAction.Warning("printer_warning", errorCode)
            1 -> JcSdkPrintCallbackAction.Pause("printer_recoverable_$errorCode")
            else -> JcSdkPrintCallbackAction.ForcedReset(
                reason = "sdk_error_$errorCode",
                category = "print_failed",
                sdkCode = errorCode,
            )
        }

    fun onPause(success: Boolean): JcSdkPrintCallbackAction =
        if (success) {
            JcSdkPrintCallbackAction.Pause("sdk_paused")
        } else {
            JcSdkPrintCallbackAction.ForcedReset(
                reason = "pause_failed",
                category = "reset_required",
                sdkCode = null,
            )
        }

    fun onSingleError(errorCode: Int): JcSdkPrintCallbackAction.ForcedReset =
        JcSdkPrintCallbackAction.ForcedReset(
            reason = "sdk_error_$errorCode",
            category = "print_failed",
            sdkCode = errorCode,
        )
}
