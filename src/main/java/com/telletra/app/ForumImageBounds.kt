/*
 * Sets limits and downsampling for picked images. accepts rejects sides outside 1..16,000 or more
 * than 40 million pixels. sampleSize picks the smallest power of two bringing the longest side to
 * 2400 or less.
 */
package com.telletra.app

internal object ForumImageBounds {
  private const val NORMALIZED_SIDE = 2400
  private const val MAX_SIDE = 16_000
  private const val MAX_PIXELS = 40_000_000L

  fun sampleSize(width: Int, height: Int): Int {
    val longest = maxOf(width, height)
    var sample = 1
    // For example, 3000 gives 2, while exactly 2400 stays 1.
    while (longest / sample > NORMALIZED_SIDE) sample *= 2
    return sample
  }

  fun accepts(width: Int, height: Int): Boolean =
    width in 1..MAX_SIDE &&
      height in 1..MAX_SIDE &&
      width.toLong() * height <= MAX_PIXELS

  // ARGB_8888 bytes for a normalized square image.
  fun maxDecodedBytes(): Long = NORMALIZED_SIDE.toLong() * NORMALIZED_SIDE * 4L
}
