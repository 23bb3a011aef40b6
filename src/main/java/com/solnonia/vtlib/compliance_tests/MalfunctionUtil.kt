/*
 * Raises the alert notification that opens MalfunctionListActivity, and keeps a per-account flag
 * for whether the diagnostic indicator animates. setDiagnosticAnimated writes that flag and
 * shouldAnimateDiagnostic reads it, so both must use the same preferences file.
 */
package com.solnonia.vtlib.compliance_tests

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.support.v4.app.NotificationCompat
import com.solnonia.vtlib.R
import com.solnonia.vtlib.app.VtApplication
import com.solnonia.vtlib.model.IUserSession

/**
 * The action bar's malfunction and diagnostic alerts: a notification that opens the list, and
 * whether the diagnostic indicator of a user is animated (until no diagnostic is active).
 */
class MalfunctionUtil {

    /**
     * The account name makes the key per user, so one account's setting never affects another's.
     */
    private fun animatedKey(session: IUserSession) = "diagnostic_animated_" + session.accountName

    fun showEldAlert(assetId: Long, message: String, isMalfunction: Boolean) {
        val context: Context = VtApplication.instance
        val intent = Intent(context, MalfunctionListActivity::class.java)
            .putExtra(MalfunctionListActivity.eventIdExtra, assetId)
            .putExtra(MalfunctionListActivity.malfunctionFlagExtra, isMalfunction)
        // Request codes 1 and 2 keep the malfunction and diagnostic PendingIntents apart.
        // FLAG_UPDATE_CURRENT puts the newest extras into an existing one, so a tap opens the list
        // with the latest flag.
        val notification = NotificationCompat.Builder(context, VtApplication.alertChannelId())
            .setSmallIcon(R.drawable.ic_stat_action_logo_white)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(message)
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(context, if (isMalfunction) 1 else 2, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT))
            .build()
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Each kind has a fixed notification id, so a new alert replaces the previous one of the
        // same kind. A malfunction alert and a diagnostic alert can still show together.
        manager.notify(if (isMalfunction) NOTIFICATION_MALFUNCTION else NOTIFICATION_DIAGNOSTIC, notification)
    }

    fun setDiagnosticAnimated(session: IUserSession, animated: Boolean) {
        // The write goes to the default shared preferences with apply, which saves in the
        // background.
        android.preference.PreferenceManager.getDefaultSharedPreferences(VtApplication.instance)
            .edit().putBoolean(animatedKey(session), animated).apply()
    }

    /**
     * A key never written reads as true, so the indicator animates until false is stored. Only
     * preferences passed in as the default file see what setDiagnosticAnimated wrote.
     */
    fun shouldAnimateDiagnostic(session: IUserSession, prefs: SharedPreferences): Boolean =
        prefs.getBoolean(animatedKey(session), true)

    companion object {
        private const val NOTIFICATION_MALFUNCTION = 15501
        private const val NOTIFICATION_DIAGNOSTIC = 15502
    }
}
