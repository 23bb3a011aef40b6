package com.solnonia.vtlib.compliance_tests

import android.app.NotificationManager
import android.content.Context
import android.support.v4.app.NotificationCompat
import com.solnonia.vtlib.R
import com.solnonia.vtlib.app.VtApplication
import com.solnonia.vtlib.model.IUserSession

/**
 * Posts the notification that tells a driver there are malfunctions (or data diagnostics) to
 * review; the malfunction list cancels it under the same id, the one MalfunctionUtil's alerts use.
 */
class NotificationHelper {
    fun show(session: IUserSession, isMalfunction: Boolean) {
        val ctx = VtApplication.instance.applicationContext
        val notification = NotificationCompat.Builder(ctx, VtApplication.alertChannelId())
            .setSmallIcon(R.drawable.ic_stat_action_logo_white)
            .setContentTitle(ctx.getString(if (isMalfunction) R.string.malfunctions else R.string.data_diagnostics))
            .setContentText(session.account.name)
            .build()
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(if (isMalfunction) malfunctionNotificationId else diagnosticNotificationId, notification)
    }

    companion object {
        const val malfunctionNotificationId = 15501
        const val diagnosticNotificationId = 15502
    }
}
