/*
 * Lets a driver create a new duty-status event for one log day, or modify, deactivate or
 * reactivate an existing one. onCreateDialog reads the fragment arguments and loads the daily. It
 * then fills the shared fields, either from the current vehicle, odometer and location (create) or
 * from the stored history record (modify), and builds the views and both spinners. onStart wires
 * the dialog buttons, so that validation can keep the dialog open. The arrow buttons, the time
 * picker and a once-a-minute handler callback all move the shared timestamp, and each move
 * refreshes the time controls and spinners. On OK, save reads the edit fields back into that state
 * and routes to saveNewEvent or saveModifiedEvent, and results go to the first
 * HistoryChangeDialogListener found.
 */
package com.solnonia.drivertraq.dialogs

import android.annotation.SuppressLint
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.text.format.DateFormat
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast

import com.solnonia.drivertraq.certify.EventTypeSpinnerAdapter
import com.solnonia.geo.StateBoundariesUtil
import com.solnonia.hos.model.IAsset
import com.solnonia.hos.model.IDriverDaily
import com.solnonia.hos.model.IDriverHistory
import com.solnonia.hos.model.impl.Country
import com.solnonia.hos.model.impl.EventType
import com.solnonia.hos.model.impl.GpsSource
import com.solnonia.hos.model.impl.HosException
import com.solnonia.hos.model.impl.OdometerSource
import com.solnonia.hos.model.impl.OdometerUnits
import com.solnonia.hos.model.impl.RecordOrigin
import com.solnonia.hos.model.impl.RecordStatus
import com.solnonia.hos.model.impl.RegulationMode
import com.solnonia.hos.clock.TimeFormatter
import com.solnonia.hos.calculation.DailyHosRules
import com.solnonia.hos.calculation.FormatUtils
import com.solnonia.hos.calculation.UnitConversions
import com.solnonia.vtlib.R
import com.solnonia.vtlib.app.UserSessionManager
import com.solnonia.vtlib.dialogs.ConfirmDialog
import com.solnonia.vtlib.dialogs.ErrorMessageDialog
import com.solnonia.vtlib.dialogs.MessageDialog
import com.solnonia.vtlib.commands.ConnectionEventWriter
import com.solnonia.vtlib.commands.log.RemoveExceptionsEvent
import com.solnonia.vtlib.commands.driver.DriverClearYardMovesEvent
import com.solnonia.vtlib.commands.driver.DriverLocationEvent
import com.solnonia.vtlib.commands.driver.DriverLoginEvent
import com.solnonia.vtlib.commands.driver.DriverYardMoveEvent
import com.solnonia.vtlib.commands.driver.NoteEvent
import com.solnonia.vtlib.events.VbusDataHolder
import com.solnonia.vtlib.model.impl.DriverHistory
import com.solnonia.vtlib.preferences.VtDevicePreferences
import com.solnonia.vtlib.sync.model.SyncType
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager
import com.solnonia.vtlib.util.AssetManager
import com.solnonia.vtlib.util.DriverDailyManager
import com.solnonia.vtlib.util.HistoryUtils
import com.solnonia.vtlib.util.OdometerCalculator
import com.solnonia.vtlib.util.VbusServiceManager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.util.EnumSet
import java.util.Locale

import org.greenrobot.eventbus.EventBus
import org.joda.time.DateTime
import org.joda.time.LocalDate
import org.joda.time.LocalTime
import org.joda.time.Period
import org.joda.time.format.PeriodFormatterBuilder

/**
 * Dialog fragment that also listens to its own spinners, checkboxes and time picker, so every UI
 * change lands in one of the override methods below and updates the shared fields. Instances must
 * come from createNewEvent or modifyExisting, because onCreateDialog throws when arguments are
 * missing.
 */
open class HistoryChangeDialog : BaseDialogFragment(), TimePickerDialog.OnTimeSetListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {

    private lateinit var daily: IDriverDaily
    /**
     * Assigned only in modify mode. Reads of it elsewhere sit behind a MODIFY_EXISTING_EVENT check
     * or the neutral button, which only modify mode labels.
     */
    private lateinit var history: IDriverHistory
    private lateinit var equipmentUtil: AssetManager
    /**
     * Set from the trimmed note field inside save before either save path reads it.
     */
    private lateinit var note: String
    private var driverHistoryVehicle: IAsset? = null
    /**
     * The event time being edited. The arrows, the time picker and the minute runnable each
     * replace it, and updateTimeControls renders it.
     */
    private lateinit var timestamp: DateTime
    private lateinit var editDate: LocalDate
    private lateinit var eventType: EventType
    private var gpsSource: GpsSource = GpsSource.EITHER_DEVICE
    /**
     * NaN until the create or modify branch copies real coordinates. A location text edit replaces
     * both with UnitConversions.thousandOne.
     */
    private var latitude: Double = Double.NaN
    private var longitude: Double = Double.NaN
    /**
     * Switched to Manual as soon as the odometer text stops matching the value first shown.
     */
    private var odometerSource: OdometerSource = OdometerSource.Manual
    private lateinit var locationEt: EditText
    private lateinit var latitudeTV: TextView
    private lateinit var longitudeTV: TextView
    private lateinit var noteEt: EditText
    private lateinit var eventTimeTV: TextView
    private lateinit var devicePrefs: VtDevicePreferences
    private lateinit var odometerUnit: OdometerUnits
    /**
     * Create mode: the first computed timestamp. Modify mode: the record's endTimestamp. save
     * passes it with timestamp to HistoryUtils.isDrivingAt.
     */
    private var timeStart: DateTime = DateTime.now()
    /**
     * When true, the edit-reason row is shown and, on ELD assets, required. It also becomes the
     * driverEdited flag of a modified record. It is false for a new event at the current minute.
     */
    private var editedAfterCreation: Boolean = false
    private var isPersonalUse: Boolean = false
    private var isYardMoves: Boolean = false
    private var isNonCmvException: Boolean = false
    /**
     * Gates the time arrows, time field, location, odometer, checkboxes, event-type spinner and
     * neutral button in updateEnabledStates.
     */
    private var isDriverEditingEnabled: Boolean = true
    private var listener: HistoryChangeDialogListener? = null

    private lateinit var reasonSpinner: Spinner
    private lateinit var historySpinner: Spinner
    private lateinit var odometerEt: EditText
    private lateinit var arrowLeftIb: Button
    private lateinit var arrowRightIb: Button
    private lateinit var changeType: ChangeType
    private lateinit var durationTV: TextView
    private lateinit var neutralButton: Button

    private lateinit var driverDailyUtil: DriverDailyManager
    private lateinit var stateBoundariesUtil: StateBoundariesUtil
    private lateinit var syncHelper: SyncRequestManager
    /**
     * Becomes true after the first change to the location text, so only the first change can be
     * absorbed as the programmatic fill.
     */
    private var locationLoaded = false
    private lateinit var location: String
    /**
     * Raw kilometres without the asset offset; the odometer field shows the offset and
     * unit-converted value.
     */
    private var odometerKm: Double = 0.0
    private lateinit var logStartTime: DateTime
    /**
     * Last millisecond of the log day: for a day starting at 00:00 this is 23:59:59.999 of the
     * same calendar day.
     */
    private lateinit var logEndTime: DateTime

    private lateinit var eldEventActions: ConnectionEventWriter
    private lateinit var editReasonAdapter: ArrayAdapter<String>
    private lateinit var editReasonFieldWrapper: LinearLayout
    private lateinit var handler: Handler

    private var isDebuggingEnabled = false

    /**
     * Pending reverse-geocode subscription. It is disposed when the user edits the location and in
     * onDetach, so a late result cannot overwrite typed text.
     */
    private var eldPosReverseGeocodeSubscriber: Disposable? = null

    private lateinit var personalUseCb: CheckBox
    private lateinit var yardMovesCb: CheckBox

    /**
     * Bundle key for the reason selected in the spinner, restored in onCreateDialog after
     * recreation.
     */
    private val ARG_LAST_SELECTED_EDIT_REASON = "ARG_LAST_SELECTED_EDIT_REASON"
    /**
     * Fragment tag used both to show the free-text reason dialog and to detect that one is already
     * open.
     */
    private val EDIT_REASON_DIALOG_TAG = "EditReasonDialog"

    /**
     * Base choices for the event-type spinner. populateHistorySpinner drops, adds or appends
     * entries per call and never changes this array.
     */
    private val eventTypeValues = arrayOf(EventType.OffDuty, EventType.Sleeper, EventType.Driving, EventType.OnDuty)

    /**
     * Keeps a "now" event ticking: it resets timestamp to the current time, redraws, and schedules
     * itself again for the next minute boundary.
     */
    private val startTimeMinuteUpdateRunnable = {
        timestamp = DateTime.now()
        updateTimeControls()
        scheduleMinuteUpdate()
    }

    /**
     * Resolves collaborators and preferences before onCreateDialog, which depends on all of these
     * being assigned.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        devicePrefs = appComponent.devicePrefs
        driverDailyUtil = appComponent.driverDailyUtil
        eldEventActions = ConnectionEventWriter(userSession)
        equipmentUtil = appComponent.equipmentUtil
        isDebuggingEnabled = devicePrefs.isDebugMode()
        // The unit used for every odometer and distance display and for converting the entered
        // odometer back to km.
        odometerUnit = userPreferenceUtil.odometerUnits
        stateBoundariesUtil = appComponent.stateBoundariesUtil
        syncHelper = appComponent.syncHelper
    }

    override fun onDetach() {
        super.onDetach()
        // Stops the minute ticker. handler is assigned in onCreateDialog, so this relies on the
        // dialog having been created.
        handler.removeCallbacksAndMessages(null)
        eldPosReverseGeocodeSubscriber?.dispose()
    }

    @SuppressLint("StringFormatInvalid")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = requireActivity().layoutInflater
        @SuppressLint("InflateParams")
        val view = inflater.inflate(R.layout.dialog_drivertraq_history_change, null)

        // Both factory methods set arguments; a bare constructor call fails here.
        val args = arguments ?: throw IllegalArgumentException("Arguments required")
        // A blank date string means today as computed by hosAlgorithm. Otherwise the ISO text
        // written by newInstance is parsed back.
        editDate = if (((args.getSerializable(ARG_EDIT_DATE) as String?).isNullOrBlank()))
            hosAlgorithm.toLocalDate(DateTime.now())
        else
            LocalDate.parse(args.getSerializable(ARG_EDIT_DATE) as String?)

        handler = Handler()

        changeType = (args.getSerializable(ARG_CHANGE_TYPE) as ChangeType?) ?: ChangeType.CREATE_NEW_EVENT

        // The daily decides the log-day window; both time arrows clamp timestamp to it.
        daily = hosAlgorithm.getDailyForDate(editDate)
        logStartTime = daily.startTime
        logEndTime = logStartTime.plusDays(1).minus(1L)

        locationEt = view.findViewById(R.id.locationET)
        noteEt = view.findViewById(R.id.noteET)

        arrowLeftIb = view.findViewById(R.id.arrow_leftIB)
        arrowLeftIb.setOnClickListener(leftArrowClick)
        arrowRightIb = view.findViewById(R.id.arrow_rightIB)
        arrowRightIb.setOnClickListener(rightArrowClick)
        durationTV = view.findViewById(R.id.editOnGridDurationHandleTV)
        eventTimeTV = view.findViewById(R.id.event_timeTV)
        eventTimeTV.setOnClickListener { showTimePicker() }
        editReasonFieldWrapper = view.findViewById(R.id.editReasonFieldWrapper)
        reasonSpinner = view.findViewById(R.id.history_change_reasonSP)
        // Starts empty; populateReasonSpinner fills it once lastEditReason is known.
        editReasonAdapter = ArrayAdapter(activity!!, R.layout.lesspadding_spinner_item, mutableListOf())
        reasonSpinner.adapter = editReasonAdapter
        reasonSpinner.onItemSelectedListener = this

        historySpinner = view.findViewById(R.id.history_changeSP)
        historySpinner.onItemSelectedListener = this

        personalUseCb = view.findViewById(R.id.personalConveyanceCB)
        yardMovesCb = view.findViewById(R.id.yardMoves)

        latitudeTV = view.findViewById(R.id.latitudeET)
        longitudeTV = view.findViewById(R.id.longitudeET)
        val distSinceLastGpsFixET = view.findViewById<TextView>(R.id.distSinceLastGpsFixET)
        // Raw coordinates and distance since the last fix are shown only in debug mode.
        view.findViewById<LinearLayout>(R.id.latlonLL).visibility = if (isDebuggingEnabled) View.VISIBLE else View.GONE

        val lastEditReason: String?
        val odometerKmAvg: Double

        if (changeType == ChangeType.CREATE_NEW_EVENT) {
            val now = LocalTime.now()
            // Today's clock time placed on the edit date, so a new event defaults to "now" on that
            // day.
            timestamp = editDate.toDateTime(now)

            // A time before the start of the log day belongs to the following calendar day
            if (now < userPreferenceUtil.dayStartTime) {
                timestamp = timestamp.plusDays(1)
            }

            // Captured before any arrow or picker change, so timeStart stays the original creation
            // time.
            timeStart = timestamp

            // Creating on a past day counts as an edit after the fact and needs a reason.
            editedAfterCreation = editDate < LocalDate.now()
            driverHistoryVehicle = appState.selectedAsset
            // Remembered so that saving a Driving event can warn about and remove the not-CMV
            // exception.
            isNonCmvException = userPreferenceUtil.hosExceptions.contains(HosException.NotCmv)
            isPersonalUse = userPreferenceUtil.isPersonalConveyance
            isYardMoves = userPreferenceUtil.isYardMovesActive
            // getDefaultEventType reads isYardMoves, so the two lines above must run first.
            eventType = args.getSerializable(ARG_EVENT_TYPE) as EventType? ?: getDefaultEventType()

            // Once the vehicle bus has ever started, the odometer comes from its last sticky
            // reading: GPS-sourced when the selected asset is active, ECU otherwise. Without it,
            // the asset status total is used as a manual value. Either falls back to 0.0 when
            // absent.
            if (devicePrefs.isVbusPreviouslyStarted()) {
                odometerSource = if (appState.selectedAsset?.isActive == true) OdometerSource.GPS else OdometerSource.ECU
                odometerKmAvg = EventBus.getDefault().getStickyEvent(VbusDataHolder::class.java).vbusData.odometerKm ?: 0.0
            } else {
                val status = appState.getAssetStatus()
                odometerSource = OdometerSource.Manual
                odometerKmAvg = status?.totalOdometerKm ?: 0.0
            }
            odometerKm = odometerKmAvg

            val currentLocation = appState.location
            gpsSource = currentLocation.gpsSource
            latitude = currentLocation.latitude
            longitude = currentLocation.longitude

            // Canada, or AOBRD assets with account-enabled reverse geocoding, start with an empty
            // location. The asynchronous geocode then fills it on the main thread. All other cases
            // take a synchronous location name at once.
            if (userPreferenceUtil.country == Country.Canada || appState.selectedAsset?.regulationMode == RegulationMode.AOBRD && acctPropUtils.isAobrdReverseGeocodeEnabled) {
                location = ""
                eldPosReverseGeocodeSubscriber = currentLocation.reverseGeocode(userPreferenceUtil.odometerUnits).observeOn(AndroidSchedulers.mainThread()).subscribe {
                    location = it.locationDescription
                    locationEt.setText(location)
                }
            } else {
                location = currentLocation.getLocationName(userPreferenceUtil.isPersonalConveyance, odometerUnit)
            }

            // Distance since the last GPS fix, converted from km to the display unit with one
            // decimal, for example 3.2 followed by the unit label.
            distSinceLastGpsFixET.text = String.format(
                Locale.getDefault(),
                "%.1f%s",
                VbusServiceManager.convertOdometer(currentLocation.distanceKm, OdometerUnits.KILOMETERS, odometerUnit),
                odometerUnit.label
            )
            // A saved selection wins after recreation; otherwise a new event has no preselected
            // reason.
            lastEditReason = savedInstanceState?.getString(ARG_LAST_SELECTED_EDIT_REASON, "") ?: ""
            isDriverEditingEnabled = userPreferenceUtil.isDriverEditingEnabled && acctPropUtils.isDriverEditingAllowed

            // Only an event on today's date tracks the clock; past days keep their fixed time.
            if (timestamp.toLocalDate() == LocalDate.now()) scheduleMinuteUpdate()

        } else {
            // Throws if the id has no matching history record.
            history = hosAlgorithm.getHistoryById(args.getLong(ARG_HISTORY_ID))!!
            timeStart = history.endTimestamp
            editedAfterCreation = true

            driverHistoryVehicle = equipmentUtil.getAssetById(history.vehicleAssetId as Long?)
            eventType = history.eventType
            // Modify mode starts from the recorded time and does not tick, because
            // scheduleMinuteUpdate is not called here.
            timestamp = history.eventTime
            odometerKm = history.odometerKm
            odometerSource = history.odometerSource
            gpsSource = history.gpsSource
            latitude = history.latitude
            longitude = history.longitude
            location = history.location
            distSinceLastGpsFixET.text = String.format(
                Locale.getDefault(),
                "%.1f%s",
                VbusServiceManager.convertOdometer(history.distanceLastGpsKm, OdometerUnits.KILOMETERS, odometerUnit),
                odometerUnit.label
            )
            // Without saved state, the preselected reason is history.editReason.
            lastEditReason = savedInstanceState?.getString(ARG_LAST_SELECTED_EDIT_REASON, "") ?: history.editReason
            noteEt.setText(history.note)
            isPersonalUse = history.isPersonalConveyance

            isYardMoves = history.isYardMoves()

            // Auto-recorded Driving events are editable only under the user's auto-driving-edit
            // preference. Every other record needs both the user preference and the account
            // permission.
            isDriverEditingEnabled = if (history.recordOrigin == RecordOrigin.Auto) {
                if (history.eventType == EventType.Driving) {
                    userPreferenceUtil.isAutoDrivingEditEnabled
                } else {
                    userPreferenceUtil.isDriverEditingEnabled && acctPropUtils.isDriverEditingAllowed
                }
            } else {
                userPreferenceUtil.isDriverEditingEnabled && acctPropUtils.isDriverEditingAllowed
            }
        }

        // The coordinates are formatted with the personal-use flag passed in, for both create and
        // modify.
        latitudeTV.text = FormatUtils.INSTANCE.formatDoubleWithCodes(latitude, isPersonalUse)
        longitudeTV.text = FormatUtils.INSTANCE.formatDoubleWithCodes(longitude, isPersonalUse)

        locationEt.setText(location)
        // Any edit other than the first programmatic fill discards the coordinates, because they
        // no longer describe the typed text. The first change whose trimmed text equals location,
        // such as the reverse-geocode result, is absorbed once. The replacement happens only when
        // neither coordinate already equals UnitConversions.thousandTwo.
        locationEt.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val unchanged = location == s.toString().trim { it <= ' ' }
                if (!locationLoaded && unchanged) {
                    locationLoaded = true
                    return
                }

                if (latitude != UnitConversions.thousandTwo && longitude != UnitConversions.thousandTwo) {
                    longitude = UnitConversions.thousandOne
                    latitude = UnitConversions.thousandOne
                    latitudeTV.text = FormatUtils.INSTANCE.formatDoubleWithCodes(latitude, isPersonalUse)
                    longitudeTV.text = FormatUtils.INSTANCE.formatDoubleWithCodes(longitude, isPersonalUse)
                }

                locationLoaded = true

                // Cancel the pending reverse geocode
                eldPosReverseGeocodeSubscriber?.dispose()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable) {}
        })

        odometerEt = view.findViewById(R.id.odometerET)

        // Update total-odometer for driver display
        val b = VbusServiceManager.convertOdometer(
            OdometerCalculator.addAssetOffset(
                odometerKm,
                driverHistoryVehicle
            ), OdometerUnits.KILOMETERS, odometerUnit
        )
        // Shown rounded to a whole number in the display unit, for example 12345.4 becomes
        // "12345". The watcher is attached after this setText, so the initial fill does not count
        // as a manual change.
        odometerEt.setText(Math.round(b).toString())
        odometerEt.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Any text that does not parse to exactly b, including blank text, marks the
                // odometer as manually entered.
                if (b != s.toString().toDoubleOrNull())
                    odometerSource = OdometerSource.Manual // change from vbus to manual
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable) {}
        })

        val odomUnits = odometerUnit.label
        view.findViewById<TextView>(R.id.odometerUnitTV).text = odomUnits

        // The buttons get null listeners here; onStart replaces them so that failed validation
        // does not close the dialog.
        val builder = AlertDialog.Builder(requireContext(), R.style.AppBaseTheme_Dialog_HistoryChange)
            .setView(view)
            .setPositiveButton(R.string.ok, null)
            .setNegativeButton(android.R.string.cancel, null)

        // Both populate calls need timestamp, daily, editedAfterCreation and changeType already
        // set above.
        populateHistorySpinner(eventType)
        populateReasonSpinner(lastEditReason)

        personalUseCb.isChecked = isPersonalUse
        yardMovesCb.isChecked = isYardMoves
        // The listeners are attached after the initial isChecked values, so restoring state does
        // not trigger the mutual-exclusion logic.
        personalUseCb.setOnCheckedChangeListener(this)
        yardMovesCb.setOnCheckedChangeListener(this)
        updateCheckboxVisibility()

        when (changeType) {
            ChangeType.CREATE_NEW_EVENT -> builder.setTitle(
                getString(R.string.create_event_title_format).format(TimeFormatter.formatDayOfWeekMmDdYy(editDate))
            )
            ChangeType.MODIFY_EXISTING_EVENT -> {
                builder.setTitle( getString(R.string.modify_event_title_format).format(TimeFormatter.formatDayOfWeekMmDdYy(editDate)))
                // The label reflects the current status and the neutral click toggles it. Create
                // mode never adds this button.
                builder.setNeutralButton(if (history.recordStatus == RecordStatus.Active) R.string.deactivate else R.string.reactivate, null)
            }
        }

        return builder.create()
    }

    override fun onStart() {
        super.onStart()
        // Buttons exist only once the dialog is shown, so they are wired here rather than in
        // onCreateDialog.
        val alertDialog = dialog as AlertDialog?
        if (alertDialog != null) {
            val positiveButton = alertDialog.getButton(Dialog.BUTTON_POSITIVE)
            positiveButton.setOnClickListener {
                // Read from the spinner at click time, because onItemSelected may not have fired
                // for the last change.
                eventType = historySpinner.selectedItem as EventType
                val lastSelectedEditReason = reasonSpinner.selectedItem.toString()

                // The checks run in order and each failure shows a message and returns, leaving
                // the dialog open. The order is: Driving without edit permission, then a missing
                // or short reason on ELD edits, then Driving without a vehicle, then the not-CMV
                // confirmation.
                if (eventType == EventType.Driving && !isEditAllowed()) {
                    val invalidDrivingDialog = MessageDialog.newInstance(
                        getString(R.string.error_invalid_event_title),
                        getString(R.string.duty_history_driving_invalid),
                        getString(R.string.ok),
                        null
                    )
                    invalidDrivingDialog.show(requireFragmentManager(), null)
                    return@setOnClickListener
                }

                // Driver edits on ELD vehicles require an edit reason of at least four characters
                if (editedAfterCreation) {
                    // Rejects the placeholder, blank text and anything under four characters. A
                    // blank reason gets the "reason required" message; the placeholder and short
                    // reasons get the length message.
                    if (appState.selectedAsset?.regulationMode == RegulationMode.ELD &&
                        (lastSelectedEditReason == appContext.getString(R.string.select_reason_for_edit) || lastSelectedEditReason.isBlank() || lastSelectedEditReason.length < 4)
                    ) {
                        val scdReasonError = if (lastSelectedEditReason.isBlank()) R.string.scd_reason_error else R.string.scd_reason_char_limit_error
                        val errorMsg = appContext.getString(scdReasonError)

                        ErrorMessageDialog.newInstance(errorMsg).show(requireFragmentManager(), null)
                        return@setOnClickListener
                    }
                }

                if (changeType == ChangeType.CREATE_NEW_EVENT &&
                    eventType == EventType.Driving &&
                    appState.selectedAsset == null
                ) {
                    val errMsg = appContext.getString(R.string.error_select_vehicle_first)
                    ErrorMessageDialog.newInstance(errMsg).show(requireFragmentManager(), null)

                } else if (!editedAfterCreation && // Confirm removal of exemption if creating a driving event
                    eventType == EventType.Driving &&
                    isNonCmvException
                ) {
                    // Creating a live (not edited) Driving event while the not-CMV exception is
                    // active saves only after confirmation. saveNewEvent then removes the
                    // exception.
                    val builder = ConfirmDialog.newInstance(
                        appContext.getString(R.string.warning),
                        appContext.getString(R.string.confirm_remove_not_cmv_exception),
                        null
                    )
                    builder.setListener(object : ConfirmDialog.AlertDialogListener {
                        override fun onPositiveClick(fragment: DialogFragment?) {
                            // save dismisses this dialog on success; the confirmation dismisses
                            // itself here.
                            save()
                            fragment?.dismiss()
                        }

                        override fun onNegativeClick(fragment: DialogFragment?) {}

                        override fun onNeutralClick(fragment: DialogFragment?) {}
                    })
                    builder.show(requireFragmentManager(), null)
                } else {
                    save()
                }
            }
            neutralButton = alertDialog.getButton(Dialog.BUTTON_NEUTRAL)
            neutralButton.setOnClickListener {
                // Toggles the record's active status and closes without running save's validation.
                if (history.recordStatus == RecordStatus.Active) deactivate() else activate()
                alertDialog.dismiss()
            }
            val negativeButton = alertDialog.getButton(Dialog.BUTTON_NEGATIVE)
            negativeButton.setOnClickListener {
                // cancel, unlike dismiss, also runs onCancel, which notifies listeners of the
                // cancellation.
                Toast.makeText(activity, getString(R.string.user_canceled), Toast.LENGTH_SHORT).show()
                alertDialog.cancel()
            }

            // Enabled states are applied first, then updateTimeControls recomputes both arrows
            // from the time bounds.
            updateEnabledStates()
            updateTimeControls()
        }
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        dismissAndNotifyCancel()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Stops minute updates so the runnable cannot touch views after the dialog closes.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Stores the displayed text, which onCreateDialog passes to populateReasonSpinner on
        // recreation.
        outState.putString(ARG_LAST_SELECTED_EDIT_REASON, reasonSpinner.selectedItem.toString())
        super.onSaveInstanceState(outState)
    }

    override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
        // Both spinners share this listener, so the view id tells them apart.
        if (parent.id == R.id.history_changeSP) {
            val type = parent.getItemAtPosition(pos) as EventType
            // The listener is told about the new type before this dialog records it.
            notifyTypeSelected(type)
            eventType = type
        } else if (parent.id == R.id.history_change_reasonSP &&
            parent.getItemAtPosition(pos) == appContext.getString(R.string.other_reason)
        ) {
            showOtherReasonDialog()
        }
    }

    override fun onNothingSelected(arg0: AdapterView<*>) {
        if (arg0.context != null) Toast.makeText(activity, getString(R.string.nothing_selected), Toast.LENGTH_LONG).show()
    }

    /**
     * Personal use and yard moves exclude each other. Checking one unchecks and disables the other
     * and resets the event type: OffDuty for personal use, OnDuty for yard moves. Unchecking the
     * other box re-enters this method with isChecked false, which re-enables all controls. The
     * disable on the following line then runs after that nested call.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        yardMovesCb.isEnabled = true
        personalUseCb.isEnabled = true
        historySpinner.isEnabled = true

        when (buttonView.id) {
            personalUseCb.id -> {
                if (isChecked) {
                    yardMovesCb.isChecked = false
                    yardMovesCb.isEnabled = false
                    populateHistorySpinner(EventType.OffDuty)
                }
            }
            yardMovesCb.id -> {
                if (isChecked) {
                    personalUseCb.isChecked = false
                    personalUseCb.isEnabled = false
                    populateHistorySpinner(EventType.OnDuty)
                }
            }
            else -> {
            }
        }
    }

    private fun showOtherReasonDialog() {
        // Don't open up multiple dialogs.
        if (requireFragmentManager().findFragmentByTag(EDIT_REASON_DIALOG_TAG) != null) {
            return
        }

        // The entered text goes through populateReasonSpinner, which inserts it near the top and
        // selects it.
        val dialog = EditReasonDialog.newInstance()
        dialog.setListener(object : EditReasonDialog.EditReasonDialogListener {
            override fun onReasonEntered(editReason: String) {
                populateReasonSpinner(editReason)
            }
        })

        dialog.show(requireFragmentManager(), EDIT_REASON_DIALOG_TAG)
    }

    /**
     * Each checkbox is shown only in create mode and only when both the account and the user
     * preference allow that mode.
     */
    private fun updateCheckboxVisibility() {
        val myInfoPersonalUse = acctPropUtils.isPersonalConveyanceAllowed && userPreferenceUtil.isPersonalUseAllowed
        val myInfoYardMoves = acctPropUtils.isYardMovesAllowed && userPreferenceUtil.isAuthorizedYardMoves

        personalUseCb.visibility = when {
            myInfoPersonalUse -> if (changeType == ChangeType.CREATE_NEW_EVENT) View.VISIBLE else View.GONE
            else -> View.GONE
        }

        yardMovesCb.visibility = when {
            myInfoYardMoves -> if (changeType == ChangeType.CREATE_NEW_EVENT) View.VISIBLE else View.GONE
            else -> View.GONE
        }
    }

    companion object {

        /**
         * Argument keys. The edit date is stored as a string and the change type and event type as
         * serializables.
         */
        private const val ARG_EDIT_DATE = "editDate"
        private const val ARG_CHANGE_TYPE = "changeType"
        private const val ARG_HISTORY_ID = "historyId"
        private const val ARG_EVENT_TYPE = "eventType"

        /**
         * Passes -1 as the history id; create mode never reads it.
         */
        fun createNewEvent(editDate: LocalDate, eventType: EventType?): HistoryChangeDialog {
            return newInstance(editDate, eventType, -1L, ChangeType.CREATE_NEW_EVENT)
        }

        fun modifyExisting(editDate: LocalDate, historyId: Long): HistoryChangeDialog {
            return newInstance(editDate, null, historyId, ChangeType.MODIFY_EXISTING_EVENT)
        }

        private fun newInstance(editDate: LocalDate?, eventType: EventType?, historyId: Long, changeType: ChangeType): HistoryChangeDialog {
            val args = Bundle()
            args.putSerializable(ARG_CHANGE_TYPE, changeType)
            // A null date is stored as an empty string, which onCreateDialog treats as today.
            args.putSerializable(ARG_EDIT_DATE, editDate?.toString() ?: "")
            if (eventType != null) args.putSerializable(
                ARG_EVENT_TYPE,
                eventType
            )
            args.putLong(ARG_HISTORY_ID, historyId)

            val fragment = HistoryChangeDialog()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Posts the new event and its side events. Each checkbox is compared with the flag captured in
     * onCreateDialog, so only a transition produces an extra event. The not-CMV exception is
     * removed only for a live Driving event. The reason is attached only to after-the-fact edits.
     */
    private fun saveNewEvent() {
        val userSession = userSession

        // The certification reminder is shown only if the daily needs certification and
        // showCertificationWarning finds prior days.
        if (HistoryUtils.isCertificationRequired(userSession, daily)) showCertificationWarning()

        Toast.makeText(activity, getString(R.string.alert_created_new_event), Toast.LENGTH_SHORT).show()

        val vbusData = EventBus.getDefault().getStickyEvent(VbusDataHolder::class.java).vbusData

        // Each of these four checks fires only when a checkbox differs from its value when the
        // dialog opened.
        if (!personalUseCb.isChecked && isPersonalUse) {
            NoteEvent(userSession, vbusData, timestamp, note).execute()
        }

        if (!yardMovesCb.isChecked && isYardMoves) {
            DriverClearYardMovesEvent(userSession, vbusData, timestamp, note).execute()
        }

        if (personalUseCb.isChecked && !isPersonalUse) {
            DriverYardMoveEvent(userSession, vbusData, timestamp, location, note).execute()
        }

        if (yardMovesCb.isChecked && !isYardMoves) {
            DriverLoginEvent(userSession, vbusData, timestamp, location, note).execute()
        }

        if (!editedAfterCreation) {
            if (eventType == EventType.Driving && isNonCmvException) {
                // Removes the exception from the daily, stores the daily, updates the user
                // preferences and syncs them. It then records a RemoveExceptionsEvent at the new
                // event's time.
                val exceptions = daily.exceptions
                exceptions.remove(HosException.NotCmv)
                daily.setExceptions(exceptions)
                driverDailyUtil.updateDaily(userSession, daily)
                userSession.getUserPreferenceUtil().setHosExceptions(exceptions)
                syncHelper.syncUserPreferences(SyncType.INCREMENTAL_SYNC, userSession)

                val removeExceptionsEvent = RemoveExceptionsEvent(
                    userSession,
                    vbusData,
                    timestamp,
                    EnumSet.of(HosException.NotCmv)
                )

                removeExceptionsEvent.execute()
            }
        }
        val reason = if (editedAfterCreation) reasonSpinner.selectedItem.toString() else ""

        val driverLocationEvent = DriverLocationEvent(userSession, vbusData, editedAfterCreation, eventType, reason, latitude, longitude, location, note, odometerKm, odometerSource, timestamp)


        // A null result from execute produces no listener callback.
        notifyHistorySelected(driverLocationEvent.execute())
    }

    /**
     * Notification order for this and the two methods below: the explicit listener, else a
     * listener target fragment, else a listener activity. Only the first match is called.
     */
    private fun notifyTypeSelected(type: EventType) {
        val listener = listener
        if (listener != null) {
            listener.onEventTypeSelected(type)
        } else if (targetFragment is HistoryChangeDialogListener) {
            (targetFragment as HistoryChangeDialogListener).onEventTypeSelected(type)
        } else if (activity is HistoryChangeDialogListener) {
            (activity as HistoryChangeDialogListener).onEventTypeSelected(type)
        }
    }

    private fun dismissAndNotifyCancel() {
        val listener = listener
        if (listener != null) {
            listener.onHistoryChangeCanceled()
        } else if (targetFragment is HistoryChangeDialogListener) {
            (targetFragment as HistoryChangeDialogListener).onHistoryChangeCanceled()
        } else if (activity is HistoryChangeDialogListener) {
            (activity as HistoryChangeDialogListener).onHistoryChangeCanceled()
        }
    }

    private fun notifyHistorySelected(history: IDriverHistory?) {
        if (history == null) {
            return
        }

        val listener = listener
        if (listener != null) {
            // dialog is non-null here because save calls this before dismiss.
            listener.onHistoryChanged(dialog!!, history, daily)
        } else if (targetFragment is HistoryChangeDialogListener) {
            (targetFragment as HistoryChangeDialogListener).onHistoryChanged(dialog!!, history, daily)
        } else if (activity is HistoryChangeDialogListener) {
            (activity as HistoryChangeDialogListener).onHistoryChanged(dialog!!, history, daily)
        }
    }

    /**
     * Copies the stored record through its builder and overrides the edited fields. The state is
     * looked up from the current coordinates and is null when no boundary is found. The origin is
     * always Driver.
     */
    private fun saveModifiedEvent() {
        val stateBoundaries = stateBoundariesUtil.findStateBoundaries(latitude, longitude)

        val modifiedHistory = DriverHistory.Builder(history)
            .homeTerminal(daily.homeTerminal)
            .editReason(reasonSpinner.selectedItem.toString())
            .timestamp(timestamp)
            .eventType(eventType)
            .state(stateBoundaries?.state)
            .driverEdited(editedAfterCreation)
            .gpsSource(gpsSource)
            .latitude(latitude)
            .longitude(longitude)
            .location(location)
            .note(note)
            .odometerKm(odometerKm)
            .odometerSource(odometerSource)
            .recordOrigin(RecordOrigin.Driver).build()

        eldEventActions.modifyEvent(modifiedHistory)
        Toast.makeText(activity, getString(R.string.alert_modified_exiting_event), Toast.LENGTH_SHORT).show()
    }

    private fun deactivate() {
        eldEventActions.deactivateEvent(history)
        Toast.makeText(activity, getString(R.string.alert_event_made_inactive), Toast.LENGTH_SHORT).show()
    }

    private fun activate() {
        eldEventActions.activateEvent(history)
        Toast.makeText(activity, getString(R.string.alert_event_made_active), Toast.LENGTH_SHORT).show()
    }

    /**
     * Validates and persists. It blocks the save, except in debug mode, for non-Remark events on
     * ELD assets when HistoryUtils.isDrivingAt reports driving for timestamp and timeStart. It
     * then copies the edit fields into the shared state, requires an odometer for Driving,
     * converts the odometer back to km and dismisses after either save path.
     */
    private fun save() {
        // show warning if shortening Driving Events
        if (!isDebuggingEnabled && RegulationMode.ELD == appState.selectedAsset?.regulationMode &&
            eventType != EventType.Remark && HistoryUtils.isDrivingAt(
                hosAlgorithm.getHistory(),
                timestamp,
                timeStart
            )
        ) {

            val dialog = ErrorMessageDialog.newInstance(
                appContext.getString(R.string.error_shortening_of_prior_driving_message)
            )
            dialog.show(requireFragmentManager(), "ErrorDialog")
            return
        }

        // A changed location no longer matches the recorded coordinates
        val location = locationEt.text.toString().trim { it <= ' ' }
        // Compared against the last known location, so an unchanged text keeps the recorded
        // coordinates.
        if (this.location != location) {
            this.location = location
            longitude = UnitConversions.thousandOne
            latitude = UnitConversions.thousandOne
        }

        note = noteEt.text.toString().trim { it <= ' ' }

        // The check runs after location and note were copied, so a failed check keeps those edits
        // in the fields.
        if (hasMissingOdometer()) return

        // For non-Driving events a blank field is saved as 0.0 in the display unit.
        val km = odometerEt.text.toString().toDoubleOrNull() ?: 0.0
        // OdometerCalculator.toOdometerKm converts the display value back to km, using the display
        // unit and the vehicle.
        odometerKm = OdometerCalculator.toOdometerKm(km, odometerUnit, driverHistoryVehicle)

        if (changeType == ChangeType.CREATE_NEW_EVENT) {
            saveNewEvent()
        } else {
            saveModifiedEvent()
        }

        dismiss()
    }


    /**
     * Blocks only Driving events with a non-numeric or blank odometer. It marks the field with an
     * error and focuses it.
     */
    private fun hasMissingOdometer(): Boolean {
        val km = odometerEt.text.toString().toDoubleOrNull()
        if (eventType == EventType.Driving && km == null) {
            odometerEt.error = getString(R.string.es_error_odometer_empty)
            odometerEt.requestFocus()
            return true
        }
        return false
    }

    private fun updateEnabledStates() {
        arrowLeftIb.isEnabled = isDriverEditingEnabled
        arrowRightIb.isEnabled = isDriverEditingEnabled
        eventTimeTV.isEnabled = isDriverEditingEnabled
        locationEt.isEnabled = isDriverEditingEnabled
        odometerEt.isEnabled = isDriverEditingEnabled
        personalUseCb.isEnabled = isDriverEditingEnabled
        yardMovesCb.isEnabled = isDriverEditingEnabled
        // Remarks whose note starts with "Added " or "Removed " are read-only: their note, type
        // and neutral button stay locked whatever the edit permission.
        val readOnly = changeType == ChangeType.MODIFY_EXISTING_EVENT &&
                history.eventType == EventType.Remark &&
                (history.note.startsWith("Added ") || history.note.startsWith("Removed "))
        noteEt.isEnabled = !readOnly
        historySpinner.isEnabled = isDriverEditingEnabled && !readOnly
        neutralButton.isEnabled = isDriverEditingEnabled && !readOnly
    }

    private fun showTimePicker() {
        val dateText = TimeFormatter.formatDayOfWeekMmDdYy(editDate)
        // This fragment is the picker's target and implements OnTimeSetListener, which receives
        // the chosen hour and minute.
        val fragment = TimePickerFragment.newInstance(dateText, timestamp.hourOfDay, timestamp.minuteOfHour)
        fragment.setTargetFragment(this, -1)
        fragment.show(requireFragmentManager(), "Date Picker")
    }

    /**
     * Recomputes arrow enablement, duration and the time label from timestamp. The left arrow
     * needs a time after logStartTime. The right arrow turns off at the current minute of today or
     * past logEndTime. Both also require edit permission.
     */
    private fun updateTimeControls() {
        var endTime = DateTime.now()
        arrowLeftIb.isEnabled = if (timestamp > logStartTime) isDriverEditingEnabled else false

        val isCurrentTime = timestamp.minuteOfDay >= endTime.minuteOfDay && timestamp.toLocalDate() == LocalDate.now()
        arrowRightIb.isEnabled = if (isCurrentTime || timestamp > logEndTime) false else isDriverEditingEnabled

        // The duration runs until the next event, or until now when there is none
        val nextActiveEventIndex = HistoryUtils.findNextActiveHistoryIndex(hosAlgorithm.getHistory(), timestamp, true)
        val nextEvent = if (nextActiveEventIndex != null) hosAlgorithm.getHistory()[nextActiveEventIndex] else null
        if (nextEvent != null) {
            // Create mode runs to the next event's eventTime. Modify mode uses its endTimestamp,
            // or now when that time is empty.
            endTime = if (changeType == ChangeType.CREATE_NEW_EVENT) {
                nextEvent.eventTime
            } else {
                if (nextEvent.endTimestamp != TimeFormatter.maxDate) {
                    nextEvent.endTimestamp
                } else {
                    endTime
                }
            }
        }
        // Set the durations for readability
        val periodFormatter = PeriodFormatterBuilder()
            .appendYears().appendSuffix(" " + getString(R.string.years) + " ")
            .appendMonths().appendSuffix(" " + getString(R.string.months) + " ")
            .appendWeeks().appendSuffix(" " + getString(R.string.weeks) + " ")
            .appendDays().appendSuffix(" " + getString(R.string.days) + " ")
            .appendHours().appendSuffix(" " + getString(R.string.hours) + " ")
            .appendMinutes().appendSuffix(" " + getString(R.string.minutes) + " ")
            .printZeroNever()
            .toFormatter()

        val duration = if (isCurrentTime) {
            "0 %s".format(getString(R.string.minutes))
        } else {
            // Example: timestamp 08:15 and next event at 10:45 give a period of 2 hours 30
            // minutes, printed with the localized suffixes. Zero fields are omitted.
            val period = Period(timestamp, endTime)
            periodFormatter.print(period)
        }
        durationTV.text = duration
        eventTimeTV.text = TimeFormatter.formatTime(timestamp, DateFormat.is24HourFormat(appContext))
    }

    private fun showCertificationWarning() {
        // The reminder is skipped when DriverDailyManager.hasNoPriorDays reports true for this
        // daily's date.
        if (!DriverDailyManager.hasNoPriorDays(userSession, daily.date)) {
            val reminder = MessageDialog.newInstance(
                getString(R.string.warning_log_certification_title),
                getString(R.string.warning_log_certification),
                null,
                null
            )
            reminder.show(requireFragmentManager(), "LogCertificationReminder")
        }
    }

    /**
     * Rebuilds the reason list: the placeholder first, then the active account reasons. A
     * non-blank reason not in the list is inserted at position 1. Example: reasons [A, B] and
     * applied "Fuel stop" give [placeholder, Fuel stop, A, B] with index 1 selected. A blank
     * reason selects the placeholder.
     */
    private fun populateReasonSpinner(appliedEditReason: String) {
        editReasonFieldWrapper.visibility = if (editedAfterCreation) View.VISIBLE else View.GONE

        val userEditReasons = getEditReasons().toMutableList()
        val selectReason = appContext.getString(R.string.select_reason_for_edit)
        userEditReasons.add(0, selectReason)
        if (appliedEditReason.isNotBlank() && !userEditReasons.contains(appliedEditReason)) userEditReasons.add(1, appliedEditReason)
        editReasonAdapter.clear()
        editReasonAdapter.addAll(userEditReasons)
        editReasonAdapter.notifyDataSetChanged()

        val index = if (appliedEditReason.isNotBlank()) userEditReasons.indexOf(appliedEditReason) else 0
        reasonSpinner.setSelection(index)
    }

    /**
     * Builds the event-type choices for the current rules and selects currentEventType. Driving is
     * dropped without edit permission. WaitingAtSite appears only under an oil-field exception.
     * The current type is appended if missing, for example Remark when modifying a remark, so the
     * selection always exists.
     */
    private fun populateHistorySpinner(currentEventType: EventType) {
        val displayedHistoryEvents = eventTypeValues.toMutableList()

        if (!isEditAllowed()) {
            displayedHistoryEvents.remove(EventType.Driving)
        }

        DailyHosRules(daily, userPreferenceUtil.country)
        when {
            userPreferenceUtil.hosExceptions.contains(HosException.CanOilWellServicePermit) || userPreferenceUtil.hosExceptions.contains(HosException.OilFieldOperations) -> {
                if (!displayedHistoryEvents.contains(EventType.WaitingAtSite)) displayedHistoryEvents.add(EventType.WaitingAtSite)
            }
            else -> displayedHistoryEvents.remove(EventType.WaitingAtSite)
        }

        if (!displayedHistoryEvents.contains(currentEventType)) {
            displayedHistoryEvents.add(currentEventType)
        }

        // A new adapter on each call, built from the current timestamp and daily.
        val historySpinnerAdapter = EventTypeSpinnerAdapter(
            requireContext(),
            timestamp,
            R.layout.lesspadding_spinner_item,
            android.R.id.text1,
            displayedHistoryEvents,
            daily
        )
        historySpinner.adapter = historySpinnerAdapter

        val position = displayedHistoryEvents.indexOf(currentEventType)
        historySpinner.setSelection(position)
    }

    /**
     * Waits until the next minute boundary: at 10:07:42 the delay is (60 - 42) * 1000 = 18000 ms.
     */
    private fun scheduleMinuteUpdate() {
        val delay = (60 - timestamp.secondOfMinute) * 1000.toLong()
        handler.postDelayed(startTimeMinuteUpdateRunnable, delay)
    }

    // Steps the event time back to the previous quarter hour
    private fun leftArrowClick() {
        // Manual steps stop live tracking.
        handler.removeCallbacksAndMessages(null)
        // Rounds to the nearest minute first: 10:07:40 becomes 10:08:00, and 10:07:20 becomes
        // 10:07:00.
        timestamp = timestamp.plusSeconds(30)
        timestamp = timestamp.minusMillis((timestamp.millis % 60000).toInt())
        // A time already on a quarter hour steps a full 15 minutes. 10:08 goes to 10:00, and 10:00
        // goes to 09:45.
        val delta = (timestamp.minuteOfHour % 15).let {
            if (it == 0) 15 else it
        }
        timestamp = timestamp.minusMinutes(delta)

        if (timestamp < logStartTime) {
            timestamp = logStartTime
        }

        // Any step back counts as an after-the-fact edit, so the reason row is rebuilt below.
        editedAfterCreation = true

        updateTimeControls()
        populateHistorySpinner(eventType)
        populateReasonSpinner(reasonSpinner.selectedItem.toString())
    }

    private val leftArrowClick = View.OnClickListener { leftArrowClick() }

    // Steps the event time forward to the next quarter hour, but not past the end of the log or now
    private fun rightArrowClick() {
        timestamp = timestamp.plusSeconds(30)
        timestamp = timestamp.minusMillis((timestamp.millis % 60000).toInt())
        // 10:08 steps 7 minutes to 10:15, and 10:15 steps 15 minutes to 10:30.
        val delta = (15 - timestamp.minuteOfHour % 15).let {
            if (it == 0) 15 else it
        }
        timestamp = timestamp.plusMinutes(delta)
        editedAfterCreation = true

        when {
            timestamp > logEndTime -> {
                timestamp = logEndTime
            }
            // Reaching or passing the current minute today snaps to now. The event is no longer an
            // edit and live tracking resumes.
            timestamp.minuteOfDay >= DateTime.now().minuteOfDay && timestamp.toLocalDate() == LocalDate.now() -> {
                timestamp = DateTime.now()
                editedAfterCreation = false
                scheduleMinuteUpdate()
            }
            else -> handler.removeCallbacksAndMessages(null)
        }

        updateTimeControls()
        populateHistorySpinner(eventType)
        populateReasonSpinner(reasonSpinner.selectedItem.toString())
    }


    private val rightArrowClick = View.OnClickListener { rightArrowClick() }


    override fun onTimeSet(view: TimePicker, hour: Int, minute: Int) {
        handler.removeCallbacksAndMessages(null)
        // Midnight of the edit date, then the chosen hour and minute.
        timestamp = editDate.toDateTime(LocalTime.now()).withTimeAtStartOfDay()
        timestamp = timestamp.plusHours(hour).plusMinutes(minute)

        // Times before the log-day start belong to the next calendar day. With a 04:00 day start,
        // picking 02:30 gives 02:30 of the following date.
        if (timestamp < logStartTime) {
            timestamp = timestamp.plusDays(1)
        }

        // Future times are clamped to now and start live tracking.
        if (timestamp.millis > DateTime.now().millis) {
            timestamp = DateTime.now()
            scheduleMinuteUpdate()
        }

        // The event counts as an edit when it is earlier than the current minute or falls on
        // another date.
        editedAfterCreation = timestamp.minuteOfDay < DateTime.now().minuteOfDay || timestamp.toLocalDate() != LocalDate.now()
        updateTimeControls()
        populateReasonSpinner(reasonSpinner.selectedItem.toString())
    }

    /**
     * Operator precedence makes this "subscribed OR (modify mode AND the record is older than the
     * primary session's current event)". Short-circuiting means history is read only in modify
     * mode.
     */
    private fun isEditAllowed() =
        userSession.isSubscribed
                || changeType == ChangeType.MODIFY_EXISTING_EVENT
                && history.eventTime < appState.getPrimarySession()!!.hosAlgorithm.getCurrentHistory().eventTime

    /**
     * Only active account reasons are offered, as their display strings.
     */
    private fun getEditReasons() = acctPropUtils.editReasons
        .filter { it.isActive }
        .map { it.reason }

    /**
     * OffDuty, or OnDuty when yard moves are active. On today's daily, a current event of OffDuty
     * changes the default to Sleeper.
     */
    private fun getDefaultEventType(): EventType {
        var defaultEventType = EventType.OffDuty

        if (isYardMoves) {
            defaultEventType = EventType.OnDuty
        }

        // Checked last, so this overrides the earlier default: today's daily whose current event
        // is OffDuty defaults to Sleeper.
        if (daily.isToday) {
            val type = hosAlgorithm.getCurrentHistory().eventType
            if (type == EventType.OffDuty) {
                defaultEventType = EventType.Sleeper
            }
        }

        return defaultEventType
    }

    /**
     * Selects between the two lifecycles: create seeds from live data and can tick; modify seeds
     * from a stored record and offers deactivate or reactivate.
     */
    private enum class ChangeType {
        CREATE_NEW_EVENT,
        MODIFY_EXISTING_EVENT
    }

    /**
     * Implemented by the caller, a target fragment or the activity. Receives the saved record with
     * its daily, each event-type selection, and cancellations.
     */
    interface HistoryChangeDialogListener {

        fun onHistoryChanged(dialog: Dialog, dutyHistory: IDriverHistory, daily: IDriverDaily)
        fun onEventTypeSelected(type: EventType)
        fun onHistoryChangeCanceled()
    }
}
