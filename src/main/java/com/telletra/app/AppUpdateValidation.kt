/*
 * Holds the checks the update installer relies on: path containment, version ordering and
 * signing-set equality. Certificates are compared as sets of SHA-256 hex digests, so their order
 * and any duplicates don't affect the result.
 */
package com.telletra.app

import java.io.File
import java.security.MessageDigest

internal object AppUpdateValidation {
  /**
   * Accepts only a regular `.apk` file whose canonical path lies inside the
   * canonical updates directory.
   */
  fun isAllowedApk(updatesRoot: File, candidate: File): Boolean {
    val root = updatesRoot.canonicalFile.path
    val canonical = candidate.canonicalFile
    // Canonical paths resolve ".." and symlinks first. The trailing separator stops a sibling such
    // as "updates-old" from matching the root.
    return canonical.isFile &&
      canonical.name.endsWith(".apk", ignoreCase = true) &&
      canonical.path.startsWith(root + File.separator)
  }

  fun hasSameCertificateSet(
    currentCertificates: Collection<ByteArray>,
    candidateCertificates: Collection<ByteArray>,
  ): Boolean {
    // Without this, two empty sets would compare equal.
    if (currentCertificates.isEmpty() || candidateCertificates.isEmpty()) return false
    return certificateDigests(currentCertificates) == certificateDigests(candidateCertificates)
  }

  fun isNewer(candidateVersionCode: Long, currentVersionCode: Long): Boolean =
    candidateVersionCode > currentVersionCode

  private fun certificateDigests(certificates: Collection<ByteArray>): Set<String> =
    certificates.mapTo(linkedSetOf()) { certificate ->
      MessageDigest.getInstance("SHA-256")
        .digest(certificate)
        .joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
    }
}
