/*
 * Either Completed, or Abnormal with a reason, a category and an optional SDK code. Because the
 * interface is sealed, a when over it needs no else branch.
 */
package com.telletra.app.printer

/**
 * How a job ended. sdkCode is null when the end did not come from an SDK error code.
 */
internal sealed interface JcSdkJobOutcome {
    data object Completed : JcSdkJobOutcome

    data class Abnormal(
        val reason: String,
        val category: String,
        val sdkCode: Int? = null,
    ) : JcSdkJobOutcome
}
