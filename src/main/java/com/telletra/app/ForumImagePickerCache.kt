/*
 * Copies picked image URIs into a private per-request directory under the host cache directory,
 * checks each file's leading bytes, has the host transcode it to JPEG, and records a lease marker
 * and a finalized manifest before registering the batch with ForumImagePickerLeaseRegistry.
 * cleanupStale later removes request directories older than a day, up to a bounded number per
 * call, skipping any lease id the registry reports active. All directory access passes through
 * safeRoot and safeRequestDirectory, which reject symlinks and paths whose canonical form leaves
 * the expected parent. copy finishes every file before it registers the batch.
 */
package com.telletra.app

import android.net.Uri
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes
import java.util.Properties
import java.util.UUID

internal object ForumImagePickerCache {
    const val ROOT_DIRECTORY = "forum_image_picker"
    /**
     * The "25 MB" in the too_large message. It caps both the raw copy and the normalized JPEG.
     */
    const val MAX_FILE_BYTES = 25L * 1024 * 1024

    /**
     * Matches "request-" followed by the 8-4-4-4-12 hex form that UUID.randomUUID().toString()
     * produces; isLeaseId reuses it to validate bare ids.
     */
    private val requestDirectoryPattern = Regex(
        "^request-[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$",
    )
    private const val LEASE_MARKER = ".active-lease"
    private const val LEGACY_PENDING_MARKER = ".pending-request"
    private const val FINALIZED_MARKER = ".finalized-batch"
    /**
     * 24 hours, that is 86,400,000 ms.
     */
    private const val STALE_AFTER_MILLIS = 24L * 60 * 60 * 1000
    /**
     * Caps how many name-matching entries one cleanupStale call inspects, not how many it deletes.
     */
    const val MAX_CLEANUP_ENTRIES = 16

    /**
     * Copies the selected images into a private request directory, normalizing each one to JPEG,
     * and registers the resulting batch with the lease registry.
     */
    fun copy(
        host: ForumImagePickerHost,
        uris: List<Uri>,
        ownership: ForumImagePickerRequestContext = ForumImagePickerRequestContext(
            "forum-generic",
            uris.size.coerceAtLeast(1),
            0,
            UUID.randomUUID().toString(),
            System.currentTimeMillis(),
        ),
    ): ForumImagePickerCopyResult {
        if (uris.isEmpty()) return ForumImagePickerCopyResult.Failure("copy_failed", "No selected image was provided")
        val cacheRoot = safeRoot(host.cacheDir, create = true)
            ?: return ForumImagePickerCopyResult.Failure("copy_failed", "Picker cache root is unavailable")
        // The lease id is also the directory suffix, so requestDirectory(cacheDir, leaseId) can
        // find this directory again.
        val leaseId = UUID.randomUUID().toString()
        val requestDirectory = File(cacheRoot, "request-$leaseId")
        return try {
            // mkdirs returns false when the directory already exists, so a name collision fails
            // instead of reusing another request's files.
            check(requestDirectory.mkdirs()) { "Could not create picker cache directory" }
            // Checked again after creation so that a symlink, or a canonical path outside the
            // root, is rejected before anything is written.
            check(safeRequestDirectory(cacheRoot, requestDirectory) != null) { "Picker cache request directory was unsafe" }
            writeProperties(
                File(requestDirectory, LEASE_MARKER),
                mapOf(
                    "leaseId" to leaseId,
                    "ownerKey" to ownership.ownerKey,
                    "limit" to ownership.limit.toString(),
                    "generation" to ownership.generation,
                    "createdAtMillis" to ownership.createdAtMillis.toString(),
                ),
            )
            // Output names are 1-based: the first URI becomes picked_1.source.part and then
            // picked_1.jpg.
            val paths = uris.mapIndexed { index, uri ->
                val sourceFile = File(requestDirectory, "picked_${index + 1}.source.part")
                // A null stream from host.open becomes an IllegalStateException, which the generic
                // catch reports as copy_failed.
                host.open(uri)?.use { input ->
                    sourceFile.outputStream().use { output -> copyWithLimit(input, output) }
                } ?: throw IllegalStateException("Could not open selected image")
                check(sourceFile.isFile && sourceFile.length() > 0) { "Selected image was empty" }
                // The detected format only gates the copy and is then discarded; the host
                // transcodes every accepted format to JPEG.
                detectFormat(sourceFile)
                    ?: throw ForumImagePickerCopyException("unsupported_image", "Selected content is not a supported image")
                val destination = File(requestDirectory, "picked_${index + 1}.jpg")
                val part = File(requestDirectory, "picked_${index + 1}.jpg.part")
                if (!host.transcodeToSafeJpeg(sourceFile, part)) {
                    throw ForumImagePickerCopyException("unsupported_image", "Could not safely decode the selected image")
                }
                // The raw copy is removed only on success; on any failure the whole request
                // directory is deleted below.
                sourceFile.delete()
                // An empty transcoded output, or one above 25 MB, fails the whole batch.
                check(part.length() in 1L..MAX_FILE_BYTES) {
                    "Normalized image exceeded the safe file limit"
                }
                // The final name appears only after the transcoded file is complete, so
                // picked_N.jpg never holds a partial write.
                moveAtomically(part, destination)
                destination.absolutePath
            }
            // Written only after every image has moved into place, and it stores bare file names
            // rather than absolute paths.
            writeFinalizedManifest(requestDirectory, ownership, paths)
            val batch = ForumImagePickerBatch(
                leaseId = leaseId,
                paths = paths,
                ownerKey = ownership.ownerKey,
                limit = ownership.limit,
                generation = ownership.generation,
                createdAtMillis = ownership.createdAtMillis,
            )
            // If the registry refuses the batch, the failure surfaces as copy_failed and the
            // directory is deleted.
            check(ForumImagePickerLeaseRegistry.register(host.cacheDir, batch)) {
                "Could not register picker cache lease"
            }
            ForumImagePickerCopyResult.Success(batch)
        } catch (copy: ForumImagePickerCopyException) {
            requestDirectory.deleteRecursively()
            ForumImagePickerCopyResult.Failure(copy.code, copy.message.orEmpty())
        } catch (e: Exception) {
            requestDirectory.deleteRecursively()
            ForumImagePickerCopyResult.Failure("copy_failed", e.message ?: "Could not copy selected image")
        }
    }

    /**
     * Only delete directories that the live lease registry no longer owns.
     */
    fun cleanupStale(
        cacheDir: File,
        nowMillis: Long = System.currentTimeMillis(),
        maxEntries: Int = MAX_CLEANUP_ENTRIES,
        deleteDirectory: (File) -> Boolean = ::deleteRequestDirectory,
    ): Int {
        if (maxEntries <= 0) return 0
        val cacheRoot = safeRoot(cacheDir, create = false) ?: return 0
        var deleted = 0
        // The legacy marker sits directly in the root; it is deleted once it is a day old, unless
        // it is a symlink.
        val legacyPending = File(cacheRoot, LEGACY_PENDING_MARKER)
        if (
            legacyPending.isFile &&
            !Files.isSymbolicLink(legacyPending.toPath()) &&
            nowMillis - legacyPending.lastModified() >= STALE_AFTER_MILLIS
        ) {
            legacyPending.delete()
        }
        var inspected = 0
        // A null listing counts as empty; File.listFiles gives no order, so which entries fall
        // within maxEntries is not fixed.
        for (directory in cacheRoot.listFiles().orEmpty()) {
            if (inspected >= maxEntries) break
            if (!requestDirectoryPattern.matches(directory.name)) continue
            // Entries that match the name pattern count toward the cap even if the safety check
            // that follows rejects them.
            inspected += 1
            val safeDirectory = safeRequestDirectory(cacheRoot, directory) ?: continue
            val leaseId = safeDirectory.name.removePrefix("request-")
            // Age is taken from the directory's mtime: now 100,000,000 with mtime 10,000,000 gives
            // 90,000,000, which is at least 86,400,000, so the directory is eligible; mtimes in
            // the future are kept.
            val ageMillis = nowMillis - safeDirectory.lastModified()
            if (
                ForumImagePickerLeaseRegistry.isActive(leaseId) ||
                ageMillis < STALE_AFTER_MILLIS ||
                ageMillis < 0
            ) {
                continue
            }
            // An exception thrown by the deleter counts as not deleted.
            val cleaned = runCatching { deleteDirectory(safeDirectory) }.getOrDefault(false)
            if (cleaned) deleted += 1
        }
        return deleted
    }

    /**
     * Walks the tree deleting files, then each directory after its contents; any failure returns
     * false, otherwise the result is whether the directory is gone.
     */
    private fun deleteRequestDirectory(directory: File): Boolean {
        runCatching {
            Files.walkFileTree(directory.toPath(), object : SimpleFileVisitor<java.nio.file.Path>() {
                override fun visitFile(path: java.nio.file.Path, attributes: BasicFileAttributes): FileVisitResult {
                    Files.deleteIfExists(path)
                    return FileVisitResult.CONTINUE
                }

                override fun postVisitDirectory(path: java.nio.file.Path, error: IOException?): FileVisitResult {
                    // Rethrowing aborts the walk, and the surrounding runCatching turns it into
                    // false.
                    if (error != null) throw error
                    Files.deleteIfExists(path)
                    return FileVisitResult.CONTINUE
                }
            })
        }.onFailure { return false }
        return !directory.exists()
    }

    /**
     * Returns null for a malformed lease id, a missing root or an unsafe directory.
     */
    fun requestDirectory(cacheDir: File, leaseId: String): File? {
        if (!isLeaseId(leaseId)) return null
        val cacheRoot = safeRoot(cacheDir, create = false) ?: return null
        return safeRequestDirectory(cacheRoot, File(cacheRoot, "request-$leaseId"))
    }

    private fun writeFinalizedManifest(
        requestDirectory: File,
        ownership: ForumImagePickerRequestContext,
        paths: List<String>,
    ) {
        // For two images the keys are generation, expectedCount=2, file.1=picked_1.jpg and
        // file.2=picked_2.jpg.
        writePropertiesAtomically(
            File(requestDirectory, FINALIZED_MARKER),
            mutableMapOf(
                "generation" to ownership.generation,
                "expectedCount" to paths.size.toString(),
            ) + paths.mapIndexed { index, path -> "file.${index + 1}" to File(path).name },
        )
    }

    /**
     * True only when the owner key is 1 to 160 letters, digits, colons, underscores or hyphens,
     * the limit is 1 through 9, and the generation has the UUID form.
     */
    private fun validOwnership(ownerKey: String, limit: Int, generation: String): Boolean =
        ownerKey.matches(Regex("^[A-Za-z0-9:_-]{1,160}$")) &&
            limit in 1..9 &&
            isLeaseId(generation)

    private fun writeProperties(file: File, values: Map<String, String>) {
        val properties = Properties().apply { values.forEach(::setProperty) }
        file.outputStream().use { output ->
            properties.store(output, null)
        }
    }

    private fun writePropertiesAtomically(file: File, values: Map<String, String>) {
        // A hidden, randomly named temporary file in the same directory keeps the move within one
        // file system.
        val temporary = File(checkNotNull(file.parentFile), ".${file.name}-${UUID.randomUUID()}.tmp")
        try {
            check(!Files.isSymbolicLink(temporary.toPath()))
            writeProperties(temporary, values)
            moveAtomically(temporary, file)
        } finally {
            // After a successful move the temporary file no longer exists, so this only removes
            // leftovers after a failure.
            temporary.delete()
        }
    }

    private fun moveAtomically(source: File, target: File) {
        try {
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } catch (_: AtomicMoveNotSupportedException) {
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    private fun safeRoot(cacheDir: File, create: Boolean): File? {
        return runCatching {
            // The canonical cache directory is kept so the root's canonical parent can be compared
            // against it.
            val runtime = cacheDir.canonicalFile
            val root = File(runtime, ROOT_DIRECTORY)
            if (!root.exists()) {
                // With create false, a missing root yields null; this return exits safeRoot
                // itself, because runCatching is inline.
                if (!create || !root.mkdirs()) return null
            }
            if (!root.isDirectory || Files.isSymbolicLink(root.toPath())) return null
            val canonical = root.canonicalFile
            // Rejects a root whose canonical path resolves anywhere other than directly under the
            // canonical cache directory.
            canonical.takeIf { it.name == ROOT_DIRECTORY && it.parentFile == runtime }
        }.getOrNull()
    }

    private fun safeRequestDirectory(root: File, candidate: File): File? {
        return runCatching {
            if (!candidate.isDirectory || Files.isSymbolicLink(candidate.toPath())) return null
            if (!requestDirectoryPattern.matches(candidate.name)) return null
            val canonical = candidate.canonicalFile
            // The parent is compared with root as passed, so callers pass the canonical result of
            // safeRoot.
            canonical.takeIf { it.name == candidate.name && it.parentFile == root }
        }.getOrNull()
    }

    private fun isLeaseId(value: String): Boolean =
        requestDirectoryPattern.matches("request-$value")

    private fun copyWithLimit(input: InputStream, output: OutputStream) {
        val limited = input.buffered()
        val buffer = ByteArray(8_192)
        var copied = 0L
        while (true) {
            val read = limited.read(buffer)
            if (read < 0) break
            copied += read
            // Checked before writing, so output never exceeds the cap: 3,200 full buffers are
            // exactly 26,214,400 bytes and pass, and one more byte throws.
            if (copied > MAX_FILE_BYTES) {
                throw ForumImagePickerCopyException("too_large", "Selected image exceeds the 25 MB limit")
            }
            output.write(buffer, 0, read)
        }
    }

    private fun detectFormat(file: File): ForumImageFormat? {
        // The buffer starts zero-filled and a single read may return fewer bytes, so a short file
        // leaves trailing zeros that no signature branch matches.
        val header = ByteArray(32).also { bytes ->
            file.inputStream().use { stream -> stream.read(bytes) }
        }
        return when {
            header.startsWith(0xff, 0xd8, 0xff) -> ForumImageFormat.JPEG
            header.startsWith(0x89, 0x50, 0x4e, 0x47) -> ForumImageFormat.PNG
            header.startsWith(0x47, 0x49, 0x46, 0x38) -> ForumImageFormat.GIF
            header.startsWith(0x52, 0x49, 0x46, 0x46) &&
                header.copyOfRange(8, 12).contentEquals("WEBP".toByteArray()) -> ForumImageFormat.WEBP
            // Checks the marker at offsets 4 to 8, then the 4-byte brand at offset 8 against the
            // listed set.
            header.copyOfRange(4, 8).contentEquals("ftyp".toByteArray()) &&
                String(header, 8, 4, Charsets.UTF_8) in setOf("heic", "heix", "hevc", "hevx", "mif1", "msf1") ->
                ForumImageFormat.HEIC

            else -> null
        }
    }

    /**
     * Masks each signed byte to 0..255 before comparing, so the byte -1 becomes 255 and matches
     * 0xff.
     */
    private fun ByteArray.startsWith(vararg expected: Int): Boolean =
        expected.indices.all { index -> this[index].toInt() and 0xff == expected[index] }
}
