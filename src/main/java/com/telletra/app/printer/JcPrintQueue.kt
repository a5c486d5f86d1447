/*
 * Turns the SDK's buffer-free callbacks into page submissions. onBufferFree classifies each
 * callback, and an admitted page becomes a Reserve that the caller must commit after sending or
 * roll back, with only one reservation open at a time. Callbacks that arrive while the outstanding
 * window is full are deferred and released in order by reserveDeferredCredit.
 * confirmThroughSdkPage records confirmations, and abnormalTerminal summarizes which pages may
 * have printed.
 */
package com.telletra.app.printer

/**
 * Admits SDK buffer-free credits strictly in page order, keeping at most
 * [maxOutstanding] pages submitted but not yet confirmed.
 */
internal class JcPrintQueue(
    val totalCount: Int,
    private val maxOutstanding: Int = 3,
) {
    var submittedCount = 0
        private set
    var confirmedCount = 0
        private set
    // SDK page indices are 1-based, while the reserved artifact index is 0-based.
    private val deferredSdkPages = ArrayDeque<Int>()
    private var reservation: JcBufferAdmission.Reserve? = null

    init {
        require(totalCount in 1..50)
        require(maxOutstanding in 1..3)
    }

    fun onBufferFree(sdkPageIndex: Int, bufferSize: Int): JcBufferAdmission {
        if (bufferSize < 0) return JcBufferAdmission.Invalid("buffer_size")
        if (bufferSize == 0) return JcBufferAdmission.NoCapacity
        if (sdkPageIndex <= 0) return JcBufferAdmission.Invalid("page_reverse")
        if (sdkPageIndex <= submittedCount || sdkPageIndex in deferredSdkPages) {
            return JcBufferAdmission.Duplicate
        }
        reservation?.let { active ->
            return if (active.sdkPageIndex == sdkPageIndex) JcBufferAdmission.Duplicate
            else JcBufferAdmission.Invalid("reservation_in_progress")
        }
        // Deferred pages already hold the next indices, so with 2 submitted and 1 deferred the
        // only acceptable new page is 4.
        val nextSdkPage = submittedCount + 1 + deferredSdkPages.size
        if (sdkPageIndex > nextSdkPage) return JcBufferAdmission.Invalid("page_gap")
        if (sdkPageIndex < nextSdkPage) return JcBufferAdmission.Invalid("page_reverse")
        // Complete is reported only for an in-order page after every page is submitted or deferred.
        if (submittedCount + deferredSdkPages.size >= totalCount) return JcBufferAdmission.Complete
        // Once anything is deferred, later pages queue behind it so they are released strictly in
        // order.
        if (outstandingCount >= maxOutstanding ||
            deferredSdkPages.isNotEmpty()
        ) {
            deferredSdkPages.addLast(sdkPageIndex)
            return JcBufferAdmission.Deferred(sdkPageIndex)
        }
        // Here sdkPageIndex equals submittedCount + 1, so SDK page 3 reserves artifact 2.
        return JcBufferAdmission.Reserve(submittedCount, sdkPageIndex)
            .also { reservation = it }
    }

    fun reserveDeferredCredit(): JcBufferAdmission.Reserve? {
        // Returns null while a reservation is open, while the window is full, or when nothing is
        // deferred.
        if (reservation != null || outstandingCount >= maxOutstanding) return null
        val sdkPageIndex = deferredSdkPages.removeFirstOrNull() ?: return null
        // The head of the deferred queue must be the page right after the last submitted one.
        check(sdkPageIndex == submittedCount + 1)
        return JcBufferAdmission.Reserve(submittedCount, sdkPageIndex)
            .also { reservation = it }
    }

    fun commit(reserved: JcBufferAdmission.Reserve) {
        // Only the currently open reservation can be committed, so committing the same Reserve
        // twice fails.
        require(reservation == reserved)
        require(reserved.artifactIndex == submittedCount)
        submittedCount += 1
        reservation = null
    }

    fun rollback(reserved: JcBufferAdmission.Reserve) {
        // Counts are unchanged, and a stale Reserve is ignored.
        if (reservation == reserved) reservation = null
    }

    /**
     * Counts the in-flight reservation, if any, as submitted and clears it.
     */
    fun poisonInFlightReservation() {
        // Because the page now counts as submitted, abnormalTerminal reports it as uncertain
        // rather than unsent.
        val active = reservation ?: return
        require(active.artifactIndex == submittedCount)
        submittedCount += 1
        reservation = null
    }

    fun confirmThroughSdkPage(sdkPageIndex: Int) {
        require(sdkPageIndex in 1..submittedCount)
        // Confirmations never move backwards: a lower page than the one already confirmed leaves
        // the count as it is.
        confirmedCount = maxOf(confirmedCount, sdkPageIndex)
    }

    fun abnormalTerminal(): JcPrintTerminal =
        if (submittedCount > confirmedCount) {
            JcPrintTerminal.Uncertain(
                confirmedCount = confirmedCount,
                submittedCount = submittedCount,
                totalCount = totalCount,
                uncertainStart = confirmedCount + 1,
                uncertainEnd = submittedCount,
            )
        } else {
            JcPrintTerminal.CleanFailure(
                confirmedCount = confirmedCount,
                submittedCount = submittedCount,
                totalCount = totalCount,
            )
        }

    val outstandingCount: Int
        get() = submittedCount - confirmedCount

    val deferredCreditCount: Int
        get() = deferredSdkPages.size
}
