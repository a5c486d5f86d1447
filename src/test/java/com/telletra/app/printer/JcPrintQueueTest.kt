/*
 * Tests how JcPrintQueue turns the printer's buffer-free credits (SDK page, count) into
 * admissions. A credit either reserves the next page or is refused as a gap, a duplicate, no
 * capacity, deferred or complete. A reservation must be committed or rolled back before the next
 * credit is admitted. Confirmations from the SDK free the outstanding window, and they also decide
 * whether an abnormal end is a clean failure or uncertain.
 */
package com.telletra.app.printer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class JcPrintQueueTest {
    @Test
    fun creditsAreAdmittedOnlyInPageOrder() {
        val queue = JcPrintQueue(totalCount = 3)
        // Credits must start at page 1, so page 2 first is a gap, and a count of 0 gives no
        // capacity.
        assertEquals(JcBufferAdmission.Invalid("page_gap"), queue.onBufferFree(2, 1))
        assertEquals(JcBufferAdmission.NoCapacity, queue.onBufferFree(1, 0))
        val first = queue.onBufferFree(1, 1) as JcBufferAdmission.Reserve
        // Page 1 reserves as (0, 1) and page 2 as (1, 2): a zero-based index next to the one-based
        // SDK page.
        assertEquals(JcBufferAdmission.Reserve(0, 1), first)
        assertEquals(JcBufferAdmission.Duplicate, queue.onBufferFree(1, 1))
        // While page 1 is reserved but not yet committed, a credit for page 2 is refused rather
        // than queued.
        assertEquals(JcBufferAdmission.Invalid("reservation_in_progress"), queue.onBufferFree(2, 1))
        queue.commit(first)
        assertEquals(JcBufferAdmission.Duplicate, queue.onBufferFree(1, 1))
        val second = queue.onBufferFree(2, 1) as JcBufferAdmission.Reserve
        queue.rollback(second)
        // A rollback returns page 2 to the queue, so the same credit reserves it again.
        assertEquals(JcBufferAdmission.Reserve(1, 2), queue.onBufferFree(2, 1))
    }

    @Test
    fun aFullWindowDefersCreditsUntilPagesAreConfirmed() {
        val queue = JcPrintQueue(totalCount = 2, maxOutstanding = 1)
        queue.commit(queue.onBufferFree(1, 1) as JcBufferAdmission.Reserve)
        // With maxOutstanding 1 and page 1 committed but unconfirmed, the credit for page 2 is
        // held instead of reserved.
        assertEquals(JcBufferAdmission.Deferred(2), queue.onBufferFree(2, 1))
        // Every page is submitted or deferred, so a further credit asks for no page past the last.
        assertEquals(JcBufferAdmission.Complete, queue.onBufferFree(3, 1))
        // A held credit cannot be reserved until a confirmation frees the window.
        assertNull(queue.reserveDeferredCredit())
        queue.confirmThroughSdkPage(1)
        val deferred = queue.reserveDeferredCredit()!!
        assertEquals(JcBufferAdmission.Reserve(1, 2), deferred)
        queue.commit(deferred)
        assertEquals(JcBufferAdmission.Complete, queue.onBufferFree(3, 1))
    }

    @Test
    fun anAbnormalEndIsUncertainOnlyWhileSentPagesAreUnconfirmed() {
        val queue = JcPrintQueue(totalCount = 3)
        assertEquals(JcPrintTerminal.CleanFailure(0, 0, 3), queue.abnormalTerminal())
        queue.commit(queue.onBufferFree(1, 1) as JcBufferAdmission.Reserve)
        queue.onBufferFree(2, 1)
        // Poisoning page 2's reservation counts it as submitted, so the end becomes Uncertain(1,
        // 2, 3, 2, 2): 1 confirmed, 2 submitted of 3, with only page 2 in doubt.
        queue.poisonInFlightReservation()
        queue.confirmThroughSdkPage(1)
        assertEquals(JcPrintTerminal.Uncertain(1, 2, 3, 2, 2), queue.abnormalTerminal())
        queue.confirmThroughSdkPage(2)
        // A late confirmation of page 1 does not lower the confirmed count of 2.
        queue.confirmThroughSdkPage(1)
        assertEquals(JcPrintTerminal.CleanFailure(2, 2, 3), queue.abnormalTerminal())
    }
}
