/*
 * Checks that the network-state event stream first sends whether the active network has internet
 * capability and afterwards only changes, and that the status channel's current method answers the
 * same value. Capabilities are set on the shadow ConnectivityManager before each listen. Then the
 * single registered network callback is fired directly, and the main looper is drained before each
 * check so that the work those callbacks post has run.
 */
package com.telletra.app

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class NetworkStateChannelTest {
    /**
     * Only NET_CAPABILITY_INTERNET is varied, so it alone separates the online and offline states
     * in this test.
     */
    private fun capabilities(internet: Boolean) = ShadowNetworkCapabilities.newInstance().also {
        if (internet) shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    @Test
    fun streamSendsTheCurrentValueThenOnlyChanges() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = DartSide(activity)
        val manager = activity.getSystemService(ConnectivityManager::class.java)!!
        val network = manager.activeNetwork!!
        shadowOf(manager).setNetworkCapabilities(network, capabilities(internet = false))

        val offline = dart.listen("com.telletra.app/network_state")
        assertEquals(listOf(false), offline)
        assertEquals(false, dart.call("com.telletra.app/network_state_status", "current").value)
        // Listening again after the cancel must give the new value, true, so the opening value is
        // read afresh for each subscription.
        dart.cancel("com.telletra.app/network_state")

        shadowOf(manager).setNetworkCapabilities(network, capabilities(internet = true))
        val events = dart.listen("com.telletra.app/network_state")
        assertEquals(listOf(true), events)
        assertEquals(true, dart.call("com.telletra.app/network_state_status", "current").value)

        // single() fails the test if more than one callback is registered at this point.
        val callback = shadowOf(manager).networkCallbacks.single()
        // After the opening true, onAvailable and a repeated true add nothing, and the two false
        // reports give one false.
        callback.onAvailable(network)
        callback.onCapabilitiesChanged(network, capabilities(internet = true))
        callback.onCapabilitiesChanged(network, capabilities(internet = false))
        callback.onCapabilitiesChanged(network, capabilities(internet = false))
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(true, false), events)
        callback.onCapabilitiesChanged(network, capabilities(internet = true))
        // onLost reports false on its own, with no capability change before it.
        callback.onLost(network)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(true, false, true, false), events)
    }
}
