/*
 * Enumerates five image formats, with no data attached to each.
 */
package com.telletra.app

internal enum class ForumImageFormat {
  JPEG,
  PNG,
  GIF,
  WEBP,
  HEIC
}
