package com.telletra.app

/**
 * A copy failure that carries the error code sent back over the channel.
 */
internal class ForumImagePickerCopyException(
    val code: String,
    message: String,
) : Exception(message)
