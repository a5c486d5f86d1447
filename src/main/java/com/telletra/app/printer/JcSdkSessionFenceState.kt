/*
 * Phases of the session fence; only CLEAN permits connecting or starting.
 */
package com.telletra.app.printer

internal enum class JcSdkSessionFenceState {
    CLEAN,
    RESETTING,
    QUIET,
    BLOCKED,
}
