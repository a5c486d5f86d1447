/*
 * Records which cached image files each lease id may still delete, in one process-wide map guarded
 * by the object's monitor. register admits a batch only if every path is a non-symlink regular
 * file directly inside the lease's request directory. release deletes requested leased files and
 * removes the directory once none remain. abandon drops the record without touching disk.
 */
package com.telletra.app

import java.io.File
import java.io.IOException
import java.nio.file.Files

internal object ForumImagePickerLeaseRegistry {
    private val leases = mutableMapOf<String, Lease>()

    @Synchronized
    @Throws(IOException::class)
    fun register(cacheDir: File, batch: ForumImagePickerBatch): Boolean {
        // A lease id can be registered only once; a duplicate returns false and leaves the first
        // lease unchanged.
        if (leases.containsKey(batch.leaseId)) return false
        val canonicalRoot = ForumImagePickerCache.requestDirectory(cacheDir, batch.leaseId) ?: return false
        // Only regular files placed directly inside the lease directory are accepted.
        val paths = batch.paths.map { path ->
            val file = File(path)
            // The return exits register itself, so one bad path rejects the whole batch and
            // nothing is stored.
            if (!file.isFile || Files.isSymbolicLink(file.toPath())) return false
            val canonical = file.canonicalFile
            if (canonical.parentFile != canonicalRoot) return false
            canonical.path
        }.toMutableSet()
        leases[batch.leaseId] = Lease(cacheDir.canonicalFile, paths)
        return true
    }

    @Synchronized
    fun release(leaseId: String, requestedPaths: Collection<String>): Boolean {
        return try {
            val lease = leases[leaseId] ?: return false
            val canonicalRoot = ForumImagePickerCache.requestDirectory(lease.cacheDir, leaseId) ?: return false
            // Paths are canonicalized before comparison, so another spelling of a leased file
            // still matches; an IOException here falls into the catch and yields false.
            val requested = requestedPaths.map { File(it).canonicalFile.path }.toSet()
            if (!lease.paths.containsAll(requested)) return false
            for (path in requested) {
                val file = File(path)
                if (file.parentFile != canonicalRoot || Files.isSymbolicLink(file.toPath())) return false
                // A missing file counts as already released. An existing non-file or a failed
                // delete returns false, and paths removed earlier in this loop stay removed.
                if (file.exists() && (!file.isFile || !file.delete())) return false
                lease.paths.remove(path)
            }
            // The directory goes away once the last leased file is released.
            if (lease.paths.isEmpty()) {
                leases.remove(leaseId)
                canonicalRoot.deleteRecursively()
            }
            true
        } catch (_: Throwable) {
            false
        }
    }

    @Synchronized
    fun isActive(leaseId: String): Boolean = leases.containsKey(leaseId)

    @Synchronized
    fun releaseAll(leaseId: String): Boolean {
        val paths = leases[leaseId]?.paths?.toList() ?: return false
        return release(leaseId, paths)
    }

    @Synchronized
    fun abandon(leaseId: String) {
        leases.remove(leaseId)
    }

    @Synchronized
    fun resetForTest() {
        leases.clear()
    }

    private data class Lease(
        val cacheDir: File,
        val paths: MutableSet<String>,
    )
}
