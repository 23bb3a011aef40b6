/*
 * Builds a debugging settings screen from the preference_debugging XML and wires each entry to
 * services taken from VtApplication's component. Switches and the speed-threshold list save
 * through the UserPreferenceUtil data store and copy each change into userPrefs calls. Three plain
 * shared-preference keys are forwarded to devicePrefs by onSharedPreferenceChanged. Click handlers
 * open the log, malfunction and data-usage screens, email the log, copy a password, or raise a
 * confirm dialog whose answer arrives in onActivityResult. Dependencies must be set in onCreate
 * before the base class builds the preferences, and the change listener is registered only between
 * onResume and onPause.
 */
package com.solnonia.vtlib.preferences

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.support.v14.preference.MultiSelectListPreference
import android.support.v14.preference.SwitchPreference
import android.support.v7.preference.ListPreference
import android.support.v7.preference.Preference
import android.support.v7.preference.PreferenceFragmentCompat
import android.util.Log
import android.widget.Toast

import com.solnonia.vtlib.R
import com.solnonia.vtlib.app.VtApplication
import com.solnonia.vtlib.authentication.account.AccountGeneral
import com.solnonia.vtlib.crashreports.AppLogger
import com.solnonia.vtlib.crashreports.VtUncaughtExceptionHandler
import com.solnonia.vtlib.dialogs.ConfirmDialog
import com.solnonia.vtlib.model.IUserPreferenceUtil
import com.solnonia.vtlib.model.impl.UserPreferenceUtil
import com.solnonia.vtlib.provider.asset.DriverStatusProvider
import com.solnonia.vtlib.services.service_malfunction.MalfunctionReviewActivity
import com.solnonia.vtlib.util.AccountPropertyReader
import com.solnonia.vtlib.util.EmailUtil
import com.solnonia.vtlib.util.VtFileUtils

import java.net.URLConnection
import java.util.ArrayList

import org.joda.time.Duration

class DebuggingPreferenceFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {

    private lateinit var devicePrefs: VtDevicePreferences
    private lateinit var emailUtil: EmailUtil
    private lateinit var acctPropUtil: AccountPropertyReader
    private lateinit var accountGeneral: AccountGeneral
    private lateinit var userPrefs: IUserPreferenceUtil
    /**
     * Built here rather than taken from the component; it needs appContext, so it is created only
     * after the block above assigns that field.
     */
    private lateinit var driverStatusDbHelper: DriverStatusProvider
    private lateinit var appContext: Context

    override fun onCreate(savedInstanceState: Bundle?) {
        VtApplication.instance.appComponent.let {
            accountGeneral = it.accountGeneral
            acctPropUtil = it.accountPropertyUtil
            devicePrefs = it.devicePrefs
            emailUtil = it.emailUtil

            userPrefs = it.userPreferenceUtil
            appContext = it.applicationContext
        }
        driverStatusDbHelper = DriverStatusProvider(appContext)

        // The base onCreate calls onCreatePreferences, which runs setupPreferences and reads every
        // lateinit field, so all fields must be assigned before this call; reversing the order
        // throws UninitializedPropertyAccessException.
        super.onCreate(savedInstanceState)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preference_debugging, rootKey)
        setupPreferences()
    }

    override fun onResume() {
        super.onResume()
        // Paired with the unregister in onPause, so changes made while the screen is hidden are
        // not forwarded to devicePrefs.
        preferenceScreen.sharedPreferences.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()
        preferenceScreen.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
    }

    private fun setupPreferences() {
        // The features entry is greyed out unless alert-on-violation is set; the flag is read
        // once, so a later change shows only when the screen is rebuilt.
        findPreference(getString(R.string.preference_debugging_features_key))?.run {
            isEnabled = userPrefs.isAlertOnViolation
        }

        findPreference(getString(R.string.preference_debug_view_debug_log))?.onPreferenceClickListener =
            object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(preference: Preference?): Boolean {
                    launchViewDebugLogActivity()
                    return true
                }
            }

        findPreference(getString(R.string.preference_debug_email_debug_log))?.onPreferenceClickListener =
            object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(preference: Preference?): Boolean {
                    launchEmailDebugLogActivity()
                    return true
                }
            }

        findPreference(getString(R.string.preference_malfunction_review_key))?.onPreferenceClickListener =
            object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(preference: Preference?): Boolean {
                    val intent = Intent(appContext, MalfunctionReviewActivity::class.java)
                    startActivity(intent)
                    return true
                }
            }

        findPreference(getString(R.string.preference_debug_review_data_usage_key))?.onPreferenceClickListener =
            object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(preference: Preference?): Boolean {
                    val intent = Intent(appContext, DataUsageReviewActivity::class.java)
                    startActivity(intent)
                    return true
                }
            }

        // The summary names the primary account only when one exists; otherwise the XML summary
        // stays. A click copies that account's unidentified-driver password to the clipboard under
        // a fixed label and confirms with a long toast.
        findPreference(getString(R.string.preference_unidentified_driver_password_key)).apply {
            accountGeneral.primaryAccount?.let { s ->
                val summary = String.format(
                    getString(R.string.copy_unid_password_format),
                    s.name
                )
                setSummary(summary)
            }

            onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(preference: Preference?): Boolean {
                    val password = accountGeneral.getUnidentifiedPassword(accountGeneral.primaryAccount)
                    val clipboardManager =
                        appContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clipData = ClipData.newPlainText("UnidentifiedDriverPassword", password)
                    clipboardManager.setPrimaryClip(clipData)
                    Toast.makeText(
                        appContext,
                        getString(R.string.password_copied_to_clipboard),
                        Toast.LENGTH_LONG
                    ).show()
                    return true
                }
            }
        }

        // The data-store setup below needs userPrefs to be the concrete UserPreferenceUtil; any
        // other IUserPreferenceUtil makes this cast throw ClassCastException.
        val dataStore = (userPrefs as UserPreferenceUtil).dataStore

        (findPreference(getString(R.string.preference_debug_command_alkon_key)) as? SwitchPreference)?.apply {
            // With a data store set, the switch saves through it instead of the default
            // SharedPreferences, so its key does not reach onSharedPreferenceChanged. The listener
            // below copies each toggle into userPrefs: the initial state is read from
            // isPinRequired, and a toggle is written with setAutoSync.
            preferenceDataStore = dataStore
            isChecked = userPrefs.isPinRequired
            onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
                override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
                    userPrefs.setAutoSync(newValue as Boolean)
                    return true
                }
            }
        }

        (findPreference(getString(R.string.preference_debug_log_uncaught_exceptions_key)) as? SwitchPreference)?.apply {
            preferenceDataStore = dataStore
            isChecked = userPrefs.isNotificationsEnabled
            onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
                override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
                    // Besides storing the flag through setRouteVisible, the handler is installed
                    // or removed at once, so crash logging changes without a restart.
                    // requireContext needs the fragment to be attached, which holds while it
                    // handles a change.
                    val enable = newValue as Boolean
                    userPrefs.setRouteVisible(enable)
                    if (enable)
                        VtUncaughtExceptionHandler.install(requireContext())
                    else
                        VtUncaughtExceptionHandler.uninstall()
                    return true
                }
            }
        }

        (findPreference(getString(R.string.preference_enable_edit_driving_time_key)) as? SwitchPreference)?.apply {
            preferenceDataStore = dataStore
            isChecked = userPrefs.isRoundingEnabled
            onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
                override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
                    userPrefs.setEditDrivingTimeEnabled(newValue as Boolean)
                    return true
                }
            }
        }

        (findPreference(getString(R.string.preference_disable_lock_screen_key)) as? SwitchPreference)?.apply {
            preferenceDataStore = dataStore
            isChecked = userPrefs.isPersonalUseAllowed
            onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
                override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
                    userPrefs.setAutoLogout(newValue as Boolean)
                    return true
                }
            }
        }

        // Vehicle movement speed threshold
        (findPreference(getString(R.string.preference_vbus_speed_threshold_aobrd_key)) as? ListPreference)
                ?.apply {
                    // With no active session, the list is disabled and shows the account's
                    // vbusSpeedThresholdAobrd. With a session, it shows and edits pageSize.
                    isEnabled = userPrefs.isSessionActive
                    preferenceDataStore = dataStore
                    value = if (userPrefs.isSessionActive) {
                        userPrefs.pageSize
                            .toString()
                    } else {
                        acctPropUtil.vbusSpeedThresholdAobrd.toString()
                    }

                    onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
                        override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
                            // Changes are stored only during a session. Returning true lets the
                            // list accept the new value even when nothing was stored.
                            if (userPrefs.isSessionActive) {
                                userPrefs.setRefreshInterval(Integer.parseInt(newValue as String))
                            }

                            // The summary is rebuilt from userPrefs and acctPropUtil rather than
                            // from newValue, so it shows whatever they report after
                            // setRefreshInterval.
                            updateVehicleMovementSpeedSummary()
                            return true
                        }
                    }
                }

        // Fills the summary on first load, before any change has fired the listener.
        updateVehicleMovementSpeedSummary()


        (findPreference(getString(R.string.preference_required_vars_key)) as? MultiSelectListPreference)?.apply {
            positiveButtonText = getString(R.string.ok)
            negativeButtonText = getString(R.string.cancel)
        }

        findPreference(getString(R.string.preference_debug_delete_cached_driver_statuses))?.let {
            it.onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(preference: Preference?): Boolean {
                    val dialog = ConfirmDialog.newInstance(
                        getString(R.string.preference_title_confirmation_delete_cached_driver_statuses),
                        getString(R.string.preference_body_confirmation_delete_cached_driver_statuses),
                        null
                    ).apply {
                        // Targeting this fragment with the request code lets onActivityResult
                        // match the dialog's answer; only RESULT_OK with that code deletes
                        // anything.
                        setTargetFragment(this@DebuggingPreferenceFragment, REQUEST_CODE_DELETE_DRIVER_STATUS_CACHE)
                    }
                    dialog.show(fragmentManager, null)
                    return true
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when {
            requestCode == REQUEST_CODE_DELETE_DRIVER_STATUS_CACHE && resultCode == Activity.RESULT_OK -> {
                // Passing the current time as the cutoff targets cached driver statuses older than
                // now for this user's server id.
                driverStatusDbHelper.deleteOlderThan(org.joda.time.DateTime.now(), userPrefs.userServerId)
            }
            else -> {
                // Other request codes, and a cancelled confirmation, go to the base handling.
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    private fun launchViewDebugLogActivity() {
        // Returns quietly when there is no log file, so the click gives no visible feedback.
        val logFile = AppLogger.ErrorReporter.getLogFile() ?: return
        val uri = VtFileUtils.getFileUri(appContext, logFile)
        // Guesses a MIME type from the file extension in the URI; a null result leaves the intent
        // without a type.
        val urlConnection = URLConnection.guessContentTypeFromName(uri.toString())
        val intent = Intent(Intent.ACTION_VIEW).apply {
            // NEW_TASK is needed because the activity is started from the application context, not
            // from an activity. The read grant lets the receiving app open the file URI.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
            setDataAndType(uri, urlConnection)
        }
        // If no installed app handles the intent, a toast is shown instead of letting the
        // exception end the app.
        try {
            appContext.startActivity(intent)
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(
                appContext,
                getString(R.string.error_no_handler_for_file_type),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    private fun launchEmailDebugLogActivity() {
        val logFile = AppLogger.ErrorReporter.getLogFile() ?: return
        val subject = "Debug Log"
        // The body repeats the subject. Recipient arguments are null, and the log file is the only
        // attachment.
        val emailBody = subject

        val attachments = ArrayList<Uri>()
        attachments += VtFileUtils.getFileUri(appContext, logFile)

        emailUtil.sendEmail(
            null, null, subject, emailBody, EmailUtil.plainTextType,
            attachments
        )
    }

    override fun onSharedPreferenceChanged(sharedPref: SharedPreferences, key: String?) {
        // Each branch reads the stored value, falls back to the matching XML default resource, and
        // pushes the result into devicePrefs. Keys not listed here, including others written to
        // the same SharedPreferences, only produce an error log.
        if (key == getString(R.string.preference_is_debug_mode_key)) {
            val b = sharedPref.getBoolean(
                key,
                resources.getBoolean(R.bool.preference_is_debug_mode)
            )
            devicePrefs.setDebugMode(b)
        } else if (key == getString(R.string.preference_debug_vehicle_stationary_timeout_secs_key)) {
            val secondsString = sharedPref.getString(
                key, getString(R.string.preference_debug_vehicle_stationary_timeout_secs)
            )
            // The stored string must be a whole number of seconds; for example, "30" becomes a
            // 30-second Duration. Any other text throws NumberFormatException.
            val timeout = Duration.standardSeconds(secondsString!!.toLong())
            devicePrefs.setVehicleStationaryTimeoutSeconds(timeout)
        } else if (key == getString(R.string.preference_debug_intermediate_event_frequency_min_key)) {
            val frequencyString = sharedPref.getString(
                key, getString(R.string.preference_debug_intermediate_event_frequency_min)
            )
            // A stored "5" becomes standardMinutes(5), a Duration of 300000 ms.
            val frequency = Duration.standardMinutes(frequencyString!!.toLong())
            devicePrefs.setIntermediateEventFrequency(frequency)
        } else {
            Log.e(TAG, "Unknown parameter (need to add): $key")
        }
    }

    private fun updateVehicleMovementSpeedSummary() {
        val pref = findPreference(getString(R.string.preference_vbus_speed_threshold_aobrd_key))
        val units = userPrefs.odometerUnits
        // Uses the same session test as the list's value, so the summary and the selected entry
        // come from the same source.
        val threshold =
            if (userPrefs.isSessionActive) userPrefs.pageSize else acctPropUtil.vbusSpeedThresholdAobrd
        val summaryFormat = getString(R.string.speed_threshold_summary)

        // The threshold fills the first placeholder of speed_threshold_summary and units.label
        // fills the second. For example, a session pageSize of 5 is formatted with 5 and the
        // odometer unit label.
        pref?.summary = String.format(summaryFormat, threshold, units.label)
    }

    companion object {
        private const val TAG = "DebuggingPreferenceFragment"
        /**
         * Must equal the code passed to setTargetFragment; onActivityResult compares against it to
         * recognise the delete confirmation.
         */
        private const val REQUEST_CODE_DELETE_DRIVER_STATUS_CACHE = 1
    }
}
