package com.solnonia.vtlib.crashreports

import android.util.Log
import com.crashlytics.android.Crashlytics
import com.solnonia.vtlib.app.VtApplication
import org.joda.time.DateTime
import java.io.File

/**
 * Writes the app's debug log (Android log plus a file that the debugging screen sends) and
 * reports exceptions. ErrorReporter is the same object under the name some callers use.
 */
object AppLogger {
    @JvmField
    val ErrorReporter: AppLogger = this

    private const val LOG_FILE_NAME = "vt_debug.log"

    @JvmStatic
    @JvmOverloads
    fun log(tag: String, msg: String, t: Throwable? = null) {
        Log.i(tag, msg, t)
        append(tag, msg, t)
    }

    @JvmStatic
    @JvmOverloads
    fun logError(tag: String, msg: String, t: Throwable? = null) {
        Log.e(tag, msg, t)
        append(tag, msg, t)
    }

    @JvmStatic
    fun logDebug(tag: String, msg: String) {
        Log.d(tag, msg)
        append(tag, msg, null)
    }

    @JvmStatic
    fun debug(tag: String, msg: String) = logDebug(tag, msg)

    @JvmStatic
    fun report(t: Throwable) {
        Crashlytics.logException(t)
        append("AppLogger", "report", t)
    }

    @JvmStatic
    fun reportException(t: Throwable) = report(t)

    @JvmStatic
    fun logException(t: Throwable) = report(t)

    /** Marks in the log where a driver session was added. */
    @JvmStatic
    fun onSessionAdded() {
        log("AppLogger", "session added")
    }

    /** The log file, or null before the application exists. */
    @JvmStatic
    fun getLogFile(): File? = try {
        File(VtApplication.instance.filesDir, LOG_FILE_NAME)
    } catch (e: UninitializedPropertyAccessException) {
        null
    }

    @Synchronized
    private fun append(tag: String, msg: String, t: Throwable?) {
        val file = getLogFile() ?: return
        try {
            file.appendText("${DateTime.now()} $tag: $msg${t?.let { " " + Log.getStackTraceString(it) } ?: ""}\n")
        } catch (e: Exception) {
            Log.w("AppLogger", "log file not written", e)
        }
    }
}
