/*
 * Plain JVM tests of the forum image picker cache: stale-folder cleanup, lease registration and
 * release, and how a failed copy is reported. Request folders are named request-<leaseId> under
 * the cache root. A lease ties a leaseId to files inside that folder, and cleanup must leave
 * leased folders alone.
 */
package com.telletra.app

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import java.io.File
import java.io.InputStream
import java.nio.file.Files
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ForumImagePickerCacheTest {
    private val cacheDir = Files.createTempDirectory("cache").toFile()
    private val root = File(cacheDir, ForumImagePickerCache.ROOT_DIRECTORY)
    /**
     * One day in milliseconds. Folder ages are set in these units, counted back from now.
     */
    private val day = 86_400_000L
    private val now = System.currentTimeMillis()

    /**
     * The lease registry is shared by all tests, so leases left over from one test would otherwise
     * protect folders in the next.
     */
    @After
    fun forgetLeases() = ForumImagePickerLeaseRegistry.resetForTest()

    /**
     * The modified time is set after the file is written, because writing inside the folder would
     * move it. An age of 2 * day dates the folder two days back, and a negative age puts it in the
     * future.
     */
    private fun requestFolder(ageMillis: Long, leaseId: String = UUID.randomUUID().toString()) =
        File(root, "request-$leaseId").apply {
            mkdirs()
            File(this, "picked_1.jpg").writeText("jpeg")
            setLastModified(now - ageMillis)
        }

    /**
     * Writes each named file so the paths exist, and takes the leaseId from the folder name so
     * that the lease matches its folder.
     */
    private fun lease(folder: File, vararg names: String): ForumImagePickerBatch = ForumImagePickerBatch(
        leaseId = folder.name.removePrefix("request-"),
        paths = names.map { File(folder, it).apply { writeText("jpeg") }.path },
        ownerKey = "thread:1",
        limit = 9,
        generation = UUID.randomUUID().toString(),
        createdAtMillis = now,
    )

    @Test
    fun cleanupDeletesOnlyOldUnleasedRequestFolders() {
        // Five folders are set up: two days old and unleased, two days old but leased, a minute
        // under a day old, a day in the future, and one whose name does not hold a UUID.
        val stale = requestFolder(2 * day)
        val leased = requestFolder(2 * day)
        assertTrue(ForumImagePickerLeaseRegistry.register(cacheDir, lease(leased, "picked_1.jpg")))
        val young = requestFolder(day - 60_000)
        val future = requestFolder(-day)
        val foreign = File(root, "request-x").apply { mkdirs(); setLastModified(now - 2 * day) }

        // Only the stale, unleased folder is deleted. The young and future folders are under the
        // age limit, the leased one is protected, and the odd-named one is left in place.
        assertEquals(1, ForumImagePickerCache.cleanupStale(cacheDir, now))
        assertFalse(stale.exists())
        assertTrue(leased.exists() && young.exists() && future.exists() && foreign.exists())

        listOf(leased, young, future).forEach { it.deleteRecursively() }
        // Three stale folders with maxEntries set to 2: cleanup stops after two deletions and
        // leaves one folder.
        val more = (1..3).map { requestFolder(2 * day) }
        assertEquals(2, ForumImagePickerCache.cleanupStale(cacheDir, now, maxEntries = 2))
        assertEquals(1, more.count { it.exists() })
    }

    @Test
    fun leasesAreReleasedOnlyForTheirOwnFiles() {
        val folder = requestFolder(0)
        val outside = lease(requestFolder(0), "picked_1.jpg")
        // A lease whose paths lie in another request folder is refused when it is registered.
        assertFalse(ForumImagePickerLeaseRegistry.register(cacheDir, lease(folder, "picked_1.jpg").copy(paths = outside.paths)))

        val batch = lease(folder, "picked_1.jpg", "picked_2.jpg")
        assertTrue(ForumImagePickerLeaseRegistry.register(cacheDir, batch))
        // Registering the same batch a second time fails.
        assertFalse(ForumImagePickerLeaseRegistry.register(cacheDir, batch))
        // A release that names any file outside the lease fails as a whole and deletes nothing.
        assertFalse(ForumImagePickerLeaseRegistry.release(batch.leaseId, batch.paths + outside.paths))
        assertTrue(batch.paths.all { File(it).exists() })

        // Releasing some of the files keeps both the folder and the lease active, and releasing
        // the rest removes both.
        assertTrue(ForumImagePickerLeaseRegistry.release(batch.leaseId, batch.paths.take(1)))
        assertTrue(folder.exists() && ForumImagePickerLeaseRegistry.isActive(batch.leaseId))
        assertTrue(ForumImagePickerLeaseRegistry.release(batch.leaseId, batch.paths.drop(1)))
        assertFalse(folder.exists() || ForumImagePickerLeaseRegistry.isActive(batch.leaseId))
    }

    @Test
    fun aFailedCopyReportsItsCodeAndLeavesNoFolder() {
        val sources = mutableMapOf<Uri, () -> InputStream?>()
        var transcodes = true
        // A host test double. open serves streams from the sources map, and transcoding succeeds
        // or fails as transcodes says, writing the target file only when it succeeds.
        val host = object : ForumImagePickerHost {
            override val cacheDir = this@ForumImagePickerCacheTest.cacheDir
            override val manufacturer = "test"
            override fun resolveComponent(intent: Intent): ComponentName? = null
            override fun launch(intent: Intent, requestCode: Int) = Unit
            override fun open(uri: Uri): InputStream? = sources.getValue(uri)()
            override fun transcodeToSafeJpeg(source: File, target: File): Boolean =
                transcodes.also { if (it) target.writeText("jpeg") }
        }
        val png = Uri.parse("content://picked/png")
        // Six fixed bytes, well under any size limit.
        sources[png] = { byteArrayOf(0x89.toByte(), 0x50, 0x4e, 0x47, 0, 0).inputStream() }
        val huge = Uri.parse("content://picked/huge")
        // An endless stream of zeros, so copying it ends only when a size limit stops the read.
        sources[huge] = { object : InputStream() { override fun read() = 0 } }
        val missing = Uri.parse("content://picked/missing")
        // open returns null, as it does for a URI with no readable content.
        sources[missing] = { null }

        fun failure(vararg uris: Uri) = ForumImagePickerCache.copy(host, uris.toList()) as ForumImagePickerCopyResult.Failure
        // The first source copies, but the second runs past the limit, so the whole batch fails as
        // too_large.
        assertEquals("too_large", failure(png, huge).code)
        assertEquals("copy_failed", failure(missing).code)
        // With transcoding refused, the small source fails as unsupported_image.
        transcodes = false
        assertEquals("unsupported_image", failure(png).code)
        // No request folder is left after any of the three failures, including the one in which a
        // first file had already been copied.
        assertEquals(emptyList<String>(), root.list().orEmpty().toList())
    }
}
