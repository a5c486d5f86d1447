/*
 * Extracts picked URIs: clip items are deduplicated and capped, so a, b, a with limit 1 gives [a];
 * without clip data, the single data URI, if any.
 */
package com.telletra.app

import android.content.Intent
import android.net.Uri

internal object ForumImagePickerResults {
    fun uris(data: Intent?, limit: Int): List<Uri> {
        if (data == null || limit <= 0) return emptyList()
        val clip = data.clipData
        if (clip != null) {
            return (0 until clip.itemCount).mapNotNull { index ->
                clip.getItemAt(index)?.uri
            }.distinct().take(limit)
        }
        return data.data?.let(::listOf).orEmpty()
    }
}
