/*
 * One page image, given by PNG file path, pixel size and order position.
 */
package com.telletra.app.printer

internal data class JcNativePrintPage(
    val order: Int,
    val pngPath: String,
    val pixelWidth: Int,
    val pixelHeight: Int,
)
