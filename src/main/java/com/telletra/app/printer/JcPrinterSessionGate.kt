package com.telletra.app.printer

/**
 * Holds the current scan token and connection token. Only the current token is accepted, and
 * ending a token that is not current fails.
 */
internal class JcPrinterSessionGate {
    private var scanToken: String? = null
    private var connectionToken: String? = null

    @Synchronized
    fun beginScan(token: String) {
        scanToken = token
    }

    @Synchronized
    fun acceptScan(token: String): Boolean = scanToken == token

    @Synchronized
    fun endScan(token: String): Boolean {
        if (scanToken != token) return false
        scanToken = null
        return true
    }

    @Synchronized
    fun invalidateScan() {
        scanToken = null
    }

    @Synchronized
    fun beginConnection(token: String) {
        connectionToken = token
    }

    @Synchronized
    fun acceptConnection(token: String): Boolean = connectionToken == token

    @Synchronized
    fun endConnection(token: String): Boolean {
        if (connectionToken != token) return false
        connectionToken = null
        return true
    }
}
