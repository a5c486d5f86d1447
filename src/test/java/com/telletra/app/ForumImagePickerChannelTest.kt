/*
 * Robolectric tests of the forum image picker channel through MainActivity. They cover launching
 * the system GET_CONTENT picker, checking arguments, copying results as JPEG into a leased cache
 * folder, releasing leases, and cleaning stale folders at start. They also check whether an open
 * pick is kept across recreation and ended by a finish or a second activity. Picked content is
 * served by registering byte suppliers on the shadow content resolver, and test images are made
 * with ImageIO.
 */
package com.telletra.app

import android.app.Activity
import android.content.ClipData
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.File
import java.util.UUID
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class ForumImagePickerChannelTest {
    private val channel = "com.telletra.app/forum_image_picker"

    private fun start(): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Android's document picker, as installed on a device.
        val picker = ComponentName("com.android.documentsui", "com.android.documentsui.picker.PickActivity")
        // Registers a document picker activity that accepts openable image GET_CONTENT intents, so
        // resolving the system picker finds an activity. No gallery activity is registered.
        val packages = shadowOf(controller.get().packageManager)
        packages.addActivityIfNotPresent(picker)
        packages.addIntentFilterForActivity(
            picker,
            IntentFilter(Intent.ACTION_GET_CONTENT).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addCategory(Intent.CATEGORY_OPENABLE)
                addDataType("image/*")
            },
        )
        return controller
    }

    /** A content URI that Android's content resolver serves with [bytes]. */
    private fun content(activity: Activity, bytes: ByteArray): Uri =
        Uri.parse("content://media/picked/${UUID.randomUUID()}").also { uri ->
            shadowOf(activity.application.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
        }

    /**
     * Writes a blank RGB image of the given size with ImageIO and returns the file's bytes, so the
     * size can be checked after copying.
     */
    private fun image(format: String, width: Int, height: Int): ByteArray =
        File.createTempFile("source", ".$format").let { file ->
            ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, file)
            file.readBytes()
        }

    /**
     * Only folders whose names start with request- are counted, and anything else under the cache
     * root is ignored.
     */
    private fun requestFolders(activity: Activity): List<String> =
        File(activity.cacheDir, "forum_image_picker").list().orEmpty().filter { it.startsWith("request-") }

    /**
     * Uses send rather than call, because the answer only comes after a picker result is
     * delivered.
     */
    private fun pick(dart: DartSide, limit: Int = 2) =
        dart.send(channel, "pickImages", mapOf("limit" to limit, "ownerKey" to "thread:42"))

    @Test
    fun pickedImagesAreCopiedAsJpegIntoALeasedFolder() {
        val activity = start().get()
        val dart = DartSide(activity)
        val reply = pick(dart)
        // The picker intent that was started. Its result is fed back later through receiveResult.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        // While the first pick is waiting, a second one is refused at once.
        assertEquals("request_in_progress", pick(dart).errorCode)

        val png = content(activity, image("png", 64, 48))
        val jpeg = content(activity, image("jpg", 30, 40))
        // Two picks in ClipData, a png and then a jpg, to check both multiple selection and order.
        val selection = ClipData.newRawUri("", png).apply { addItem(ClipData.Item(jpeg)) }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().apply { clipData = selection })
        await { reply.answered }

        val answer = reply.value as Map<*, *>
        // Made canonical because the paths in the answer are compared against it and have to match
        // exactly.
        val folder = File(activity.cacheDir, "forum_image_picker/request-${answer["leaseId"]}").canonicalFile
        val paths = (answer["paths"] as List<*>).map { File(it as String) }
        // Output files are named picked_1 and picked_2 in selection order.
        assertEquals(listOf(File(folder, "picked_1.jpg"), File(folder, "picked_2.jpg")), paths)
        // Pixel sizes survive the copy: 64 by 48 and 30 by 40.
        assertEquals(listOf(64 to 48, 30 to 40), paths.map { ImageIO.read(it).let { image -> image.width to image.height } })
        // Every output starts with the same three bytes, whatever the source format was.
        assertTrue(paths.all { it.readBytes().take(3) == listOf(0xff.toByte(), 0xd8.toByte(), 0xff.toByte()) })
    }

    @Test
    fun pickRequestsAreCheckedAndFailedCopiesLeaveNothing() {
        val activity = start().get()
        val dart = DartSide(activity)
        // Limits of 0 and 10 are refused, while limits of 1 and 2 are accepted elsewhere in these
        // tests.
        for (limit in listOf(0, 10)) assertEquals("invalid_limit", pick(dart, limit).errorCode)
        // An owner key containing a space is refused, while "thread:42" passes.
        val badOwner = dart.send(channel, "pickImages", mapOf("limit" to 1, "ownerKey" to "thread 42"))
        assertEquals("invalid_owner", badOwner.errorCode)

        val notAnImage = pick(dart)
        val request = shadowOf(activity).nextStartedActivityForResult
        val text = content(activity, "not an image".toByteArray())
        // Text bytes delivered as a single data URI fail as unsupported_image, and no request
        // folder is left behind.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(text))
        await { notAnImage.answered }
        assertEquals("unsupported_image", notAnImage.errorCode)
        assertEquals(emptyList<String>(), requestFolders(activity))

        val cancelled = pick(dart)
        // A cancelled picker answers with an empty list rather than an error.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        await { cancelled.answered }
        assertEquals(emptyList<String>(), cancelled.value)
    }

    @Test
    fun releaseDeletesTheLeaseAndStartCleansStaleFolders() {
        // These folders are created before the activity starts, so the start-up cleanup finds
        // them.
        val cache = File(org.robolectric.RuntimeEnvironment.getApplication().cacheDir, "forum_image_picker")
        val stale = File(cache, "request-${UUID.randomUUID()}").apply { mkdirs() }
        File(stale, "picked_1.jpg").writeBytes(byteArrayOf(1))
        // Dated two days back, while young stays fresh, so only this folder is expected to be
        // removed.
        stale.setLastModified(System.currentTimeMillis() - 2 * 86_400_000L)
        val young = File(cache, "request-${UUID.randomUUID()}").apply { mkdirs() }

        val activity = start().get()
        // await idles the main looper until the stale folder is gone.
        await { !stale.exists() }
        assertTrue(young.isDirectory)

        val dart = DartSide(activity)
        val reply = pick(dart)
        val jpeg = content(activity, image("jpg", 8, 8))
        shadowOf(activity).receiveResult(
            shadowOf(activity).nextStartedActivityForResult.intent,
            Activity.RESULT_OK,
            Intent().setData(jpeg),
        )
        await { reply.answered }
        val lease = reply.value as Map<*, *>
        val picked = File((lease["paths"] as List<*>).single() as String)

        // A real leaseId paired with a path outside its folder is refused as invalid_lease.
        val outside = mapOf("leaseId" to lease["leaseId"], "paths" to listOf(File(young, "x.jpg").path))
        assertEquals("invalid_lease", dart.call(channel, "releaseImages", outside).errorCode)
        // An unknown leaseId paired with real paths is refused in the same way.
        val unknown = mapOf("leaseId" to UUID.randomUUID().toString(), "paths" to lease["paths"])
        assertEquals("invalid_lease", dart.call(channel, "releaseImages", unknown).errorCode)
        // The lease map from the pick answer is passed back unchanged, and a successful release
        // answers null.
        val release = dart.call(channel, "releaseImages", lease)
        assertTrue(release.answered && release.errorCode == null)
        assertNull(release.value)
        // Both the file and its request folder are gone.
        assertFalse(picked.exists() || picked.parentFile!!.exists())
    }

    @Test
    fun anOpenPickSurvivesRecreationButNotAFinishOrANewEngine() {
        val controller = start()
        val reply = pick(DartSide(controller.get()))
        val request = shadowOf(controller.get()).nextStartedActivityForResult
        // recreate destroys and rebuilds the activity, and the pending pick must still answer when
        // the result reaches the new instance.
        controller.recreate()
        val recreated = controller.get()
        val jpeg = content(recreated, image("jpg", 8, 8))
        // The result is delivered with the old request code, the way Android delivers it to a
        // recreated activity.
        shadowOf(recreated).callOnActivityResult(request.requestCode, Activity.RESULT_OK, Intent().setData(jpeg))
        await { reply.answered }
        assertEquals(1, ((reply.value as Map<*, *>)["paths"] as List<*>).size)

        // Starting a second activity, which has its own engine, ends the pick still open on the
        // first activity with an empty list.
        val dropped = pick(DartSide(recreated))
        val other = start()
        assertEquals(emptyList<String>(), dropped.value)

        val finished = pick(DartSide(other.get()))
        // Finishing and destroying the activity also ends its open pick with an empty list.
        other.get().finish()
        other.pause().stop().destroy()
        assertEquals(emptyList<String>(), finished.value)
    }
}
