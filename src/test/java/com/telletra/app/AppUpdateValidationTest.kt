/*
 * Plain JVM tests of the update checks. They cover which files count as installable update APKs
 * and how signer sets and version codes are compared.
 */
package com.telletra.app

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AppUpdateValidationTest {
    @Test
    fun onlyRegularApkFilesInsideTheUpdatesFolderAreAllowed() {
        val cache = Files.createTempDirectory("cache").toFile()
        val updates = File(cache, "updates").apply { mkdirs() }
        // Creates any missing parent folders and writes a small file, so each case tests the path
        // rule rather than a missing file.
        fun file(path: String) = File(cache, path).apply { parentFile.mkdirs(); writeText("apk") }
        // The extension check ignores case, so .APK passes.
        assertTrue(AppUpdateValidation.isAllowedApk(updates, file("updates/next.APK")))
        assertFalse(AppUpdateValidation.isAllowedApk(updates, file("updates/next.zip")))
        // The path is spelled inside updates through "..", but it resolves outside the folder, so
        // it is refused.
        assertFalse(AppUpdateValidation.isAllowedApk(updates, File(updates, "../outside.apk").also { file("outside.apk") }))
        // A sibling folder whose name merely starts with "updates" is refused, so the containment
        // check is more than a string prefix match.
        assertFalse(AppUpdateValidation.isAllowedApk(updates, file("updates-old/next.apk")))
        // A directory whose name ends in .apk is refused, so only regular files pass.
        assertFalse(AppUpdateValidation.isAllowedApk(updates, File(updates, "folder.apk").apply { mkdirs() }))
        val link = File(updates, "link.apk").toPath()
        // A link inside updates that points to a file outside is refused.
        Files.createSymbolicLink(link, file("elsewhere.apk").toPath())
        assertFalse(AppUpdateValidation.isAllowedApk(updates, link.toFile()))
    }

    @Test
    fun signersMustBeTheSameSetAndVersionsStrictlyNewer() {
        val a = byteArrayOf(1)
        val b = byteArrayOf(2)
        // Whole sets are compared, so order and duplicates do not matter. {a, b} matches {b, a, a
        // copy of a}, and the copy is matched by content.
        assertTrue(AppUpdateValidation.hasSameCertificateSet(listOf(a, b), listOf(b, a, byteArrayOf(1))))
        assertFalse(AppUpdateValidation.hasSameCertificateSet(listOf(a), listOf(a, b)))
        // Two empty signer lists never match, so a package with no signers cannot pass.
        assertFalse(AppUpdateValidation.hasSameCertificateSet(emptyList(), emptyList()))
        assertTrue(AppUpdateValidation.isNewer(61, 60))
        // A version equal to the installed one is not newer, so 60 against 60 fails.
        assertFalse(AppUpdateValidation.isNewer(60, 60))
    }
}
