/*
 * Forwards execute and deliver to the most recently attached host; close does nothing and leaves
 * that host open.
 */
package com.telletra.app

internal class HostBackedForumImagePickerWorker(
    private var host: ForumImagePickerHost,
) : ForumImagePickerWorker {
    override fun attach(host: ForumImagePickerHost) {
        this.host = host
    }

    override fun execute(block: () -> Unit): Boolean = host.execute(block)

    override fun deliver(block: () -> Unit) = host.deliver(block)

    override fun close() = Unit
}
