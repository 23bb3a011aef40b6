/*
 * Lets a driver pick a new duty status, with a note, an odometer reading and a location, and hands
 * the result to a presenter for saving. On creation the dialog pre-fills a shared
 * DutyStatusChangeModel with odometer, GPS and location data from app state. It hides status
 * buttons the account or user may not use, and greys out the one matching the current status. Text
 * watchers and the radio listener write each user edit back into the same model. Save passes
 * control to the presenter, which reports problems back through the View2 methods at the end of
 * the class.
 */
package com.solnonia.drivertraq.dialogs.dutystatus

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import com.solnonia.drivertraq.dialogs.BaseDialogFragment
import com.solnonia.hos.calculation.FormatUtils
import com.solnonia.hos.calculation.UnitConversions
import com.solnonia.hos.model.impl.Country
import com.solnonia.hos.model.impl.EventType
import com.solnonia.hos.model.impl.HosException
import com.solnonia.hos.model.impl.OdometerSource
import com.solnonia.hos.model.impl.OdometerUnits
import com.solnonia.hos.model.impl.RegulationMode
import com.solnonia.vtlib.R
import com.solnonia.vtlib.di.component.AppComponent
import com.solnonia.vtlib.dialogs.ConfirmDialog
import com.solnonia.vtlib.dialogs.ErrorMessageDialog
import com.solnonia.vtlib.dialogs.MessageDialog
import com.solnonia.vtlib.events.VbusDataHolder
import com.solnonia.vtlib.preferences.VtDevicePreferences
import com.solnonia.vtlib.util.VbusServiceManager
import com.solnonia.vtlib.util.OdometerCalculator
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import org.greenrobot.eventbus.EventBus
import java.util.Locale

/**
 * The view injects its presenter and model and must run injectComponent before onCreateDialog,
 * because onCreateDialog writes to the model straight away.
 */
class DutyStatusChangeDialog : BaseDialogFragment(), DutyStatusChangeContract.View2 {
    lateinit var dutyStatusChangePresenter: DutyStatusChangeContract.Presenter

    /**
     * The model is shared with the presenter: this class fills it in, and the presenter reads it
     * when onSave is called.
     */
    lateinit var model: DutyStatusChangeModel

    // Views
    private lateinit var statusRadioGroup1: RadioGroup
    /**
     * The three groups act as one choice set; checkedChangeListener clears the other two whenever
     * one gets a selection.
     */
    private lateinit var statusRadioGroup2: RadioGroup
    private lateinit var statusRadioGroup3: RadioGroup
    private lateinit var noteEt: EditText
    private lateinit var odometerEt: EditText
    private lateinit var locationEt: EditText
    private lateinit var latitudeTV: TextView
    private lateinit var longitudeTV: TextView
    private lateinit var distLastGpsFixTV: TextView
    private lateinit var saveBtn: Button
    private lateinit var cancelBtn: Button

    private lateinit var devicePrefs: VtDevicePreferences

    /**
     * This is set in onAttach from device preferences and only controls whether the
     * latitude/longitude row is shown.
     */
    private var debugMode = false
    /**
     * This flag starts false so that the first location text change equal to model.location is
     * treated as a programmatic fill, not a user edit.
     */
    private var ignoreLocationChange = false
    private lateinit var odometerUnit: OdometerUnits
    /**
     * These flags hold the active special driving mode; each one overrides which button
     * disableCurrentStatusButton greys out.
     */
    private var personalUse = false
    private var yardMoves = false
    /**
     * This is the pending reverse-geocode subscription, and it is disposed once the user edits the
     * location or the view is destroyed.
     */
    private var locationGeocodeDisposable: Disposable? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val b = AlertDialog.Builder(requireContext())
        val inflater = requireActivity().layoutInflater
        val v = inflater.inflate(R.layout.duty_status_change_dialog, null)

        // This is null when newInstance got no previous event type, because the key is then never
        // stored.
        model.previousEventType = arguments?.getSerializable(KEY_EVENT_TYPE) as EventType?
        odometerUnit = userPreferenceUtil.odometerUnits
        personalUse = userPreferenceUtil.isPersonalConveyance
        yardMoves = userPreferenceUtil.isYardMovesActive

        statusRadioGroup1 = v.findViewById(R.id.statusRadioGroup1)
        statusRadioGroup2 = v.findViewById(R.id.statusRadioGroup2)
        statusRadioGroup3 = v.findViewById(R.id.statusRadioGroup3)
        statusRadioGroup1.setOnCheckedChangeListener(checkedChangeListener)
        statusRadioGroup2.setOnCheckedChangeListener(checkedChangeListener)
        statusRadioGroup3.setOnCheckedChangeListener(checkedChangeListener)
        noteEt = v.findViewById(R.id.noteET)
        odometerEt = v.findViewById(R.id.odometerET)
        locationEt = v.findViewById(R.id.locationET)
        latitudeTV = v.findViewById(R.id.latitudeET)
        longitudeTV = v.findViewById(R.id.longitudeET)
        distLastGpsFixTV = v.findViewById(R.id.distSinceLastGpsFixET)
        saveBtn = v.findViewById(R.id.changeStatusSaveBtn)
        cancelBtn = v.findViewById(R.id.changeStatusCancelBtn)

        // Save stays disabled until the first radio selection sets model.eventType.
        saveBtn.isEnabled = false

        // Buttons must be hidden and disabled before populateModel and setupViews read the model
        // and flags set above.
        hideUnavailableEvents(v)
        disableCurrentStatusButton(v)

        populateModel()

        setupViews(v)

        return b.setView(v).create()
    }


    private fun hideUnavailableEvents(v: View) {
        val latLonLL = v.findViewById<LinearLayout>(R.id.latlonLL)
        if (debugMode) {
            latLonLL.visibility = View.VISIBLE
        } else {
            latLonLL.visibility = View.GONE
        }

        if (!userSession.isSubscribed) {
            // Driving is offered only to subscribed users.
            val button = v.findViewById<Button>(R.id.drivingEventCv)
            button.visibility = View.GONE
        }
        // Personal use and yard moves each need both the account property and the user preference
        // to be on.
        if (!acctPropUtils.isPersonalUseAllowed || !userPreferenceUtil.isPersonalUseAllowed) {
            val button = v.findViewById<Button>(R.id.personalUseCv)
            button.visibility = View.GONE
        }
        if (!acctPropUtils.isYardMovesAllowed || !userPreferenceUtil.isAuthorizedYardMoves) {
            val button = v.findViewById<Button>(R.id.yardMovesCv)
            button.visibility = View.GONE
        }
        // Waiting-at-well shows only if the user holds one of the two oil-field HOS exceptions.
        if (!userPreferenceUtil.hosExceptions.contains(HosException.CanOilWellServicePermit) &&
                !userPreferenceUtil.hosExceptions.contains(HosException.OilFieldOperations)) {
            val button = v.findViewById<Button>(R.id.waitingAtWellEventCv)
            button.visibility = View.GONE
        }
    }

    private fun disableCurrentStatusButton(v: View) {
        val previousEvent = model.previousEventType
        // -1 is View.NO_ID, so findViewById returns null for event types not listed, and no button
        // is disabled.
        var viewId = -1
        when (previousEvent) {
            EventType.OffDuty -> viewId = R.id.offDutyEventCv
            EventType.Sleeper -> viewId = R.id.sleeperEventCv
            EventType.Driving -> viewId = R.id.drivingEventCv
            EventType.OnDuty -> viewId = R.id.onDutyEventCv
            EventType.WaitingAtSite -> viewId = R.id.waitingAtWellEventCv
            else -> {}
        }

        var button: Button? = v.findViewById(viewId)
        // Yard moves is checked last, so it wins if both special modes are active; either one
        // replaces the plain status button.
        if (personalUse) {
            button = v.findViewById(R.id.personalUseCv)
        }
        if (yardMoves) {
            button = v.findViewById(R.id.yardMovesCv)
        }

        button?.let {
            it.isEnabled = false
            it.setTextColor(Color.GRAY)
        }
    }

    private fun populateModel() {
        val odometerKm: Double
        // Once the vehicle bus has been started, the odometer comes from the sticky VbusDataHolder
        // event, tagged GPS for an active asset and ECU otherwise. If not, the asset status total
        // is used as a manual reading, and a missing value becomes 0.0 in either case.
        if (devicePrefs.isVbusPreviouslyStarted) {
            val asset = appState.selectedAsset
            val assetActive = asset?.isActive ?: false
            model.odometerSource = if (assetActive) OdometerSource.GPS else OdometerSource.ECU
            odometerKm = EventBus.getDefault().getStickyEvent(VbusDataHolder::class.java).vbusData.odometer ?: 0.0
        } else {
            model.odometerSource = OdometerSource.Manual
            odometerKm = appState.getAssetStatus()?.totalOdometerKm ?: 0.0
        }
        // model.odometerKm holds the raw kilometre value; setupViews adds the asset offset only
        // for display.
        model.odometerKm = odometerKm

        val lastKnownLocation = appState.location
        model.setGpsSource(lastKnownLocation.gpsSource)
        model.latitude = lastKnownLocation.latitude
        model.longitude = lastKnownLocation.longitude

        // Outside Canada a location name is built synchronously, unless the asset is in AOBRD mode
        // with AOBRD geocoding enabled. In Canada, or in that AOBRD case, the field starts empty
        // and is filled by an asynchronous reverse geocode.
        if (userPreferenceUtil.country != Country.Canada &&
                (appState.selectedAsset?.regulationMode != RegulationMode.AOBRD || !acctPropUtils.isAobrdGeocodeEnabled)) {
            model.location = lastKnownLocation.getLocationName(userPreferenceUtil.isPersonalConveyance, userPreferenceUtil.odometerUnits)
        } else {
            model.location = ""
            locationGeocodeDisposable =
                    lastKnownLocation.reverseGeocode(userPreferenceUtil.odometerUnits)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe {
                                // The result is delivered on the main thread, so the EditText can
                                // be updated here; the location watcher skips this echo once
                                // because the text matches model.location.
                                model.location = it.address
                                locationEt.setText(model.location)
                            }
        }

        model.distLastGpsFixKm = lastKnownLocation.distanceKm
    }

    private fun setupViews(v: View) {
        // The note is also copied again on Save, so the model holds the final text even if this
        // watcher missed a change.
        noteEt.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                model.note = noteEt.text.toString()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable?) {

            }
        })

        latitudeTV.text = FormatUtils.INSTANCE.formatDoubleWithCodes(model.latitude, personalUse)
        longitudeTV.text = FormatUtils.INSTANCE.formatDoubleWithCodes(model.longitude,
                personalUse)
        // The text is set before the watcher is attached, so this initial fill does not trigger
        // it.
        locationEt.setText(model.location)
        locationEt.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // The first change that equals the model value (trimmed) is skipped once and sets
                // the flag; every later change counts as a user edit.
                if (!ignoreLocationChange &&
                        model.location == s.toString().trim { it <= ' ' }) {
                    ignoreLocationChange = true
                    return
                }

                // A typed location replaces both coordinates with UnitConversions.thousandOne,
                // unless either coordinate already equals UnitConversions.thousandTwo.
                if (model.latitude != UnitConversions.thousandTwo &&
                        model.longitude != UnitConversions.thousandTwo) {
                    model.longitude = UnitConversions.thousandOne
                    model.latitude = UnitConversions.thousandOne

                    latitudeTV.text = FormatUtils.INSTANCE
                            .formatDoubleWithCodes(model.latitude, personalUse)
                    longitudeTV.text = FormatUtils.INSTANCE.formatDoubleWithCodes(
                            model.longitude, personalUse)
                }

                model.location = locationEt.text.toString()
                ignoreLocationChange = true
                // Disposing here keeps a late geocode result from overwriting what the user typed.
                locationGeocodeDisposable?.dispose()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable) {

            }
        })

        // The displayed reading is the raw kilometres plus the selected asset's offset, converted
        // to the user's unit.
        val relativeOdometerReading = OdometerCalculator.addAssetOffset(model.odometerKm, appState.selectedAsset)
        val odometerReading = VbusServiceManager.convertOdometer(relativeOdometerReading, OdometerUnits.KILOMETERS, odometerUnit)

        val color = VbusServiceManager.resolveThemeAttribute(requireActivity(), R.attr.colorPrimary)
        // mutate() keeps the colour filter from spreading to other buttons that share the same
        // background drawable.
        val b = saveBtn.background.mutate()
        b.setColorFilter(color, PorterDuff.Mode.SRC)

        // The reading is rounded for display, so 1234.6 appears as "1235".
        odometerEt.setText(Math.round(odometerReading).toString())
        odometerEt.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The comparison is against the unrounded reading, so any edit whose parsed value
                // differs switches the source to Manual and stores a relative kilometre value.
                // Text that does not parse, such as an empty field, stores NaN.
                if (odometerReading != s.toString().toDoubleOrNull()) {
                    val odometerStr = odometerEt.text
                    val odometerValue = odometerStr.toString().toDoubleOrNull()
                    model.odometerSource = OdometerSource.Manual
                    model.odometerKm =
                            if (odometerValue == null) Double.NaN
                            else OdometerCalculator.toRelativeOdometer(odometerValue, odometerUnit, appState.selectedAsset)

                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
        v.findViewById<TextView>(R.id.odometerUnitTV).text = odometerUnit.getLabel()

        // One decimal place, so 12.34 in the user's unit shows as "12.3" followed by the unit
        // label.
        distLastGpsFixTV.text = String.format(Locale.getDefault(), "%.1f%s",
                VbusServiceManager.convertOdometer(model.distLastGpsFixKm, OdometerUnits.KILOMETERS,
                        odometerUnit),
                odometerUnit.getLabel())
    }

    override fun injectComponent(applicationComponent: AppComponent) {
        applicationComponent.dutyStatusChangeComponentBuilder()
                .view(this).build().inject(this)
    }

    override fun onStart() {
        super.onStart()

        // Buttons are wired here rather than in onCreateDialog because they need the created
        // AlertDialog; with no dialog nothing is wired.
        val d = getDialog() as AlertDialog? ?: return

        saveBtn.setOnClickListener {
            model.note = noteEt.text.toString()
            // Switching to Driving while holding the NotCmv exception needs confirmation first.
            // Only a positive answer saves, and any other answer leaves this dialog open.
            if (model.eventType == EventType.Driving &&
                    userPreferenceUtil.hosExceptions.contains(HosException.NotCmv)) {
                val dialog = ConfirmDialog.newInstance(
                        appContext.getString(R.string.warning),
                        appContext.getString(R.string.confirm_remove_not_cmv_exception),
                        null)
                dialog.setListener(object : ConfirmDialog.AlertDialogListener {
                    override fun onPositiveClick(dialog: DialogFragment) {
                        dutyStatusChangePresenter.onSave()
                        d.dismiss()
                    }

                    override fun onNegativeClick(dialog: DialogFragment) {

                    }

                    override fun onNeutralClick(dialog: DialogFragment) {

                    }
                })

                dialog.show(requireFragmentManager(), null)
            } else {
                dutyStatusChangePresenter.onSave()
                d.dismiss()
            }
        }

        cancelBtn.setOnClickListener {
            d.cancel()
        }
    }

    /**
     * radioListening blocks re-entry, because clearCheck on the other groups calls this listener
     * again, with -1 as the checked id.
     */
    private val checkedChangeListener = object : RadioGroup.OnCheckedChangeListener {
        private var radioListening = true

        override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
            if (checkedId != -1 && radioListening) {
                radioListening = false
                if (!saveBtn.isEnabled) {
                    saveBtn.isEnabled = true
                }

                when (group) {
                    statusRadioGroup1 -> {
                        statusRadioGroup2.clearCheck()
                        statusRadioGroup3.clearCheck()
                    }
                    statusRadioGroup2 -> {
                        statusRadioGroup1.clearCheck()
                        statusRadioGroup3.clearCheck()
                    }
                    statusRadioGroup3 -> {
                        statusRadioGroup1.clearCheck()
                        statusRadioGroup2.clearCheck()
                    }
                }

                // Any id not in this list sets eventType to null.
                model.eventType = when (checkedId) {
                    R.id.offDutyEventCv -> EventType.OffDuty
                    R.id.sleeperEventCv -> EventType.Sleeper
                    R.id.drivingEventCv -> EventType.Driving
                    R.id.onDutyEventCv -> EventType.OnDuty
                    R.id.waitingAtWellEventCv -> EventType.WaitingAtSite
                    R.id.personalUseCv -> EventType.PersonalUse
                    R.id.yardMovesCv -> EventType.YardMoves
                    else -> null
                }
                radioListening = true
            }
        }
    }

    override fun onDestroyView() {
        // Disposed before the view goes away, so the geocode callback cannot write to a destroyed
        // EditText.
        locationGeocodeDisposable?.dispose()
        super.onDestroyView()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // onAttach runs before onCreateDialog, so devicePrefs and debugMode are ready when
        // populateModel and hideUnavailableEvents read them.
        devicePrefs = appComponent.devicePrefs
        debugMode = devicePrefs.isDebugMode
    }

    override fun showDrivingError() {
        // The driving and no-session errors are shown only while the fragment is resumed; the
        // odometer warning and the general error message below are shown unconditionally.
        if (isResumed) {
            MessageDialog.newInstance(
                    getString(R.string.error_invalid_event_title),
                    getString(R.string.duty_history_driving_invalid),
                    getString(android.R.string.ok),
                    null).show(requireFragmentManager(), null)
        }
    }

    override fun showOdometerWarning() {
        MessageDialog.newInstance(
                getString(R.string.warning_log_certification_title),
                getString(R.string.warning_log_certification),
                null,
                null)
                .show(requireFragmentManager(), "LogCertificationReminder")
    }

    override fun showErrorMessage(message: String) {
        ErrorMessageDialog.newInstance(message)
                .show(requireFragmentManager(), "ErrorDialog")
    }

    override fun showNoSessionError() {
        if (isResumed) {
            MessageDialog.newInstance(getString(R.string.error),
                    getString(R.string.error_select_vehicle_first),
                    getString(android.R.string.ok),
                    null).show(requireFragmentManager(), null)
        }
    }

    companion object {
        private const val KEY_EVENT_TYPE = "eventType"

        /**
         * Passing null leaves the argument key absent, so no status button is disabled unless a
         * special driving mode is active.
         */
        fun newInstance(previousEventType: EventType?): DutyStatusChangeDialog {
            val b = Bundle()
            previousEventType?.let {
                b.putSerializable(KEY_EVENT_TYPE, it)
            }

            val f = DutyStatusChangeDialog()
            f.arguments = b

            return f
        }
    }
}
