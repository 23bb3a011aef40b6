/*
 * Wraps a long-duration Snackbar and restyles it once at construction. It uses the theme's dark
 * primary color as the background and large white text limited to two lines. Callers can change
 * the duration through the chainable setDuration before calling show.
 */
package com.solnonia.vtlib.util

import android.content.Context
import android.os.Build
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.TextView
import com.solnonia.vtlib.R

/**
 * A snackbar that shows a notification message.
 */
class NotificationSnackbar(private val context: Context, parentView: View, notificationMessage: String) {

    private val snackbar: Snackbar = Snackbar.make(parentView, notificationMessage, Snackbar.LENGTH_LONG)

    //region Init
    init {
        val primaryDarkColor = VbusServiceManager.resolveThemeAttribute(context, R.attr.colorPrimaryDark)
        val snackbarView = snackbar.view
        snackbarView.setBackgroundColor(primaryDarkColor)
        val snackTextView = snackbarView.findViewById<View>(
            R.id.snackbar_text) as TextView
        // Below API 23 only the Context-taking setTextAppearance overload exists, so this branch
        // picks the one the running platform provides.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            snackTextView.setTextAppearance(context, R.style.TextAppearance_Large)
        } else {
            snackTextView.setTextAppearance(R.style.TextAppearance_Large)
        }
        snackTextView.setTextColor(ContextCompat.getColor(context, R.color.White))
        snackTextView.maxLines = 2
    }
    //endregion

    //region Public
    fun setDuration(duration: Int): NotificationSnackbar {
        snackbar.setDuration(duration)
        // Returns this so a call can chain straight into show().
        return this
    }

    fun show() = snackbar.show()
    //endregion
}
