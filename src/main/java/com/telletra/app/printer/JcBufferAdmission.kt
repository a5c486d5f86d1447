package com.telletra.app.printer

/**
 * Outcome of admitting an SDK page into the print buffer.
 */
internal sealed interface JcBufferAdmission {
    /**
     * Only this outcome carries an artifactIndex; no other outcome names an artifact slot.
     */
    data class Reserve(
        val artifactIndex: Int,
        val sdkPageIndex: Int,
    ) : JcBufferAdmission

    data class Deferred(val sdkPageIndex: Int) : JcBufferAdmission
    data object Duplicate : JcBufferAdmission
    data object NoCapacity : JcBufferAdmission
    data object Complete : JcBufferAdmission
    data class Invalid(val reason: String) : JcBufferAdmission
}
