/*
 * Drives the app-update method channel end to end under Robolectric. The installed app is given
 * version 60 and certificate 1. The test first checks the capability and permission answers. It
 * then passes installApk candidate files whose archive info the shadow supplies, expecting a
 * distinct rejection status for each bad case. For a good candidate it expects a view intent on a
 * content URI with read permission granted.
 */
package com.telletra.app

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.provider.Settings
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageManager

/**
 * Plays Android's part for the PackageInfoFlags form of getPackageArchiveInfo, which Robolectric
 * leaves unserved: it answers what the test registered in [archives].
 */
@Implements(PackageManager::class)
class ArchiveInfoShadow : ShadowPackageManager() {
    companion object {
        /**
         * Keyed by file path. A path that is not in the map yields null, which installApk is
         * expected to report as invalidApk.
         */
        val archives = mutableMapOf<String, PackageInfo>()

        @JvmStatic
        @Implementation
        fun getPackageArchiveInfo(path: String, flags: PackageManager.PackageInfoFlags): PackageInfo? =
            archives[path]
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ArchiveInfoShadow::class])
class AppUpdateChannelTest {
    private val channel = "com.telletra.app/app_update"

    /**
     * Each int becomes a one-byte signature, so signedBy(1) and signedBy(2) are different
     * certificates and equal ints give equal ones.
     */
    private fun signedBy(vararg certificates: Int) = SigningInfo().also { info ->
        shadowOf(info).setSignatures(certificates.map { Signature(byteArrayOf(it.toByte())) }.toTypedArray())
    }

    /**
     * versionName is "v" plus the code, so version 61 gives "v61", which the success answer
     * repeats back.
     */
    private fun packageInfo(name: String, version: Long, signing: SigningInfo) = PackageInfo().apply {
        packageName = name
        longVersionCode = version
        versionName = "v$version"
        signingInfo = signing
    }

    @Test
    fun installApkChecksTheCandidateBeforeOpeningTheInstaller() {
        // setup() takes the activity through create, start and resume, so its channels are
        // registered before DartSide calls them.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = DartSide(activity)
        val packages = shadowOf(activity.packageManager)
        // The installed app's own record, version 60 signed by certificate 1. Every candidate
        // below is judged against it.
        packages.getInternalMutablePackageInfo(activity.packageName).apply {
            longVersionCode = 60
            signingInfo = signedBy(1)
        }
        // With install permission off, capabilities report false and a permission request opens
        // the unknown-sources settings screen instead of granting.
        packages.setCanRequestPackageInstalls(false)
        assertEquals(mapOf("enabled" to true, "canInstallPackages" to false), dart.call(channel, "getCapabilities").value)
        assertEquals(
            mapOf("status" to "permissionRequired", "settingsOpened" to true),
            dart.call(channel, "requestInstallPermission").value,
        )
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)
        // Once the permission is allowed, the same request answers granted and opens no screen.
        packages.setCanRequestPackageInstalls(true)
        assertEquals(mapOf("status" to "granted"), dart.call(channel, "requestInstallPermission").value)

        // Only files under cacheDir/updates are eligible. The local install helper writes two
        // bytes and registers the archive info before calling the channel.
        val updates = File(activity.cacheDir, "updates").apply { mkdirs() }
        // A null info registers nothing, so the shadow returns null for that path.
        fun install(file: File, info: PackageInfo?): Map<*, *> {
            file.writeBytes(byteArrayOf(0x50, 0x4b))
            info?.let { ArchiveInfoShadow.archives[file.path] = it }
            return dart.call(channel, "installApk", mapOf("path" to file.path)).value as Map<*, *>
        }
        // A blank path is refused before any file is looked at.
        assertEquals("invalidPath", (dart.call(channel, "installApk", mapOf("path" to " ")).value as Map<*, *>)["status"])
        // A file outside the updates folder is refused as invalidPath, even though its archive
        // info would otherwise pass.
        assertEquals("invalidPath", install(File(activity.cacheDir, "outside.apk"), packageInfo("com.telletra.app", 61, signedBy(1)))["status"])
        assertEquals("invalidApk", install(File(updates, "unreadable.apk"), null)["status"])
        // Each of these three cases differs from a good candidate in one field: a different
        // package name, a version equal to the installed 60, or signer 2 instead of 1.
        assertEquals("packageMismatch", install(File(updates, "other.apk"), packageInfo("com.other", 61, signedBy(1)))["status"])
        assertEquals("versionNotNewer", install(File(updates, "same.apk"), packageInfo("com.telletra.app", 60, signedBy(1)))["status"])
        assertEquals("signatureMismatch", install(File(updates, "resigned.apk"), packageInfo("com.telletra.app", 61, signedBy(2)))["status"])

        // The package, the signer and a version of 61, higher than 60, all match, so the installer
        // opens and the candidate's version code and name are echoed back.
        val opened = install(File(updates, "next.apk"), packageInfo("com.telletra.app", 61, signedBy(1)))
        assertEquals(mapOf("status" to "installerOpened", "candidateVersionCode" to 61L, "candidateVersionName" to "v61"), opened)
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        // The file is exposed through the app's content provider, and its path under updates is
        // kept as it is.
        assertEquals(Uri.parse("content://com.telletra.app.app_update_files/updates/next.apk"), installer.data)
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
