/*
 * Identifies one print attempt by sequence number and job id, and is compared by value.
 */
package com.telletra.app.printer

internal data class JcPrintGeneration(val sequence: Long, val jobId: String)
