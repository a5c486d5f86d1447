/*
 * Describes a print job by its target device address, printer capability and page images.
 */
package com.telletra.app.printer

internal data class JcNativePrintJob(
    val id: String,
    val expectedDeviceAddress: String,
    val capability: JcPrinterCapability,
    val pages: List<JcNativePrintPage>,
)
