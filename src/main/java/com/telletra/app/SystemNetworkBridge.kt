/*
 * Reports to Dart whether the system default network has the internet capability, both as a change
 * stream and as a one-shot "current" query. While a stream listener exists, a default-network
 * callback is registered, and every callback action is posted to the main thread. Each action is
 * checked against a generation counter, so actions from a callback that has since been
 * unregistered are dropped. stopWatching bumps the generation and unregisters; startWatching
 * captures it in the new callback. emit suppresses repeated values, and dispose detaches both
 * channels.
 */
package com.telletra.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

/** Bridges whether the platform default network has the internet capability. */
class SystemNetworkBridge(
    context: Context,
    messenger: BinaryMessenger,
) : EventChannel.StreamHandler {
    private val manager =
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as
            ConnectivityManager
    private val main = Handler(Looper.getMainLooper())
    private val events = EventChannel(messenger, "com.telletra.app/network_state")
    private val status = MethodChannel(
        messenger,
        "com.telletra.app/network_state_status",
    )

    private var sink: EventChannel.EventSink? = null
    private var callback: ConnectivityManager.NetworkCallback? = null
    private var defaultNetwork: Network? = null
    /**
     * Incremented by each stopWatching; enqueue runs an action only if its captured token still
     * equals this value.
     */
    private var generation = 0L
    /**
     * Null forces the next emit to send, whatever the value is.
     */
    private var lastValue: Boolean? = null
    private var disposed = false

    init {
        events.setStreamHandler(this)
        status.setMethodCallHandler { call, result ->
            if (call.method == "current" && !disposed) {
                try {
                    result.success(snapshot().second)
                } catch (_: RuntimeException) {
                    result.error(
                        "network_state_unavailable",
                        "System network state is unavailable",
                        null,
                    )
                }
            } else {
                result.notImplemented()
            }
        }
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        // Stopping first makes a repeated onListen replace the callback instead of registering a
        // second one.
        stopWatching()
        if (disposed) return
        sink = events
        // Reset so the new listener receives an initial value even if it matches what the previous
        // listener saw.
        lastValue = null
        startWatching()
    }

    override fun onCancel(arguments: Any?) {
        stopWatching()
        sink = null
        lastValue = null
    }

    fun refresh() {
        if (disposed || sink == null) return
        stopWatching()
        startWatching()
    }

    fun dispose() {
        if (disposed) return
        disposed = true
        // Unregisters the callback and drops the sink before the channel handlers are cleared.
        onCancel(null)
        events.setStreamHandler(null)
        status.setMethodCallHandler(null)
    }

    private fun startWatching() {
        val token = generation
        val newCallback = object : ConnectivityManager.NetworkCallback() {
            // Only records the network; a value is emitted once capabilities arrive.
            override fun onAvailable(network: Network) =
                enqueue(token) { defaultNetwork = network }

            override fun onCapabilitiesChanged(
                network: Network,
                capabilities: NetworkCapabilities,
            ) {
                val hasInternet = capabilities.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_INTERNET,
                )
                enqueue(token) {
                    // Capability changes for any network other than the tracked default are
                    // ignored.
                    if (network == defaultNetwork) emit(hasInternet)
                }
            }

            override fun onLost(network: Network) = enqueue(token) {
                if (network == defaultNetwork) {
                    defaultNetwork = null
                    emit(false)
                }
            }
        }
        callback = newCallback

        try {
            manager.registerDefaultNetworkCallback(newCallback)
            // The snapshot seeds the first value. Example: snapshot true emits true, then a later
            // capability update with true is deduplicated by emit.
            val (network, hasInternet) = snapshot()
            defaultNetwork = network
            emit(hasInternet)
        } catch (_: RuntimeException) {
            // On failure the half-made registration is undone and the error goes to the stream
            // instead of a value.
            stopWatching()
            sink?.error(
                "network_state_unavailable",
                "System network state is unavailable",
                null,
            )
        }
    }

    private fun snapshot(): Pair<Network?, Boolean> {
        val network = manager.activeNetwork
        // No active network gives false, and so does a network whose capabilities are null.
        val hasInternet = network?.let {
            manager.getNetworkCapabilities(it)?.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_INTERNET,
            ) == true
        } == true
        return network to hasInternet
    }

    private fun enqueue(token: Long, action: () -> Unit) {
        // Callbacks may arrive off the main thread; posting keeps all state changes on the main
        // thread.
        main.post {
            if (!disposed && token == generation && sink != null) action()
        }
    }

    private fun emit(internet: Boolean) {
        // Repeated values are dropped, so Dart sees only transitions.
        if (lastValue == internet) return
        lastValue = internet
        sink?.success(internet)
    }

    private fun stopWatching() {
        generation += 1
        val oldCallback = callback
        callback = null
        defaultNetwork = null
        oldCallback?.let {
            // Errors from unregistering are swallowed so that teardown always completes.
            try {
                manager.unregisterNetworkCallback(it)
            } catch (_: IllegalArgumentException) {
            } catch (_: SecurityException) {
            }
        }
    }
}
