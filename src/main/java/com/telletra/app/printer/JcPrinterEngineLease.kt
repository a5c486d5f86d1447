/*
 * Tracks whether one owner's hold on the printer engine is still open and whether it is in the
 * foreground. The registry reads both flags to decide whether the owner may act.
 */
package com.telletra.app.printer

/**
 * One owner's hold on the printer engine. Once closed it stays closed, in the background, and
 * hands out no owner.
 */
internal class JcPrinterEngineLease<T : Any>(
    private val owner: T,
) {
    /**
     * Volatile, so code that reads the flag without the lock, such as ownerOrNull and the
     * registry, sees a close at once.
     */
    @Volatile
    var isClosed = false
        private set

    @Volatile
    var isForeground = false
        private set

    /**
     * Compares by identity, so a listener that is equal but a different object is not the owner.
     */
    fun owns(listener: T): Boolean = owner === listener

    fun ownerOrNull(): T? = if (isClosed) null else owner

    /**
     * Returns false when a closed lease is asked to come to the foreground.
     */
    @Synchronized
    fun setForeground(foreground: Boolean): Boolean {
        if (foreground && isClosed) return false
        isForeground = foreground
        return true
    }

    @Synchronized
    fun close() {
        // Both writes take the same lock as setForeground, so a concurrent setForeground(true)
        // either runs first and is undone here, or runs after and sees isClosed.
        isClosed = true
        isForeground = false
    }
}
