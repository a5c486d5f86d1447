/*
 * Receives engine events for scans, connections and print jobs. Every callback carries the token
 * or job it belongs to, so a receiver can compare it against the current tokens, for example
 * through the session gate, and ignore events from sessions it has left.
 */
package com.telletra.app.printer

/**
 * What the printer engine reports to its owner.
 */
internal interface JcPrinterSdkListener {
    fun onScanDevice(scanToken: String, device: JcPrinterDevice)

    fun onScanFinished(scanToken: String)

    fun onConnected(connectionToken: String, device: JcPrinterDevice)

    fun onConnectFailed(connectionToken: String, category: String, sdkCode: Int?)

    fun onDisconnected(connectionToken: String)

    fun onPrintPreparing(job: JcNativePrintJob, admission: JcPrintAdmission)

    fun onPrintStarted(job: JcNativePrintJob, admission: JcPrintAdmission)

    fun onPrintProgress(job: JcNativePrintJob, queue: JcPrintQueue)

    /**
     * Unlike a connection failure or a terminal report, a warning always carries a non-null SDK
     * code.
     */
    fun onPrintWarning(job: JcNativePrintJob, queue: JcPrintQueue, category: String, sdkCode: Int)

    fun onPrintPaused(job: JcNativePrintJob, queue: JcPrintQueue, reason: String)

    fun onPrintResumed(job: JcNativePrintJob, queue: JcPrintQueue)

    fun onPrintCompleted(job: JcNativePrintJob)

    /**
     * The job's final report, with its terminal kind, a reason and a category. The SDK code is
     * nullable here.
     */
    fun onPrintTerminal(
        job: JcNativePrintJob,
        terminal: JcPrintTerminal,
        reason: String,
        category: String,
        sdkCode: Int?,
    )
}
