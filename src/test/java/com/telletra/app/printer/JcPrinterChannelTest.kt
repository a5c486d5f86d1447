package com.telletra.app.printer

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import android.provider.Settings
import com.gengcon.www.jcprintersdk.JCPrintApi
import com.telletra.app.DartSide
import com.telletra.app.MainActivity
import com.telletra.app.answerPermissionRequest
import com.telletra.app.await
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class JcPrinterChannelTest {
    private val channel = "com.telletra.app/jc_printer"
    private val b1 = "AA:BB:CC:00:00:01"
    private lateinit var activity: MainActivity
    private lateinit var dart: DartSide
    private lateinit var events: MutableList<Any?>
    private var requests = 0

    @Before
    fun start() {
        JCPrintApi.setPrintersInRange(mapOf(b1 to "B1-A7", "AA:BB:CC:00:00:02" to "B21", "AA:BB:CC:00:00:03" to "Foo"))
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        dart = DartSide(activity)
        events = dart.listen("com.telletra.app/jc_printer_events")
        await { result(call("isSupported"))["supported"] == true }
    }

    @After
    fun stop() {
        JCPrintApi.setPageMillis(0)
    }

    private fun send(method: String, arguments: Map<String, Any?> = emptyMap()): DartSide.Reply =
        dart.send(channel, method, mapOf("protocolVersion" to 1, "requestId" to "r${++requests}") + arguments)

    private fun call(method: String, arguments: Map<String, Any?> = emptyMap()): DartSide.Reply =
        send(method, arguments).also { reply -> await { reply.answered } }

    private fun result(reply: DartSide.Reply): Map<*, *> {
        val answer = reply.value as Map<*, *>
        assertEquals(true, answer["ok"])
        return answer["result"] as Map<*, *>
    }

    private fun named(event: String): List<Map<*, *>> =
        events.map { it as Map<*, *> }.filter { it["event"] == event }

    private fun awaitEvent(event: String, count: Int = 1) = await { named(event).size >= count }

    private fun connectB1(connectionId: String = "c1") {
        assertEquals(true, result(call("connect", mapOf("connectionId" to connectionId, "name" to "B1-A7", "address" to b1)))["accepted"])
        awaitEvent("connected")
    }

    private fun disconnect(connectionId: String = "c1") {
        val before = named("disconnected").size
        assertEquals(true, result(call("disconnect", mapOf("connectionId" to connectionId)))["accepted"])
        awaitEvent("disconnected", before + 1)
    }

    private fun pages(folder: String, vararg sizes: Pair<Int, Int>): List<Map<String, Any>> {
        val dir = File(activity.cacheDir, "jc_print_jobs/$folder").apply { mkdirs() }
        return sizes.mapIndexed { index, (width, height) ->
            val png = File(dir, "p$index.png")
            ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png)
            mapOf("order" to index, "pngPath" to png.path, "pixelWidth" to 320, "pixelHeight" to 240)
        }
    }

    private fun printBatch(jobId: String, pages: List<Map<String, Any>>): DartSide.Reply = call(
        "printBatch",
        mapOf(
            "jobId" to jobId,
            "expectedModel" to "B1",
            "expectedDpi" to 200,
            "expectedPixelWidth" to 320,
            "expectedPixelHeight" to 240,
            "expectedDeviceAddress" to b1,
            "pages" to pages,
        ),
    )

    @Test
    fun stateCallsAnswerThroughTheProtocol() {
        val malformed = dart.call(channel, "isSupported", mapOf("requestId" to "x"))
        assertEquals("invalid_protocol", malformed.errorCode)
        assertEquals("notDetermined", result(call("getPermissionState"))["state"])

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        val asked = send("requestPermission")
        assertEquals(false, asked.answered)
        val requested = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        assertEquals(listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT), requested)
        shadowOf(activity.application).grantPermissions(*requested.toTypedArray())
        answerPermissionRequest(activity, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED)
        assertEquals("bluetoothOff", result(asked)["state"])
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        assertEquals("granted", result(call("getPermissionState"))["state"])

        assertEquals(true, result(call("openAppSettings"))["accepted"])
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        assertEquals(true, result(call("openLocationSettings"))["accepted"])
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        assertEquals(mapOf("device" to null), result(call("getRememberedDevice")))
    }
}
