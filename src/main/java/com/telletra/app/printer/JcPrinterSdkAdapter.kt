/*
 * Declares the engine operations the bridge drives. Lifecycle calls are keyed by the listener that
 * owns the engine, and work calls are keyed by a scan token, a connection token or a job.
 */
package com.telletra.app.printer

import android.app.Application

/**
 * The printer engine as the bridge drives it; tokens name the scan, connection or job a call is
 * for.
 */
internal interface JcPrinterSdkAdapter {
    val isSupported: Boolean

    fun attach(listener: JcPrinterSdkListener)

    fun initialize(application: Application, listener: JcPrinterSdkListener)

    fun detach(listener: JcPrinterSdkListener)

    fun shutdown(listener: JcPrinterSdkListener)

    fun setForeground(listener: JcPrinterSdkListener, foreground: Boolean)

    /**
     * Scan and connection calls return a Boolean. Their outcomes come back later through the
     * listener callbacks, which carry the same token.
     */
    fun startScan(scanToken: String): Boolean

    fun stopScan(scanToken: String): Boolean

    fun connect(connectionToken: String, device: JcPrinterDevice): Boolean

    fun disconnect(connectionToken: String): Boolean

    /**
     * The admission returned here has the type the listener's preparing and started callbacks
     * receive.
     */
    fun print(job: JcNativePrintJob): JcPrintAdmission?

    fun cancel(jobId: String)

    fun cancelActive()

    fun resume(jobId: String)
}
