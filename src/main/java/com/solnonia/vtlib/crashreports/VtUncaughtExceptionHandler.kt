package com.solnonia.vtlib.crashreports

import android.content.Context
import com.solnonia.vtlib.app.VtApplication

/**
 * Reports uncaught exceptions and then passes them on to the previous default handler.
 */
class VtUncaughtExceptionHandler : Thread.UncaughtExceptionHandler {

    /**
     * Captured when the instance is built, so it holds the default that was in place just before
     * install replaced it; uninstall restores this one.
     */
    private val defaultHandler: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()

    override fun uncaughtException(thread: Thread, e: Throwable) {
        // Report before delegating, because the previous handler may end the process.
        AppLogger.ErrorReporter.report(e)
        defaultHandler?.uncaughtException(thread, e)
    }

    companion object {

        /**
         * Set this exception handler as the default when the user's preferences enable it.
         */
        fun install(context: Context) {
            val userPreferenceUtil = VtApplication.getInstance(context).userSession?.userPreferenceUtil

            // The type check keeps a second install from wrapping an existing instance, which
            // would report every exception twice.
            if (userPreferenceUtil?.isNotificationsEnabled == true && Thread.getDefaultUncaughtExceptionHandler() !is VtUncaughtExceptionHandler) {
                Thread.setDefaultUncaughtExceptionHandler(VtUncaughtExceptionHandler())
            }
        }

        /**
         * Set the default exception handler back to whatever it was before this custom error handler was set.
         */
        fun uninstall() {
            if (Thread.getDefaultUncaughtExceptionHandler() is VtUncaughtExceptionHandler) {
                val handler = Thread.getDefaultUncaughtExceptionHandler() as VtUncaughtExceptionHandler
                Thread.setDefaultUncaughtExceptionHandler(handler.defaultHandler)
            }
        }
    }
}
