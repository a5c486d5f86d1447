/*
 * Drives the label-printer method channel and its event channel end to end through MainActivity,
 * with the simulated printer SDK reporting three printers in range, one of them of an unknown
 * model. Every call carries protocolVersion 1 and a fresh requestId. Replies can come later, so
 * the helpers wait for an answer before reading the result map, whose ok flag must be true. Events
 * keep arriving in the list that DartSide fills, and each test waits for a named event before it
 * checks that event's fields.
 */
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
    /**
     * Filled by DartSide as events arrive; the tests only read it, through named and awaitEvent.
     */
    private lateinit var events: MutableList<Any?>
    /**
     * Gives each request a distinct requestId: r1, r2 and so on.
     */
    private var requests = 0

    @Before
    fun start() {
        // B1-A7 and B21 are known models and Foo is not; an address missing from this map fails to
        // connect.
        JCPrintApi.setPrintersInRange(mapOf(b1 to "B1-A7", "AA:BB:CC:00:00:02" to "B21", "AA:BB:CC:00:00:03" to "Foo"))
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        dart = DartSide(activity)
        events = dart.listen("com.telletra.app/jc_printer_events")
        // Each test starts only after the channel reports support, so the printer side is ready.
        await { result(call("isSupported"))["supported"] == true }
    }

    @After
    fun stop() {
        // pageMillis is static in the SDK and would outlast this test, so it goes back to 0 for
        // the next one.
        JCPrintApi.setPageMillis(0)
    }

    /**
     * send does not wait, and its reply may still be unanswered, which requestPermission relies
     * on.
     */
    private fun send(method: String, arguments: Map<String, Any?> = emptyMap()): DartSide.Reply =
        dart.send(channel, method, mapOf("protocolVersion" to 1, "requestId" to "r${++requests}") + arguments)

    private fun call(method: String, arguments: Map<String, Any?> = emptyMap()): DartSide.Reply =
        send(method, arguments).also { reply -> await { reply.answered } }

    /**
     * A reply whose ok flag is not true fails the test here, before any field is read.
     */
    private fun result(reply: DartSide.Reply): Map<*, *> {
        val answer = reply.value as Map<*, *>
        assertEquals(true, answer["ok"])
        return answer["result"] as Map<*, *>
    }

    private fun named(event: String): List<Map<*, *>> =
        events.map { it as Map<*, *> }.filter { it["event"] == event }

    /**
     * count lets a test wait for a later event of the same name, such as a second disconnect.
     */
    private fun awaitEvent(event: String, count: Int = 1) = await { named(event).size >= count }

    private fun connectB1(connectionId: String = "c1") {
        assertEquals(true, result(call("connect", mapOf("connectionId" to connectionId, "name" to "B1-A7", "address" to b1)))["accepted"])
        awaitEvent("connected")
    }

    private fun disconnect(connectionId: String = "c1") {
        // The count taken before the call makes the wait below need a new disconnected event, not
        // an old one.
        val before = named("disconnected").size
        assertEquals(true, result(call("disconnect", mapOf("connectionId" to connectionId)))["accepted"])
        awaitEvent("disconnected", before + 1)
    }

    /**
     * Each PNG is written at its real size, but every page declares 320 by 240, so a page of
     * another size can only be caught once its pixels are read. The folder under jc_print_jobs is
     * what the owner checks compare.
     */
    private fun pages(folder: String, vararg sizes: Pair<Int, Int>): List<Map<String, Any>> {
        val dir = File(activity.cacheDir, "jc_print_jobs/$folder").apply { mkdirs() }
        return sizes.mapIndexed { index, (width, height) ->
            val png = File(dir, "p$index.png")
            ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png)
            mapOf("order" to index, "pngPath" to png.path, "pixelWidth" to 320, "pixelHeight" to 240)
        }
    }

    /**
     * These are the same B1 values that a scan reports for B1-A7: model B1, 200 dpi, 320 by 240
     * pixels, and its address.
     */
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
        // Without protocolVersion the call ends in an error reply with invalid_protocol, not in an
        // answer with ok set.
        val malformed = dart.call(channel, "isSupported", mapOf("requestId" to "x"))
        assertEquals("invalid_protocol", malformed.errorCode)
        assertEquals("notDetermined", result(call("getPermissionState"))["state"])

        // Bluetooth is off when the grant arrives, so the request answers bluetoothOff rather than
        // granted.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        val asked = send("requestPermission")
        // requestPermission stays unanswered until the permission result comes back.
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
        // Nothing has been connected in this test, so no device is remembered.
        assertEquals(mapOf("device" to null), result(call("getRememberedDevice")))
    }

    @Test
    fun scanReportsOnlyPrintersOfAKnownModelThenFinishes() {
        assertEquals(true, result(call("startScan", mapOf("scanId" to "s1")))["accepted"])
        awaitEvent("scanFinished")
        val found = named("scanDevice")
        // Foo has no known model and is left out, and both reported devices carry the scanId they
        // were started with.
        assertEquals(listOf("B1-A7", "B21"), found.map { it["name"] })
        assertEquals(listOf("B1", 200, 320, 240), found[0].let { listOf(it["model"], it["dpi"], it["pixelWidth"], it["pixelHeight"]) })
        assertEquals(listOf("s1", "s1"), found.map { it["scanId"] })
        assertEquals(true, result(call("stopScan", mapOf("scanId" to "s1")))["accepted"])
    }

    @Test
    fun connectRemembersThePrinterAndDisconnectReportsIt() {
        connectB1()
        // subscriptionReady events are left out, so only the connection events are compared.
        assertEquals(listOf("connecting", "connected"), events.map { (it as Map<*, *>)["event"] }.filter { it != "subscriptionReady" })
        assertEquals("B1-A7", (result(call("getRememberedDevice"))["device"] as Map<*, *>)["name"])
        disconnect()
        assertEquals("c1", named("disconnected").single()["connectionId"])

        // Foo is in range, but its name maps to no model, so connect is refused at once with the
        // category in errorDetails.
        val unknownModel = call("connect", mapOf("connectionId" to "c2", "name" to "Foo", "address" to "AA:BB:CC:00:00:03"))
        assertEquals("unsupported_model", (unknownModel.errorDetails as Map<*, *>)["category"])
        // B21's name is known but this address is not in range, so connect is accepted and then
        // fails later with the SDK's code -1.
        assertEquals(true, result(call("connect", mapOf("connectionId" to "c3", "name" to "B21", "address" to "AA:BB:CC:00:00:09")))["accepted"])
        awaitEvent("connectFailed")
        assertEquals(listOf("c3", "connect_failed", -1), named("connectFailed").single().let { listOf(it["connectionId"], it["category"], it["sdkCode"]) })
    }

    @Test
    fun batchPrintsEveryPageThenCompletes() {
        connectB1()
        val admission = result(printBatch("1", pages("label_print_1_a", 320 to 240, 320 to 240, 320 to 240)))
        assertEquals("1", admission["jobId"])
        awaitEvent("printCompleted")
        // printPreparing carries the admissionId from the reply, which ties the event to this
        // batch.
        assertEquals(admission["admissionId"], named("printPreparing").single()["admissionId"])
        assertEquals(1, named("printStarted").size)
        // Progress can repeat a confirmed count and can report 0, so the check keeps the distinct
        // nonzero values in order: 1, 2, 3.
        assertEquals(listOf(1, 2, 3), named("printProgress").map { it["confirmedCount"] }.distinct().filter { it != 0 })
        assertEquals(3, named("printCompleted").single()["totalCount"])
        // After completion a disconnected event arrives without any disconnect call.
        awaitEvent("disconnected")
    }

    @Test
    fun batchesWithBadPagesAreRefusedOrFail() {
        connectB1()
        // A declared width of 472 against the expected 320 gets the batch refused with
        // printer_request_failed.
        val wrongDeclared = pages("label_print_2_a", 320 to 240).map { it + ("pixelWidth" to 472) }
        assertEquals("printer_request_failed", printBatch("2", wrongDeclared).errorCode)
        // This file lies outside jc_print_jobs, so the batch is refused as invalid_job_owner.
        val outside = File(activity.cacheDir, "elsewhere.png").apply { ImageIO.write(BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "png", this) }
        val outsidePage = mapOf("order" to 0, "pngPath" to outside.path, "pixelWidth" to 320, "pixelHeight" to 240)
        assertEquals("invalid_job_owner", (printBatch("3", listOf(outsidePage)).errorDetails as Map<*, *>)["category"])
        // drop(1) keeps only the second page of 4_b, so the batch mixes pages from two folders.
        val mixed = pages("label_print_4_a", 320 to 240) + pages("label_print_4_b", 320 to 240, 320 to 240).drop(1)
        assertEquals("mixed_job_owners", (printBatch("4", mixed).errorDetails as Map<*, *>)["category"])

        // Page 2 is really 300 pixels wide but declares 320, so the batch is admitted and then
        // fails at print start with nothing confirmed.
        result(printBatch("5", pages("label_print_5_a", 320 to 240, 300 to 240)))
        awaitEvent("printFailed")
        assertEquals(listOf("5", "print_start_failed", 0), named("printFailed").single().let { listOf(it["jobId"], it["category"], it["confirmedCount"]) })
        disconnect()
    }

    @Test
    fun resumeReachesThePrinterAndCancelEndsTheJob() {
        // Each page takes a second, so the job is still running when the resume and the cancel
        // arrive.
        JCPrintApi.setPageMillis(1_000)
        connectB1()
        result(printBatch("6", pages("label_print_6_a", 320 to 240, 320 to 240)))
        awaitEvent("printStarted")
        result(call("resumeJob", mapOf("jobId" to "6")))
        awaitEvent("printPaused")
        // Resuming this running job is expected to end in printPaused with reason resume_failed.
        assertEquals("resume_failed", named("printPaused").single()["reason"])
        result(call("cancelJob", mapOf("jobId" to "6")))
        awaitEvent("printCancelled")
        // Nothing had been submitted yet, so this cancel ends the job cleanly instead of as
        // uncertain.
        assertEquals(0, named("printCancelled").single()["submittedCount"])
        awaitEvent("disconnected")

        connectB1("c2")
        result(printBatch("7", pages("label_print_7_a", 320 to 240, 320 to 240)))
        // This waits until page 1 is submitted; its confirmation takes another second, so the
        // cancel arrives while page 1 is still unconfirmed.
        await { named("printProgress").any { it["jobId"] == "7" && it["submittedCount"] == 1 } }
        result(call("cancelJob", mapOf("jobId" to "7")))
        awaitEvent("printUncertain")
        // Page 1 is submitted but unconfirmed, so the end is uncertain: 0 confirmed, 1 submitted,
        // with page 1 alone in doubt.
        assertEquals(listOf(0, 1, 1, 1), named("printUncertain").single().let { listOf(it["confirmedCount"], it["submittedCount"], it["uncertainStart"], it["uncertainEnd"]) })
        // One disconnected event is expected for each cancelled job.
        awaitEvent("disconnected", 2)
    }
}
