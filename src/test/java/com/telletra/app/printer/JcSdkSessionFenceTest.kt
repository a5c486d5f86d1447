/*
 * Tests the fence that holds off new connections and print jobs while the printer SDK resets after
 * a job. Timers and side effects are captured in lists, so each test fires the quiet-period and
 * watchdog actions by hand. A reset closes the SDK and waits for the disconnect. It then needs a
 * quiet period with no callback from the resetting job before it settles, and if it never settles
 * the watchdog blocks the session.
 */
package com.telletra.app.printer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class JcSdkSessionFenceTest {
    private val quietTimers = mutableListOf<() -> Unit>()
    private val watchdogs = mutableListOf<() -> Unit>()
    private var closes = 0
    private val settled = mutableListOf<JcSdkPendingReset>()
    private val blocked = mutableListOf<JcSdkPendingReset>()
    private val fence = JcSdkSessionFence(
        scheduleQuiet = { _, action -> quietTimers += action },
        scheduleWatchdog = { _, action -> watchdogs += action },
        closeSdk = { closes += 1 },
        onSettled = { settled += it },
        onBlocked = { blocked += it },
    )
    private val job = JcPrintGeneration(1, "a")
    private val other = JcPrintGeneration(2, "b")

    @Test
    fun aResetSettlesOnlyAfterTheDisconnectAndAQuietPeriod() {
        // Beginning a reset closes the SDK once, and until it settles no connect, start or second
        // reset is allowed.
        assertTrue(fence.beginReset(job, JcSdkJobOutcome.Completed, connectionToken = "c1"))
        assertEquals(1, closes)
        assertFalse(fence.canConnectOrStart)
        assertFalse(fence.beginReset(other, JcSdkJobOutcome.Completed))

        val reset = fence.acknowledgeDisconnect()!!
        // The acknowledged disconnect hands back the pending reset together with its connection
        // token.
        assertEquals(JcSdkPendingReset(job, JcSdkJobOutcome.Completed, "c1"), reset)
        assertEquals(JcSdkSessionFenceState.QUIET, fence.state)
        // A late callback of the resetting job is dropped and restarts the quiet period.
        assertFalse(fence.acceptBusinessCallback(job))
        // The dropped callback restarted the quiet period, so the first timer settles nothing and
        // only the latest one does.
        quietTimers.first().invoke()
        assertTrue(settled.isEmpty())
        quietTimers.last().invoke()
        assertEquals(listOf(reset), settled)
        assertTrue(fence.canConnectOrStart)
        assertTrue(fence.acceptBusinessCallback(other))
        // A watchdog that fires after the reset has settled blocks nothing.
        watchdogs.single().invoke()
        assertTrue(blocked.isEmpty())
    }

    @Test
    fun aResetThatNeverSettlesBlocksTheSession() {
        fence.beginReset(job, JcSdkJobOutcome.Abnormal("cancelled", "cancelled"))
        watchdogs.single().invoke()
        assertEquals(JcSdkSessionFenceState.BLOCKED, fence.state)
        assertEquals(job, blocked.single().generation)
        // Once the session is blocked, a late disconnect is ignored and no further reset can
        // begin.
        assertNull(fence.acknowledgeDisconnect())
        assertFalse(fence.beginReset(other, JcSdkJobOutcome.Completed))
    }

    @Test
    fun anObservedDisconnectSkipsClosingTheSdk() {
        // With the disconnect already seen, the SDK is not closed and the quiet period starts at
        // once, with no acknowledgeDisconnect call.
        fence.beginReset(job, JcSdkJobOutcome.Completed, disconnectAlreadyObserved = true)
        assertEquals(0, closes)
        quietTimers.single().invoke()
        assertEquals(job, settled.single().generation)
    }
}
