/*
 * Checks the printer rules that need no device. It covers which Bluetooth names map to which
 * model, how the permission state follows from platform facts, how SDK print errors become a
 * warning, a pause or a forced reset, and when a timed operation expires.
 */
package com.telletra.app.printer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class JcPrinterRulesTest {
    @Test
    fun deviceNamesMapToModelsOnlyInTheirExactForms() {
        assertEquals(JcPrinterCapability.B1, JcPrinterCapability.fromDeviceName("B1-A7"))
        assertEquals(JcPrinterCapability.B1_PRO, JcPrinterCapability.fromDeviceName("B1 Pro-I123456789"))
        assertEquals(JcPrinterCapability.B1_PRO, JcPrinterCapability.fromDeviceName("B1_Pro-X2"))
        assertEquals(JcPrinterCapability.B21, JcPrinterCapability.fromDeviceName("B21"))
        // B1 Pro-I takes nine digits but not eight; B21 takes no suffix, B1 needs a non-empty one,
        // and a lower-case b matches nothing.
        for (name in listOf("B1 Pro-I12345678", "B21-A7", "B1-", "b1-A7")) {
            assertNull(name, JcPrinterCapability.fromDeviceName(name))
        }
    }

    @Test
    fun permissionStateFollowsRequestsRationaleAndRadios() {
        // The defaults describe a permission that was requested but not granted, on SDK 35 with
        // both radios on; each check below changes one or two of them.
        fun state(
            sdkInt: Int = 35,
            supported: Boolean = true,
            requested: Boolean = true,
            granted: Boolean = false,
            rationale: Boolean = false,
            bluetooth: Boolean = true,
            location: Boolean = true,
        ) = JcPrintPermissionPolicy.resolveState(sdkInt, supported, requested, { granted }, { rationale }, { bluetooth }, { location })
        // On an unsupported device the state is notDetermined even when the permission is granted.
        assertEquals("notDetermined", state(supported = false, granted = true))
        assertEquals("notDetermined", state(requested = false))
        assertEquals("denied", state(rationale = true))
        // A refusal with no rationale to show, after a request, counts as permanentlyDenied, and
        // such a state is not requested again.
        assertEquals("permanentlyDenied", state())
        assertEquals("bluetoothOff", state(granted = true, bluetooth = false))
        assertEquals("granted", state(granted = true, location = false))
        // Location services matter on SDK 30, whose only required permission is
        // ACCESS_FINE_LOCATION, but not on SDK 35.
        assertEquals("locationServicesOff", state(sdkInt = 30, granted = true, location = false))
        assertEquals(listOf("android.permission.ACCESS_FINE_LOCATION"), JcPrintPermissionPolicy.requiredPermissions(30))
        assertFalse(JcPrintPermissionPolicy.shouldRequestPermission("permanentlyDenied"))
    }

    @Test
    fun printerErrorsWarnPauseOrReset() {
        // The second argument picks the action: 0 warns, 1 pauses and -1 forces a reset, and each
        // form carries code 7.
        assertEquals(JcSdkPrintCallbackAction.Warning("printer_warning", 7), JcSdkPrintCallbackPolicy.onError(7, 0))
        assertEquals(JcSdkPrintCallbackAction.Pause("printer_recoverable_7"), JcSdkPrintCallbackPolicy.onError(7, 1))
        assertEquals(JcSdkPrintCallbackAction.ForcedReset("sdk_error_7", "print_failed", 7), JcSdkPrintCallbackPolicy.onError(7, -1))
        // A pause that fails forces a reset with no SDK code.
        assertEquals(JcSdkPrintCallbackAction.ForcedReset("pause_failed", "reset_required", null), JcSdkPrintCallbackPolicy.onPause(false))
    }

    @Test
    fun aTimedOperationExpiresOnlyBeforeItStarts() {
        var now = 0L
        // The clock reads the local now, so the test moves time by plain assignment.
        val gate = JcTimedOperationGate { now }
        val late = gate.begin(timeoutMillis = 1)
        now = 1_000_000
        // now jumps far past the timeout before the start, so the operation is neither accepted
        // nor allowed to start.
        assertFalse(gate.accepts(late))
        assertFalse(gate.markStarted(late))

        val started = gate.begin(timeoutMillis = 1)
        assertTrue(gate.markStarted(started))
        now += 5_000_000
        // Once an operation has started, it stays accepted however much time passes.
        assertTrue(gate.accepts(started))
        gate.begin(timeoutMillis = 1)
        // Beginning another operation supersedes the started one.
        assertFalse(gate.accepts(started))
    }
}
