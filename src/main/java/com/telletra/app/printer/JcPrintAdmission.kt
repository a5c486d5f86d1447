/*
 * Pairs a print job id with the id of one admission.
 */
package com.telletra.app.printer

internal data class JcPrintAdmission(
    val jobId: String,
    val admissionId: String,
)
