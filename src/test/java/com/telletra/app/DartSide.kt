/*
 * Acts as the Dart caller of platform channels in tests. It sends method calls through the
 * activity engine's binary messenger, stores each answer in a Reply and gathers event channel
 * events in a list. send returns at once, so a test can act before the answer arrives. call waits
 * for the answer by idling the main looper.
 */
package com.telletra.app

import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf

/** Plays the Dart side through the Flutter stand-in's messenger. */
internal class DartSide(private val messenger: BinaryMessenger) {
    /**
     * Uses the activity's engine messenger, so calls reach the channels that this activity
     * registered.
     */
    constructor(activity: MainActivity) : this(activity.flutterEngine.dartExecutor.binaryMessenger)

    /**
     * Holds the single answer to one call. A second answer of any kind fails the test through
     * check.
     */
    class Reply : MethodChannel.Result {
        // Set by both success and error, so await can wait on it whatever the outcome.
        var answered = false
        var value: Any? = null
        var errorCode: String? = null
        var errorMessage: String? = null
        var errorDetails: Any? = null

        override fun success(result: Any?) {
            check(!answered) { "answered twice" }
            answered = true
            value = result
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            check(!answered) { "answered twice" }
            answered = true
            this.errorCode = errorCode
            this.errorMessage = errorMessage
            this.errorDetails = errorDetails
        }

        // A call nobody handles is stored as an error with code notImplemented, so tests read it
        // through errorCode.
        override fun notImplemented() = error("notImplemented", null, null)
    }

    /**
     * Returns the Reply straight after sending. An answer that is posted to the main looper shows
     * up only once the looper is idled, as await does.
     */
    fun send(channel: String, method: String, arguments: Any? = null): Reply =
        Reply().also { messenger.invokeMethod(channel, method, arguments, it) }

    fun call(channel: String, method: String, arguments: Any? = null): Reply =
        send(channel, method, arguments).also { reply -> await { reply.answered } }

    /** Events as they arrive; an error event is kept as "error:<code>". */
    fun listen(channel: String): MutableList<Any?> {
        // The returned list is live: events that arrive later are appended to it.
        val events = mutableListOf<Any?>()
        // Fails the test when listen reports that nothing handles the channel.
        check(
            messenger.listen(channel, null, object : EventChannel.EventSink {
                override fun success(event: Any?) {
                    events += event
                }

                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    events += "error:$errorCode"
                }
            }),
        ) { "nothing listens on $channel" }
        return events
    }

    fun cancel(channel: String) = messenger.cancel(channel, null)
}

/** Runs the main looper until [condition] holds. */
internal fun await(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (true) {
        // Each round idles the main looper first, so work posted there runs before the condition
        // is checked. The 5 ms sleep lets other threads make progress.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        // The deadline is checked after the condition, so a condition that becomes true on the
        // last round still passes.
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(5)
    }
}

/** Answers the activity's pending permission request the way Android's permission screen does. */
internal fun answerPermissionRequest(activity: android.app.Activity, vararg results: Int) {
    // Takes the permission request the activity started and hands it back as a result. The result
    // carries the same permission names plus the given results in the same order.
    val request = shadowOf(activity).nextStartedActivityForResult.intent
    shadowOf(activity).receiveResult(
        request,
        android.app.Activity.RESULT_OK,
        android.content.Intent()
            .putExtra(
                "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
                request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"),
            )
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results),
    )
}
