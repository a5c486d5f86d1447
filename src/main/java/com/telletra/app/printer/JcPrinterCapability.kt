/*
 * Lists the supported printer models with their resolution and label size in pixels. A model can
 * be found either by the exact model string or by a device name.
 */
package com.telletra.app.printer

enum class JcPrinterCapability(
    val wireModel: String,
    val dpi: Int,
    val pixelWidth: Int,
    val pixelHeight: Int,
    val printMultiple: Float,
) {
    B1("B1", 200, 320, 240, 8.0f),
    B1_PRO("B1 Pro", 300, 472, 354, 11.81f),
    B21("B21", 200, 320, 240, 8.0f),
    ;

    companion object {
        private const val b21DeviceName = "B21"
        private val b1DeviceName = Regex("^B1(?:-[A-Za-z0-9]+)?$")
        private val b1ProDeviceName = Regex("^B1_Pro(?:-[A-Za-z0-9]+)?$")
        private val b1ProBroadcastName = Regex("^B1 Pro-I[0-9]{9}$")

        /**
         * Matching is exact and case-sensitive, so "b1" gives null.
         */
        fun fromWireModel(model: String): JcPrinterCapability? =
            entries.firstOrNull { it.wireModel == model }

        fun fromDeviceName(name: String): JcPrinterCapability? {
            // Example: "B1-ABC1" maps to B1, "B1_Pro-X2" maps to B1_PRO, and only the exact name
            // "B21" maps to B21. Any other name gives null.
            if (b1ProBroadcastName.matches(name)) return B1_PRO
            if (b1ProDeviceName.matches(name)) return B1_PRO
            if (b1DeviceName.matches(name)) return B1
            if (name == b21DeviceName) return B21
            return null
        }
    }
}
