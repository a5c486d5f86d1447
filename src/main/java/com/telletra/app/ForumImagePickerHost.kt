/*
 * Abstracts the platform calls the picker needs: component lookup, launching, opening URIs and
 * transcoding. By default execute and deliver run the block inline on the calling thread, execute
 * always reports true, and close does nothing.
 */
package com.telletra.app

import android.content.ComponentName
import android.content.Intent
import android.net.Uri

import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream

internal interface ForumImagePickerHost {
    val cacheDir: File
    val manufacturer: String

    fun resolveComponent(intent: Intent): ComponentName?

    fun launch(intent: Intent, requestCode: Int)

    @Throws(FileNotFoundException::class)
    fun open(uri: Uri): InputStream?

    fun transcodeToSafeJpeg(source: File, target: File): Boolean

    fun execute(block: () -> Unit): Boolean {
        block()
        return true
    }

    fun deliver(block: () -> Unit) {
        block()
    }

    fun close() {}
}
