/*
 * Relays scan results for one scan token to the lease's owner and runs each callback on runtime.
 * Both callbacks first require three things: the lease is still active, scanOperationGate accepts
 * the operation, and sessionGate accepts the token. Otherwise the event is dropped. Found devices
 * are dropped unless they carry a name, an address and a capability derived from the name.
 * Finishing closes the operation and clears activeScanOwner when it is this lease, then tells the
 * owner.
 */
package com.telletra.app.printer

import com.gengcon.www.jcprintersdk.bean.PrinterDevice
import com.gengcon.www.jcprintersdk.callback.ScanCallback
import com.telletra.app.printer.NiimbotSdkAdapter.Companion.activeScanOwner
import com.telletra.app.printer.NiimbotSdkAdapter.Companion.runtime
import com.telletra.app.printer.NiimbotSdkAdapter.Companion.scanOperationGate
import com.telletra.app.printer.NiimbotSdkAdapter.Companion.sessionGate

internal class ScanCallbackForToken(
    private val adapter: NiimbotSdkAdapter,
    private val lease: JcPrinterEngineLease<JcPrinterSdkListener>,
    private val operation: JcTimedOperation,
    private val scanToken: String
) : ScanCallback {
    override fun onScan(device: PrinterDevice) {
        runtime.execute {
            if (!adapter.isOwnerActive(lease) ||
                !scanOperationGate.accepts(operation) ||
                !sessionGate.acceptScan(scanToken)
            ) {
                return@execute
            }
            val name = device.deviceName ?: return@execute
            val address = device.deviceAddress ?: return@execute
            // Devices whose name yields no JcPrinterCapability are never reported to the owner.
            val capability = JcPrinterCapability.fromDeviceName(name) ?: return@execute
            lease.ownerOrNull()?.onScanDevice(
                scanToken,
                JcPrinterDevice(name, address, capability)
            )
        }
    }

    override fun onFinish() {
        runtime.execute {
            if (!adapter.isOwnerActive(lease) ||
                !scanOperationGate.accepts(operation) ||
                !sessionGate.endScan(scanToken)
            ) {
                return@execute
            }
            scanOperationGate.invalidate(operation)
            // The identity check clears activeScanOwner only when it is this exact lease object; a
            // different lease stays in place.
            if (activeScanOwner === lease) {
                activeScanOwner = null
            }
            lease.ownerOrNull()?.onScanFinished(scanToken)
        }
    }
}
