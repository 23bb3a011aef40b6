/*
 * Shows a dialog that asks for comma-separated email addresses and, once they pass validation,
 * uploads either a set of driver daily log PDFs or one DVIR PDF as a multipart form to a server
 * endpoint that emails them. onCreate takes its dependencies from the application component and
 * reads the record ids and initial address text from the intent or saved state. onStart builds and
 * shows the dialog, and its send button picks the log path when any daily ids were passed,
 * otherwise the DVIR path. Each path does its file lookup and blocking network call on an IO
 * thread, then toasts the outcome on the main thread.
 */
package com.solnonia.vtlib.activities

import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.Window
import android.widget.TextView
import android.widget.Toast
import com.crashlytics.android.Crashlytics
import com.solnonia.hos.model.IDriverDaily
import com.solnonia.vtlib.R
import com.solnonia.vtlib.app.UserSessionManager
import com.solnonia.vtlib.app.VtApplication
import com.solnonia.vtlib.exceptions.ObjectNotFoundException
import com.solnonia.vtlib.exceptions.VtReportErrorException
import com.solnonia.vtlib.model.IUserPreferenceUtil
import com.solnonia.vtlib.model.impl.Dvir
import com.solnonia.vtlib.network.OkHttpHelper
import com.solnonia.vtlib.preferences.VtDevicePreferences
import com.solnonia.vtlib.provider.asset.DriverDailyAdapter
import com.solnonia.vtlib.provider.dvirform.DvirDao
import com.solnonia.vtlib.util.DateTimeParser
import com.solnonia.vtlib.util.EmailUtil
import com.solnonia.vtlib.util.VtFileUtils
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java8.util.Optional
import java8.util.StringJoiner
import java.io.File
import okhttp3.MultipartBody
import okhttp3.RequestBody

class SendEmailActivityDialog : AppCompatActivity() {

    private val tag = SendEmailActivityDialog::class.java.simpleName

    /**
     * Every lateinit dependency is assigned in onCreate, so onStart and both send methods depend
     * on onCreate having run first.
     */
    private lateinit var appState: UserSessionManager
    private lateinit var devicePrefs: VtDevicePreferences
    private lateinit var driverDailyDbHelper: DriverDailyAdapter
    private lateinit var dvirDbHelper: DvirDao
    private lateinit var emailUtil: EmailUtil
    private lateinit var userPrefs: IUserPreferenceUtil
    private lateinit var okHttpHelper: OkHttpHelper

    private val keyOldConfigOrientation = "KEY_OLD_CONFIG_ORIENTATION"
    private val KEY_PREVIOUS_EMAIL_ADDRESSES = "KEY_PREVIOUS_EMAIL_ADDRESSES"

    /**
     * Form parameter names that are sent along with each upload.
     */
    private val emailAddressKey = "email-address"
    private val userIdKey = "user-id"
    private val appNameKey = "app-name"
    private val logDateKey = "log-date"
    private val dvirTimestampKey = "dvir-timestamp"
    private val dvirTypeKey = "dvir-type"

    /**
     * An empty array selects the DVIR path in the send handler; dvirId stays -1 when the intent
     * has no DVIR extra.
     */
    private lateinit var driverDailyIds: LongArray
    private var dvirId: Long = -1
    private lateinit var dialogActivityLayoutInflater: LayoutInflater
    private lateinit var dialog: AlertDialog
    private lateinit var emailAddressET: TextView

    /**
     * Initial text for the address field: the text saved on the last state save, else the intent
     * extra, else empty.
     */
    private lateinit var emailSendTo: String

    override fun onCreate(savedInstanceState: Bundle?) {
        // requestWindowFeature must run before any content is attached, so it comes before
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)

        val appComponent = VtApplication.instance.appComponent
        appState = appComponent.applicationState
        devicePrefs = appComponent.devicePrefs
        driverDailyDbHelper = appComponent.driverDailyDbHelper
        dvirDbHelper = appComponent.dvirDbHelper
        emailUtil = appComponent.emailUtil
        okHttpHelper = appComponent.okHttpHelper

        userPrefs = appState.requireForegroundSession().userPreferenceUtil

        if (savedInstanceState != null) {
            emailSendTo = savedInstanceState.getString(KEY_PREVIOUS_EMAIL_ADDRESSES, "")

            // Rebuild the activity when the saved configuration change was an orientation change
            if ((savedInstanceState.getInt(keyOldConfigOrientation) and ActivityInfo.CONFIG_ORIENTATION) == ActivityInfo.CONFIG_ORIENTATION) {
                recreate()
            }
        } else {
            emailSendTo = intent?.getStringExtra("EXTRA_EMAIL_SEND_TO") ?: ""
        }

        // These are read from the intent on every create, saved state or not, so the selected
        // records persist across recreation.
        driverDailyIds = intent?.getLongArrayExtra("EXTRA_DRIVER_DAILY_IDS") ?: longArrayOf()
        dvirId = intent?.getLongExtra("EXTRA_DVIR_ID", -1) ?: -1

        setUpLayoutInflater()
    }

    override fun onStart() {
        super.onStart()

        // The themed inflater from setUpLayoutInflater gives the dialog view the device theme.
        val binding = dialogActivityLayoutInflater.inflate(R.layout.dialog_send_email, null)

        emailAddressET = binding.findViewById<TextView>(R.id.emailAddressET)!!.apply {
            text = emailSendTo
        }

        // The positive button gets a null listener here, and its real handler is attached after
        // show(). A handler attached that way does not auto-dismiss the dialog, so a validation
        // error leaves it open for editing.
        dialog = AlertDialog.Builder(this)
                .setTitle(R.string.send_email_title)
                .setView(binding)
                .setPositiveButton(R.string.send, null)
                .setNegativeButton(R.string.cancel) { dialogInterface, _ -> dialogInterface.cancel() }
                .create()
                .apply {
                    // Touching outside does nothing, while cancelling through the negative button
                    // or Back finishes the activity.
                    setCanceledOnTouchOutside(false)
                    setOnCancelListener { finish() }
                    show()

                    getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                        var email: CharSequence = emailAddressET.text.toString()
                        val emails: List<String> = email.split(",").filter { email -> !email.isBlank() }

                        // Input made up only of commas or whitespace ends up here, shows an error
                        // on the field and keeps the dialog open.
                        if (emails.isEmpty()) {
                            emailAddressET.apply {
                                error = getString(R.string.error_empty_recipient)
                                requestFocus()
                            }
                            return@setOnClickListener
                        }

                        // The first address that fails validation marks the whole field and stops
                        // the send.
                        for (emailItem in emails) {
                            if (!emailUtil.isValidEmail(emailItem)) {
                                emailAddressET.apply {
                                    error = getString(R.string.error_invalid_recipient)
                                    requestFocus()
                                }
                                return@setOnClickListener
                            }
                        }

                        // Daily ids take precedence, so the DVIR is only sent when no daily ids
                        // were passed.
                        if (driverDailyIds.isNotEmpty()) {
                            sendLogsEmail()
                        } else {
                            sendDvirEmail()
                        }

                        // This toast and finish() happen right after the upload is started. The
                        // outcome arrives later as a second toast from the send method.
                        Toast.makeText(this@SendEmailActivityDialog, getString(R.string.send_email_message), Toast.LENGTH_LONG)
                                .show()

                        this@SendEmailActivityDialog.finish()
                    }
                }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The field text saved here is read back into emailSendTo in onCreate.
        outState.putString(KEY_PREVIOUS_EMAIL_ADDRESSES, emailAddressET.text.toString())
        // The changing-configuration mask is read back in onCreate to decide on recreate().
        outState?.putInt(keyOldConfigOrientation, changingConfigurations)
    }

    override fun onStop() {
        super.onStop()
        // onStart inflates and shows a new dialog each time, so the current one is dismissed on
        // every stop.
        dialog.dismiss()
    }

    /**
     * The font style is layered onto the activity's own theme, while the dialog view inflates
     * through a wrapper carrying the device theme resource.
     */
    private fun setUpLayoutInflater() {
        val activityThemeResId = devicePrefs.themeResId
        val fontResId = devicePrefs.fontStyleResId
        theme.applyStyle(fontResId, true)

        dialogActivityLayoutInflater = LayoutInflater.from(ContextThemeWrapper(this, activityThemeResId))
    }

    /**
     * Each daily id is loaded, its PDF is located in storage and attached as a form part named
     * after the file, and its date is collected. The dates are joined with commas into the
     * log-date parameter, so dailies dated D1 and D2 give "D1,D2".
     */
    private fun sendLogsEmail() {
        Single
                .fromCallable {
                    val params = hashMapOf(userIdKey to userPrefs.userServerId.toString(),
                            emailAddressKey to emailAddressET.text.toString(),
                            appNameKey to getString(R.string.app_name))

                    val requestBodyBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
                    val sj = StringJoiner(",")

                    for (dailyId in driverDailyIds) {
                        // A null lookup throws, which onErrorReturn turns into the generic error
                        // result.
                        val daily = driverDailyDbHelper.findById(dailyId) as IDriverDaily? ?: throw RuntimeException("$tag daily")

                        val pdfFile = File(VtFileUtils.getStorageDir(this), VtFileUtils.getDotLogFileName(daily))

                        sj.add(daily.date.toString())

                        if (pdfFile.exists()) {
                            requestBodyBuilder.addFormDataPart(pdfFile.name, pdfFile.name,
                                    RequestBody.create(OkHttpHelper.MediaTypeFactory.getMediaType(), pdfFile))
                        } else {
                            val error = getString(R.string.error_no_pdf_found_for_certified_log)

                            // One missing PDF aborts the whole send, with nothing uploaded, and
                            // the message names that daily's date.
                            return@fromCallable Optional.of(ErrorResult(String.format(error, daily.date)))
                        }
                    }

                    // The joiner holds every date only when the loop finished without an early
                    // return.
                    params[logDateKey] = sj.toString()

                    val account = appState.requireForegroundSession().account
                    val path = getString(R.string.api_certified_log_send_email)
                    val call = okHttpHelper.buildCall(account, path, requestBodyBuilder.build(), params)

                    // execute() blocks, which is acceptable because subscribeOn moves the callable
                    // onto the IO scheduler.
                    val resp = okHttpHelper.newCall(call).execute()
                    // Closing releases the connection. Only a successful response status counts as
                    // sent.
                    val sent = resp?.isSuccessful == true
                    resp?.close()
                    if (!sent) {
                        return@fromCallable Optional.of(ErrorResult("Unknown error has occurred sending email"))
                    }

                    // An empty Optional means success, and a present one carries the message to
                    // show.
                    Optional.empty<ErrorResult>()
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorReturn { error ->
                    Log.e(tag, "Unknown error has occurred sending email", error)
                    Crashlytics.logException(VtReportErrorException(tag + ":  Unknown error has occurred sending email", error))
                    Optional.of(ErrorResult("Unknown error has occurred sending email"))
                }
                .doOnSuccess { result ->
                    val toastMsg = if (result.isPresent) result.get().errorMessage
                    else getString(R.string.email_successfully_sent)

                    Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show()
                }
                .subscribe()
    }

    /**
     * Same flow as sendLogsEmail for a single DVIR. The form carries one part named "file", plus
     * the start time formatted as ISO millis with Z and the inspection type label in lowercase.
     */
    private fun sendDvirEmail() {
        Single
                .fromCallable {
                    // A DVIR missing from the database throws here and is reported through
                    // onErrorReturn as the generic error.
                    val dvir = dvirDbHelper.findById(dvirId) as Dvir? ?: throw ObjectNotFoundException("$tag DVIR")

                    val params = hashMapOf(userIdKey to userPrefs.userServerId.toString(),
                            emailAddressKey to emailAddressET.text.toString(),
                            dvirTimestampKey to DateTimeParser.isoDateTimeMillisZ.print(dvir.startTime),
                            dvirTypeKey to dvir.inspectionType.getLabel(this).lowercase())

                    // The PDF name is derived from both the foreground account name and the DVIR.
                    val pdfFile = File(VtFileUtils.getStorageDir(this), VtFileUtils.getDvirFileName(appState.requireForegroundSession().accountName, dvir))
                    val requestBodyBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)

                    if (pdfFile.exists()) {
                        requestBodyBuilder.addFormDataPart("file", pdfFile.name,
                                RequestBody.create(OkHttpHelper.MediaTypeFactory.getMediaType(), pdfFile))
                    } else {
                        val error = getString(R.string.error_no_pdf_found_for_certified_dvir)
                        // The message is filled with the lowercase inspection type label from
                        // params.
                        return@fromCallable Optional.of(ErrorResult(String.format(error, params[dvirTypeKey])))
                    }

                    val account = appState.requireForegroundSession().account
                    val path = getString(R.string.api_dvir_report_send_email)
                    val call = okHttpHelper.buildCall(account, path, requestBodyBuilder.build(), params)

                    val resp = okHttpHelper.newCall(call).execute()
                    // Only a successful HTTP status counts as sent, and the response is closed
                    // either way before that is checked.
                    val sent = resp?.isSuccessful == true
                    resp?.close()
                    if (!sent) {
                        return@fromCallable Optional.of(ErrorResult("Unknown error has occurred sending email"))
                    }

                    Optional.empty<ErrorResult>()
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorReturn { error ->
                    Log.e(tag, "Unknown error has occurred sending email", error)
                    Crashlytics.logException(VtReportErrorException("$tag: Unknown error has occurred sending email", error))
                    Optional.of(ErrorResult("Unknown error has occurred sending email"))
                }
                .doOnSuccess { result ->
                    val toastMsg = if (result.isPresent) result.get().errorMessage
                    else getString(R.string.email_successfully_sent)

                    Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show()
                }
                .subscribe()
    }

    /**
     * Holds the user-facing text that doOnSuccess shows when a send did not go through.
     */
    class ErrorResult(val errorMessage: String)

    companion object
}
