package com.solnonia.vtlib.preferences

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.view.MotionEventCompat
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import com.solnonia.vtlib.R
import com.solnonia.vtlib.util.AppUtils
import com.solnonia.vtlib.util.BaseUserFragment
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class AboutPreferenceFragment : BaseUserFragment(), View.OnTouchListener {

    private lateinit var devicePrefs: VtDevicePreferences
    /**
     * Counts taps in a row. Each tap restarts the reset timer, so any gap longer than three
     * seconds starts the count again.
     */
    private var tapCounter = 0
    /**
     * The one pending reset. It is disposed on every new tap, so only the timer from the latest
     * tap can zero the count.
     */
    private var counterTimer: Disposable? = null
    /**
     * Kept so the next tap can cancel it, which stops countdown toasts from queuing behind each
     * other.
     */
    private var toast: Toast? = null
    private val MAX_TAP_COUNT = 7

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        devicePrefs = appComponent.devicePrefs
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.about_preference_fragment, container, false)
        val versionTv = view.findViewById<TextView>(R.id.versionNumber)!!
        val summaryTv = view.findViewById<TextView>(R.id.contactSummaryTv)!!
        val copyrightTv = view.findViewById<TextView>(R.id.copyrightTV)!!

        val contactSummary = appContext.getString(R.string.contact_summary)
        val versionString = AppUtils.getAppVersionName(appContext)

        if (!TextUtils.isEmpty(versionString)) {
            val versionFormat = resources.getString(R.string.version_format)
            val versionFormatted = String.format(versionFormat, versionString)
            versionTv.text = versionFormatted
        } else {
            versionTv.visibility = View.GONE
        }
        if (!TextUtils.isEmpty(contactSummary)) {
            summaryTv.text = contactSummary
            summaryTv.visibility = View.VISIBLE
        }

        versionTv.setOnTouchListener(this)
        copyrightTv.setOnTouchListener(this)

        return view
    }

    /**
     * Only ACTION_DOWN is counted. The method always returns false, so it never consumes the
     * event.
     */
    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        when (MotionEventCompat.getActionMasked(motionEvent)) {
            MotionEvent.ACTION_DOWN -> {
                // Once debugging is shown, taps are ignored and no timer or toast is started.
                if (devicePrefs.isShowDebuggingPreference) {
                    return false
                }

                counterTimer?.dispose()
                toast?.cancel()

                tapCounter += 1

                //if the user taps the version or copyright field 7 times enable debugging preferences
                if (tapCounter == MAX_TAP_COUNT) {
                    // The seventh tap saves the flag and recreates the host activity. The cast
                    // throws if the host is not an AppPreferencesActivity.
                    devicePrefs.setShowDebuggingPreference(true)
                    (activity as AppPreferencesActivity).recreate()
                    val snack = Toast.makeText(
                        appContext,
                        getString(R.string.debugging_is_now_enabled),
                        Toast.LENGTH_SHORT
                    )
                    snack.show()
                    toast = snack
                } else if (tapCounter > 2) {
                    //show countdown
                    val countdownText = getString(R.string.taps_to_enable_debugging)
                    // The number shown is the taps left. For example, tap 3 shows 7 - 3 = 4 and
                    // tap 6 shows 1.
                    val snack = Toast.makeText(
                        appContext,
                        String.format(countdownText, MAX_TAP_COUNT - tapCounter),
                        Toast.LENGTH_SHORT
                    )
                    snack.show()
                    toast = snack
                }

                //clear the counter after 3 seconds
                if (tapCounter < MAX_TAP_COUNT) {
                    // Posting to the main looper runs the reset on the UI thread, the same thread
                    // as onTouch. No timer is armed on the seventh tap, so the count stays at 7.
                    counterTimer = Observable.timer(3L, TimeUnit.SECONDS, Schedulers.from { r -> Handler(Looper.getMainLooper()).post(r) }).subscribe(Consumer<Long> {
                        tapCounter = 0
                    })
                }
            }
        }

        return false
    }
}
