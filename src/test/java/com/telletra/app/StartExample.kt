/*
 * Starts MainActivity and prints each platform channel's answer or error, then runs one printer
 * scan and prints every printer event. The printer steps must come in order: isSupported has to
 * report support before startScan, and the event list is complete only once scanFinished has
 * arrived.
 */
package com.telletra.app

import com.gengcon.www.jcprintersdk.JCPrintApi
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The app's start: MainActivity under Robolectric, with the Dart side played through the Flutter
 * stand-in. Not a test; run it with the command in README.md.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        // The scan below reports exactly this one printer, because the map replaces whatever was
        // set before.
        JCPrintApi.setPrintersInRange(mapOf("AA:BB:CC:00:00:01" to "B1-A7"))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = DartSide(activity)
        // An error reply is printed as its code and message instead of a value, so a failing
        // channel does not stop the run.
        fun show(channel: String, method: String, arguments: Any? = null) {
            val reply = dart.call(channel, method, arguments)
            println("$channel $method -> ${reply.errorCode?.let { "error $it: ${reply.errorMessage}" } ?: reply.value}")
        }
        show("com.telletra.app/camera_permission", "checkCameraPermission")
        show("com.telletra.app/app_update", "getCapabilities")
        println("com.telletra.app/network_state -> ${dart.listen("com.telletra.app/network_state")}")
        show("com.telletra.app/network_state_status", "current")
        show("com.telletra.app/forum_image_picker", "pickImages", mapOf("limit" to 1, "ownerKey" to "thread:1"))

        val printerEvents = dart.listen("com.telletra.app/jc_printer_events")
        val printer = "com.telletra.app/jc_printer"
        // await repeats the whole call, with the same requestId, until the result is exactly
        // supported=true.
        await { (dart.call(printer, "isSupported", mapOf("protocolVersion" to 1, "requestId" to "1")).value as Map<*, *>)["result"] == mapOf("supported" to true) }
        show(printer, "startScan", mapOf("protocolVersion" to 1, "requestId" to "2", "scanId" to "scan-1"))
        await { printerEvents.any { (it as Map<*, *>)["event"] == "scanFinished" } }
        printerEvents.forEach { println("com.telletra.app/jc_printer_events -> $it") }
    }
}
