/*
 * Outcome of copying picked images: a batch on success, or an error code and message.
 */
package com.telletra.app

internal sealed interface ForumImagePickerCopyResult {
    data class Success(val batch: ForumImagePickerBatch) : ForumImagePickerCopyResult
    data class Failure(val code: String, val message: String) : ForumImagePickerCopyResult
}
