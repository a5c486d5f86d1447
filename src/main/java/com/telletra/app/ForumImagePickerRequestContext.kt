/*
 * Immutable record of one picker request's owner, limit, code and timing.
 */
package com.telletra.app

internal data class ForumImagePickerRequestContext(
    val ownerKey: String,
    val limit: Int,
    val requestCode: Int,
    val generation: String,
    val createdAtMillis: Long,
)
