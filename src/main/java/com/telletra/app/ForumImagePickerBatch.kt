/*
 * Immutable value record whose equals, hashCode and copy cover all six fields.
 */
package com.telletra.app

data class ForumImagePickerBatch(
    val leaseId: String,
    val paths: List<String>,
    val ownerKey: String,
    val limit: Int,
    val generation: String,
    val createdAtMillis: Long
)
