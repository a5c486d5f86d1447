/*
 * Adapts an Activity to the picker host: it resolves and launches picker intents, opens content
 * URIs, and re-encodes a picked file into a bounded, upright JPEG. The Activity is held only until
 * close() clears it, after which launch throws. The application context serves everything else.
 * Transcoding reads the bounds, rejects oversize images, decodes downsampled, rotates per EXIF,
 * then writes JPEG at quality 95.
 */
package com.telletra.app

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import java.io.File
import java.io.InputStream

internal class ActivityForumImagePickerHost(
  activity: Activity,
  private val orientationReader: (File) -> Int = { source ->
    ExifInterface(source.path).getAttributeInt(
      ExifInterface.TAG_ORIENTATION,
      ExifInterface.ORIENTATION_NORMAL,
    )
  },
) : ForumImagePickerHost {
  private val appContext = activity.applicationContext
  // Nullable so close() can drop the Activity, while appContext stays usable for calls that don't
  // need it.
  private var activity: Activity? = activity

  override val cacheDir: File get() = appContext.cacheDir
  override val manufacturer: String get() = Build.MANUFACTURER

  override fun resolveComponent(intent: Intent): ComponentName? =
    intent.resolveActivity(appContext.packageManager)

  override fun launch(intent: Intent, requestCode: Int) {
    activity?.startActivityForResult(intent, requestCode)
      ?: error("Picker activity is detached")
  }

  override fun open(uri: Uri): InputStream? =
    appContext.contentResolver.openInputStream(uri)

  override fun transcodeToSafeJpeg(source: File, target: File): Boolean {
    return try {
      // The bounds-only pass fills outWidth and outHeight without allocating pixels. An
      // undecodable file leaves them at -1, which accepts then rejects.
      val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
      BitmapFactory.decodeFile(source.path, bounds)
      if (!ForumImageBounds.accepts(bounds.outWidth, bounds.outHeight)) return false

      val options = BitmapFactory.Options().apply {
        // For example, a 6000x4000 image gets sample 4 and decodes to 1500x1000.
        inSampleSize = ForumImageBounds.sampleSize(bounds.outWidth, bounds.outHeight)
      }
      val decoded = BitmapFactory.decodeFile(source.path, options) ?: return false
      // A failing EXIF read falls back to normal orientation instead of failing the whole
      // transcode.
      val orientation = runCatching { orientationReader(source) }
        .getOrDefault(ExifInterface.ORIENTATION_NORMAL)
      val oriented = decoded.oriented(orientation)
      // Frees the first bitmap only when orientation produced a different one, so the bitmap still
      // needed below is never recycled.
      if (oriented !== decoded) decoded.recycle()
      // If compress returns false, check throws, so a failed encode also counts as not written.
      val written = runCatching {
        target.outputStream().use { stream ->
          check(oriented.compress(Bitmap.CompressFormat.JPEG, 95, stream))
        }
      }.isSuccess
      (written && target.isFile && target.length() > 0L).also {
        oriented.recycle()
      }
    } catch (_: Throwable) {
      // Any error, including running out of memory while decoding, yields false.
      false
    }
  }

  override fun close() {
    activity = null
  }
}
