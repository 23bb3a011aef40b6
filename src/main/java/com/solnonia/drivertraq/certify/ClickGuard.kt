package com.solnonia.drivertraq.certify

import android.os.SystemClock

/**
 * App-wide guard against a second tap that comes within [INTERVAL_MS] of the one before.
 */
object ClickGuard {
    private const val INTERVAL_MS = 1000L
    private var lastClick = 0L

    @Synchronized
    fun isDoubleClick(): Boolean {
        val now = SystemClock.elapsedRealtime()
        if (lastClick != 0L && now - lastClick < INTERVAL_MS) return true
        lastClick = now
        return false
    }

    fun isBlocked(): Boolean = isDoubleClick()
}
