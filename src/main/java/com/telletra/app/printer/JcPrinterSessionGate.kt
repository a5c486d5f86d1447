/*
 * Filters engine events by token. Starting a scan or a connection makes its token the current one,
 * events are accepted only while their token matches, and ending clears the slot only for the
 * token that set it. Each slot takes its own lock, so scan and connection calls never block each
 * other.
 */
package com.telletra.app.printer

/**
 * Holds the current scan token and connection token. Only the current token is accepted, and
 * ending a token that is not current fails.
 */
internal class JcPrinterSessionGate {
    private val scan = TokenSlot()
    private val connection = TokenSlot()

    /**
     * Beginning replaces any earlier token, so from then on events from the older scan are
     * refused.
     */
    fun beginScan(token: String) = scan.begin(token)

    fun acceptScan(token: String): Boolean = scan.accepts(token)

    fun endScan(token: String): Boolean = scan.end(token)

    /**
     * Clears the scan slot whatever token it holds, unlike endScan. The connection side has no
     * such call.
     */
    fun invalidateScan() = scan.clear()

    fun beginConnection(token: String) = connection.begin(token)

    fun acceptConnection(token: String): Boolean = connection.accepts(token)

    fun endConnection(token: String): Boolean = connection.end(token)

    private class TokenSlot {
        // Null means no current token. Tokens are non-null, so an empty slot accepts no token.
        private var current: String? = null

        @Synchronized
        fun begin(token: String) {
            current = token
        }

        @Synchronized
        fun accepts(token: String): Boolean = current == token

        @Synchronized
        fun end(token: String): Boolean {
            // Example: after begin("a") and then begin("b"), end("a") returns false and keeps "b",
            // while end("b") returns true and empties the slot.
            if (current != token) return false
            current = null
            return true
        }

        @Synchronized
        fun clear() {
            current = null
        }
    }
}
