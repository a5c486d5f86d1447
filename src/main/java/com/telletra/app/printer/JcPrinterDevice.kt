package com.telletra.app.printer

/**
 * A found printer with its name, address, resolved model capability and a bonded flag that
 * defaults to false.
 */
data class JcPrinterDevice(
    val name: String,
    val address: String,
    val capability: JcPrinterCapability,
    val bonded: Boolean = false,
)
