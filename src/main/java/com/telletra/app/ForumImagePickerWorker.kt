/*
 * Runs work and delivers results; attach does nothing by default.
 */
package com.telletra.app

internal interface ForumImagePickerWorker {
    fun attach(host: ForumImagePickerHost) = Unit

    fun execute(block: () -> Unit): Boolean

    fun deliver(block: () -> Unit)

    fun close()
}
