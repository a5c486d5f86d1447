/*
 * Reacts to SDK connection callbacks, and only the disconnect event does any work. That work is
 * posted onto runtime. It reads the companion's api, sessionFence, connectedSession and
 * activeGeneration. It then either resets the running print generation with a "disconnected"
 * abnormal outcome or closes the connected session. All other status callbacks are ignored.
 */
package com.telletra.app.printer

import com.gengcon.www.jcprintersdk.callback.Callback
import com.telletra.app.printer.NiimbotSdkAdapter.Companion.activeGeneration
import com.telletra.app.printer.NiimbotSdkAdapter.Companion.api
import com.telletra.app.printer.NiimbotSdkAdapter.Companion.connectedSession
import com.telletra.app.printer.NiimbotSdkAdapter.Companion.runtime
import com.telletra.app.printer.NiimbotSdkAdapter.Companion.sessionFence

internal class ConnectionCallback(
    private val adapter: NiimbotSdkAdapter
) : Callback {
    override fun onConnectSuccess(address: String, type: Int) {
    }

    override fun onDisConnect() {
        runtime.execute {
            // A disconnect is swallowed here when the api still reports a nonzero connection and
            // the fence returns a non-null acknowledgement.
            if (api.isConnection() != 0 &&
                sessionFence.acknowledgeDisconnect() != null
            ) {
                return@execute
            }
            // Together with the check above, the reset or close below runs only when
            // isConnection() is nonzero on both reads and the fence returned null.
            if (api.isConnection() == 0) {
                return@execute
            }
            val session = connectedSession ?: return@execute
            val generation = activeGeneration
            // An active generation takes priority over a plain session close, so a print in
            // progress ends through the reset path with an abnormal outcome.
            if (generation != null) {
                adapter.beginSessionReset(
                    generation,
                    JcSdkJobOutcome.Abnormal("disconnected", "disconnected"),
                    true
                )
            } else {
                adapter.beginConnectionClose(session, true)
            }
        }
    }

    override fun onRibbonRfidReadStatus(ribbonRfidReadStatus: Int) = Unit
    override fun onRibbonStatus(ribbonStatus: Int) = Unit
    override fun onPaperStatus(paperStatus: Int) = Unit
    override fun onCoverStatus(coverStatus: Int) = Unit
    override fun onFirmErrors() = Unit
    override fun onRfidReadStatus(rfidReadStatus: Int) = Unit
    override fun onElectricityChange(powerLevel: Int) = Unit
}
