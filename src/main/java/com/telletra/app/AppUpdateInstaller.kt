/*
 * Answers Flutter method-channel calls for in-app updates: reporting capabilities, requesting the
 * unknown-sources permission, and passing a downloaded APK to the system installer. installApk
 * runs its checks in a fixed order and returns at the first failure with a status map naming it.
 * The order is: path inside the cache updates directory, the archive parses, same package name,
 * strictly higher version code, identical signing set, install permission. Only after all of them
 * pass does it build a FileProvider URI and start ACTION_VIEW. Every reply is a map with a
 * "status" key plus optional details.
 */
package com.telletra.app

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File

internal class AppUpdateInstaller(
  private val activity: Activity,
) {
  /**
   * Refusals are still sent through result.success as status maps, and unknown method names get
   * notImplemented.
   */
  fun handle(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      "getCapabilities" -> result.success(
        mapOf(
          "enabled" to BuildConfig.APP_UPDATE_INSTALL_ENABLED,
          "canInstallPackages" to canInstallPackages(),
        ),
      )
      "requestInstallPermission" -> result.success(requestInstallPermission())
      "installApk" -> result.success(installApk(apkPath(call)))
      else -> result.notImplemented()
    }
  }

  private fun requestInstallPermission(): Map<String, Any?> {
    if (canInstallPackages()) return status("granted")
    // The status stays permissionRequired even when settings opened, because the user's choice
    // isn't known yet.
    return status("permissionRequired", "settingsOpened" to openUnknownSourcesSettings())
  }

  private fun installApk(path: String?): Map<String, Any?> {
    if (path.isNullOrBlank()) return status("invalidPath")
    val updatesRoot = File(activity.cacheDir, UPDATES_DIRECTORY)
    val candidate = File(path)
    // Canonicalisation can throw on I/O errors, and that also counts as an invalid path.
    val validPath = runCatching {
      AppUpdateValidation.isAllowedApk(updatesRoot, candidate)
    }.getOrDefault(false)
    if (!validPath) return status("invalidPath")

    val candidateInfo = archivePackageInfo(candidate)
      ?: return status("invalidApk")
    // Compared with this app's own package, so only updates of the app itself continue.
    if (candidateInfo.packageName != activity.packageName) {
      return status("packageMismatch", "candidatePackageName" to candidateInfo.packageName)
    }

    val currentInfo = installedPackageInfo()
      ?: return status("invalidApk", "reason" to "currentPackageUnavailable")
    val candidateVersion = longVersionCode(candidateInfo)
    val currentVersion = longVersionCode(currentInfo)
    // Equal version codes are rejected too, since isNewer requires strictly greater.
    if (!AppUpdateValidation.isNewer(candidateVersion, currentVersion)) {
      return status(
        "versionNotNewer",
        "candidateVersionCode" to candidateVersion,
        "currentVersionCode" to currentVersion,
      )
    }

    // If either side yields no certificates, this fails, because hasSameCertificateSet rejects
    // empty collections.
    if (
      !AppUpdateValidation.hasSameCertificateSet(
        signingCertificates(currentInfo),
        signingCertificates(candidateInfo),
      )
    ) {
      return status("signatureMismatch")
    }

    // Permission is checked after the APK checks, so a bad APK is reported before the user is sent
    // to settings.
    if (!canInstallPackages()) {
      return status("permissionRequired", "settingsOpened" to openUnknownSourcesSettings())
    }

    val uri = runCatching {
      // A file outside the provider's configured paths makes getUriForFile throw, which maps to
      // invalidPath.
      FileProvider.getUriForFile(
        activity,
        "${activity.packageName}.app_update_files",
        candidate,
      )
    }.getOrNull() ?: return status("invalidPath")

    val intent = Intent(Intent.ACTION_VIEW).apply {
      setDataAndType(uri, APK_MIME_TYPE)
      // ClipData carries the same URI so the read grant also covers it.
      clipData = ClipData.newRawUri("JULY BEETLE update", uri)
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    // A missing installer activity or a failed start becomes installerUnavailable.
    return try {
      activity.startActivity(intent)
      status(
        "installerOpened",
        "candidateVersionCode" to candidateVersion,
        "candidateVersionName" to candidateInfo.versionName,
      )
    } catch (_: Exception) {
      status("installerUnavailable")
    }
  }

  /**
   * Before Android O there is no per-app install permission, so installing is treated as allowed.
   */
  private fun canInstallPackages(): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
      activity.packageManager.canRequestPackageInstalls()

  private fun openUnknownSourcesSettings(): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
    return try {
      activity.startActivity(
        Intent(
          Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
          Uri.parse("package:${activity.packageName}"),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
      )
      true
    } catch (_: Exception) {
      false
    }
  }

  /**
   * Returns null when parsing fails or throws, which installApk reports as invalidApk.
   */
  private fun archivePackageInfo(apkFile: File): PackageInfo? = try {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      activity.packageManager.getPackageArchiveInfo(
        apkFile.path,
        PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong()),
      )
    } else {
      @Suppress("DEPRECATION")
      activity.packageManager.getPackageArchiveInfo(apkFile.path, legacySigningFlags())
    }
  } catch (_: Exception) {
    null
  }

  private fun installedPackageInfo(): PackageInfo? = try {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      activity.packageManager.getPackageInfo(
        activity.packageName,
        PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong()),
      )
    } else {
      @Suppress("DEPRECATION")
      activity.packageManager.getPackageInfo(activity.packageName, legacySigningFlags())
    }
  } catch (_: Exception) {
    null
  }

  private fun signingCertificates(packageInfo: PackageInfo): List<ByteArray> {
    // Missing signing info yields an empty list, which later fails the certificate comparison.
    val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      packageInfo.signingInfo?.apkContentsSigners ?: emptyArray()
    } else {
      @Suppress("DEPRECATION")
      packageInfo.signatures ?: emptyArray()
    }
    return signatures.map(Signature::toByteArray)
  }

  private fun longVersionCode(packageInfo: PackageInfo): Long =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      packageInfo.longVersionCode
    } else {
      @Suppress("DEPRECATION")
      packageInfo.versionCode.toLong()
    }

  /**
   * Used below TIRAMISU, where flags are a plain Int. P and later ask for signing certificates,
   * while older releases ask for signatures, matching signingCertificates.
   */
  private fun legacySigningFlags(): Int =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      @Suppress("DEPRECATION")
      PackageManager.GET_SIGNING_CERTIFICATES
    } else {
      @Suppress("DEPRECATION")
      PackageManager.GET_SIGNATURES
    }

  /**
   * Accepts either a map argument named "path" or a bare string argument.
   */
  private fun apkPath(call: MethodCall): String? =
    call.argument<String>("path") ?: (call.arguments as? String)

  private fun status(value: String, vararg details: Pair<String, Any?>): Map<String, Any?> =
    mapOf("status" to value) + details.toMap()

  private companion object {
    const val UPDATES_DIRECTORY = "updates"
    const val APK_MIME_TYPE = "application/vnd.android.package-archive"
  }
}
