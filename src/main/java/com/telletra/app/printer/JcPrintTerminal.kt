/*
 * Two end results of an abnormal print as built by JcPrintQueue: CleanFailure when no submitted
 * page is unconfirmed, Uncertain when pages uncertainStart through uncertainEnd were sent but
 * unconfirmed.
 */
package com.telletra.app.printer

internal sealed interface JcPrintTerminal {
    data class CleanFailure(
        val confirmedCount: Int,
        val submittedCount: Int,
        val totalCount: Int,
    ) : JcPrintTerminal

    data class Uncertain(
        val confirmedCount: Int,
        val submittedCount: Int,
        val totalCount: Int,
        val uncertainStart: Int,
        val uncertainEnd: Int,
    ) : JcPrintTerminal
}
