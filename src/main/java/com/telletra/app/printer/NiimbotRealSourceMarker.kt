/*
 * Declares an empty singleton object with no members or behavior.
 */
package com.telletra.app.printer

object NiimbotRealSourceMarker
