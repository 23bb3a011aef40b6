/*
 * Composes and launches an outgoing email through an installed mail app, and checks address
 * syntax. sendEmail builds a send-multiple intent, and routeToPreferredApp tries to pin it to
 * PREFERRED_APP_PACKAGE and then to GMAIL_PACKAGE_NAME. When no pinned app resolves,
 * createChooserIntent offers every app that answers a mailto link. If there is no such app, a
 * toast is shown and nothing is started.
 */
package com.solnonia.vtlib.util

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Parcelable
import android.text.Html
import android.text.TextUtils
import android.util.Patterns
import android.widget.Toast
import com.solnonia.vtlib.R
import java.util.ArrayList

class EmailUtil(context: Context) {

    /**
     * Only the application context is kept, which is why startActivity later needs
     * FLAG_ACTIVITY_NEW_TASK.
     */
    private val appContext: Context = context.applicationContext

    companion object {
        private const val GMAIL_PACKAGE_NAME = "com.google.android.gm"
        private const val PREFERRED_APP_PACKAGE = "LTLBaseApp.Android"

        /**
         * These values are public, mutable and static, so a change made anywhere affects every
         * later caller; DvirManager passes mimeType.
         */
        @JvmStatic
        var mimeType = "message/rfc822"
        @JvmStatic
        var plainTextType = "text/plain"
    }

    /**
     * A null body stays null. From Android N the legacy HTML mode is passed explicitly; older
     * versions use the one-argument call.
     */
    private fun toHtmlBody(body: String?) =
        body?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                Html.fromHtml(body, Html.FROM_HTML_MODE_LEGACY)
            else
                Html.fromHtml(body)
        }

    private fun createChooserIntent(
        emailIntent: Intent,
        chooserTitle: CharSequence
    ): Intent? {
        val intentList = ArrayList<Intent>()
        // A mailto SENDTO query finds apps that handle email, not every app that accepts the MIME
        // type.
        val baseEmailIntent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null))
        val baseResList =
            appContext.packageManager.queryIntentActivities(baseEmailIntent, 0)
        for (resInfo in baseResList) {
            val pkgName = resInfo.activityInfo.packageName
            // Each copy keeps all the extras of the real intent and differs only in its package.
            val finalIntent = Intent(emailIntent)
            finalIntent.`package` = pkgName
            intentList.add(finalIntent)
        }

        if (intentList.isNotEmpty()) {
            // The first app becomes the chooser's target and the rest go in as initial intents.
            // Three mail apps give one target plus two extras, and an empty list returns null.
            val chooserIntent = Intent.createChooser(intentList.removeAt(0), chooserTitle)
            chooserIntent.putExtra(
                Intent.EXTRA_INITIAL_INTENTS,
                intentList.toTypedArray<Parcelable>()
            )
            return chooserIntent
        }

        return null
    }

    fun isValidEmail(email: String): Boolean {
        // Trimming removes every character at or below space; an empty result then fails before
        // the pattern is tried.
        val result = email.trim { it <= ' ' }
        return (!TextUtils.isEmpty(result) &&
                Patterns.EMAIL_ADDRESS.matcher(result).matches())
    }

    private fun isPackageInstalled(packageN: String): Boolean {
        val pm = appContext.packageManager
        try {
            pm.getPackageInfo(packageN, PackageManager.GET_ACTIVITIES)
        } catch (e: PackageManager.NameNotFoundException) {
            return false
        }

        return true
    }

    fun sendEmail(to: Array<String>?, cc: Array<String>?, subject: String?, body: String?, mimeType: String?, attachments: ArrayList<Uri>?) {
        var emailIntent = Intent(Intent.ACTION_SEND_MULTIPLE)
            .setType(mimeType)
            .putExtra(Intent.EXTRA_EMAIL, to)
            .putExtra(Intent.EXTRA_CC, cc)
            .putExtra(Intent.EXTRA_SUBJECT, subject)
            .putExtra(Intent.EXTRA_TEXT, toHtmlBody(body))

        // An empty attachment list adds no stream extra at all.
        if (attachments != null && attachments.isNotEmpty())
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments)

        routeToPreferredApp(emailIntent)

        // Check if there is an installed app to handle the email intent. If not,
        // create a chooser intent to offer choices.
        if (!canResolveIntent(emailIntent)) {
            val chooserTitle = "Send mail via"
            val chooserIntent = createChooserIntent(emailIntent, chooserTitle)
            if (chooserIntent == null) {
                Toast.makeText(
                    appContext,
                    appContext.getString(R.string.error_no_email_application_supported),
                    Toast.LENGTH_LONG
                ).show()
                return
            }

            emailIntent = chooserIntent
        }

        // Assigning flags replaces any existing ones, including those on a chooser intent.
        emailIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        appContext.startActivity(emailIntent)
    }

    /* Specifies a preferred app to show the email UI. */
    private fun routeToPreferredApp(emailIntent: Intent) {
        if (isPackageInstalled(PREFERRED_APP_PACKAGE))
            emailIntent.`package` = PREFERRED_APP_PACKAGE

        // GMAIL_PACKAGE_NAME replaces the preferred package only when the preferred app is missing
        // or cannot handle the intent. If neither is installed, the package stays null.
        if (!canResolveIntent(emailIntent) && isPackageInstalled(GMAIL_PACKAGE_NAME))
            emailIntent.`package` = GMAIL_PACKAGE_NAME
    }

    private fun canResolveIntent(emailIntent: Intent): Boolean {
        val pm = appContext.packageManager
        // A null package counts as unresolvable even if some app could handle the intent.
        return emailIntent.`package` != null &&
                pm.resolveActivity(emailIntent, 0) != null
    }
}
