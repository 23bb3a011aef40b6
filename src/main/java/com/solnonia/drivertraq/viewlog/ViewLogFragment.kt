/*
 * Shows one day of a driver's hours-of-service log: a duty grid, a header with cycle, start hour,
 * co-drivers, violations and exceptions, and an expandable list of history rows whose children are
 * earlier edits. The shared state is editDate, hosList and the window beginTime..endTime.
 * refreshView recomputes that window from the daily for editDate and rebinds the screen; it runs
 * on resume, on each algorithm change, on a one-minute handler tick and after most user actions.
 * Opening a duty-status event or starting a new duty enters grid edit mode through applyEditState,
 * which places the grid handles and loads the form from an edit buffer of handle times, event
 * type, reason, location, note and odometer. saveEdit turns that buffer into ConnectionEventWriter
 * updates and deactivations, and into new DriverLocationEvent records, for the events the handles
 * cover. Other events, and non-grid mode, open dialogs instead.
 */
package com.solnonia.drivertraq.viewlog

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.content.ContextCompat
import android.support.v4.util.LongSparseArray
import android.support.v4.widget.NestedScrollView
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.text.format.DateFormat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.BaseExpandableListAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import com.solnonia.drivertraq.certify.ClickGuard
import com.solnonia.drivertraq.certify.DebouncedClickListener
import com.solnonia.drivertraq.dialogs.AddExceptionDialog
import com.solnonia.drivertraq.dialogs.AddRemarkDialog
import com.solnonia.drivertraq.dialogs.AnnotationDialog
import com.solnonia.drivertraq.dialogs.DriverTimeReassignDialog
import com.solnonia.drivertraq.dialogs.EditReasonDialog
import com.solnonia.drivertraq.dialogs.HistoryChangeDialog
import com.solnonia.drivertraq.dialogs.TimePickerFragment
import com.solnonia.drivertraq.dialogs.UncertifyLogDialog
import com.solnonia.drivertraq.dialogs.dutystatus.DutyStatusChangeDialog
import com.solnonia.drivertraq.grid.GridView
import com.solnonia.hos.calculation.UnitConversions
import com.solnonia.vtlib.util.LocalizedStrings
import com.solnonia.vtlib.util.VbusServiceManager
import com.solnonia.hos.calculation.DailyHosRules
import com.solnonia.hos.calculation.DriverHistoryIntervals
import com.solnonia.hos.clock.TimeFormatter
import com.solnonia.hos.model.IAsset
import com.solnonia.hos.model.IDriverDaily
import com.solnonia.hos.model.IDriverHistory
import com.solnonia.hos.model.IDriverViolation
import com.solnonia.hos.model.impl.Country
import com.solnonia.hos.model.impl.EventType
import com.solnonia.hos.model.impl.HosException
import com.solnonia.hos.model.impl.OdometerSource
import com.solnonia.hos.model.impl.OdometerUnits
import com.solnonia.hos.model.impl.RecordOrigin
import com.solnonia.hos.model.impl.RecordStatus
import com.solnonia.hos.model.impl.RegulationMode
import com.solnonia.vtlib.R
import com.solnonia.vtlib.commands.ConnectionEventWriter
import com.solnonia.vtlib.commands.driver.DriverLocationEvent
import com.solnonia.vtlib.dialogs.ConfirmDialog
import com.solnonia.vtlib.dialogs.ErrorMessageDialog
import com.solnonia.vtlib.events.VbusDataHolder
import com.solnonia.vtlib.model.IDriverCalc
import com.solnonia.vtlib.model.IHosAlgorithm
import com.solnonia.vtlib.model.IUserSession
import com.solnonia.vtlib.model.OnHosAlgChangeListener
import com.solnonia.vtlib.model.impl.DriverHistory
import com.solnonia.vtlib.model.impl.VbusData
import com.solnonia.vtlib.preferences.VtDevicePreferences
import com.solnonia.vtlib.provider.asset.DriverCalcDbHelper
import com.solnonia.vtlib.util.AssetManager
import com.solnonia.vtlib.util.BaseUserFragment
import com.solnonia.vtlib.util.DriverDailyManager
import com.solnonia.vtlib.util.HistoryUtils
import com.solnonia.vtlib.util.OdometerCalculator
import com.solnonia.vtlib.util.ViolationCircles
import com.solnonia.vtlib.util.ViolationTooltip
import org.greenrobot.eventbus.EventBus
import org.joda.time.DateTime
import org.joda.time.Duration
import org.joda.time.Interval
import org.joda.time.LocalDate
import org.joda.time.format.PeriodFormatter
import org.joda.time.format.PeriodFormatterBuilder
import java.util.ArrayList
import java.util.EnumSet
import java.util.Locale
import java.util.SortedSet
import kotlin.properties.Delegates

class ViewLogFragment : BaseUserFragment(),
    Handler.Callback,
    AdapterView.OnItemSelectedListener,
    CompoundButton.OnCheckedChangeListener,
    ExpandableListView.OnGroupClickListener,
    TimePickerFragment.TimeSetTarget,
    GridView.GridViewListener,
    OnHosAlgChangeListener {

    /**
     * Bundle key that carries a history localId from a row's delete button, through ConfirmDialog,
     * back to onActivityResult.
     */
    private val HISTORY_TO_DELETE = "history_to_delete"
    private val EDIT_REASON_DIALOG_TAG = "EditReasonDialog"

    /**
     * Request codes set on target-fragment dialogs. BEGIN_TIME and END_TIME return through
     * onTimeChanged, where they choose which handle moves; the other two return through
     * onActivityResult.
     */
    private val EXCEPTION_REQUEST_CODE = 1
    private val DELETE_REQUEST_CODE = 2
    private val BEGIN_TIME_REQUEST_CODE = 3
    private val END_TIME_REQUEST_CODE = 4

    /**
     * Message code for the periodic refresh; scheduleRefresh removes pending ones first, so a
     * resume does not queue a second tick.
     */
    private val REFRESH_WHAT = 0
    private lateinit var editLogDateTv: TextView
    private lateinit var historyEditLegendsLl: LinearLayout
    private lateinit var leftArrowIb: ImageButton
    private lateinit var rightArrowIb: ImageButton
    private lateinit var cycleTv: TextView

    private lateinit var startHourTv: TextView
    private lateinit var coDriversTv: TextView
    private lateinit var exceptionLabelTv: TextView
    private lateinit var exceptionsTv: TextView
    private lateinit var headerMileageLabel: TextView
    private lateinit var violationTv: TextView

    private lateinit var offDutyDeferralTv: TextView
    private lateinit var wrapperScroll: NestedScrollView
    private lateinit var editEventsOnGridLl: LinearLayout
    private lateinit var listViewLl: LinearLayout

    private lateinit var logsViewLl: LinearLayout
    private lateinit var violationsWrapperLl: LinearLayout
    private lateinit var exceptionsLl: LinearLayout
    private lateinit var expandableList: ExpandableListView
    private lateinit var gridView: GridView
    private lateinit var dlViolationCircle: ViolationCircles
    private lateinit var toolTipText: ViolationTooltip
    private lateinit var showAllEventsCb: CheckBox
    private lateinit var puYmLegendView: TextView
    private lateinit var leftHandleTv: TextView
    private lateinit var durationHandleTv: TextView
    private lateinit var rightHandleTv: TextView

    private lateinit var reasonSpinner: Spinner
    private lateinit var editEventOdometerTv: TextView
    private lateinit var editEventOdometerUnitTv: TextView
    private lateinit var editEventLocationEt: EditText
    private lateinit var editEventNoteEt: EditText
    private lateinit var editReasonAdapter: ArrayAdapter<String>

    private lateinit var statusRadioGroup: RadioGroup
    private lateinit var offDutyRb: RadioButton
    private lateinit var sleeperRb: RadioButton
    private lateinit var drivingRb: RadioButton
    private lateinit var onDutyRb: RadioButton
    private lateinit var waitingAtWellRb: RadioButton
    private lateinit var editHistoryDeActivateBtn: Button
    private lateinit var editHistoryDeleteBtn: Button
    private lateinit var editHistoryReActivateBtn: Button

    private lateinit var fabMenuButton: FloatingActionMenu
    private lateinit var createPastHistoryButton: FloatingActionButton
    private lateinit var createRemarkButton: FloatingActionButton
    private lateinit var createCurrentHistoryButton: FloatingActionButton
    private lateinit var createExceptionButton: FloatingActionButton

    private lateinit var editLogExpandableAdapter: EditLogExpandableAdapter
    /**
     * Full driver history, replaced on each onHosAlgChanged. The edit actions index into it from
     * the position HistoryUtils.indexOfEventAt gives for the left handle, then walk later indexes
     * as later events.
     */
    private lateinit var hosList: List<IDriverHistory>
    private lateinit var violations: List<IDriverViolation>
    /**
     * Window of the displayed day, set by updateTimeRange. The header, the violation filter, the
     * clipping of row times and the cycle reset detection all read it, so it must be set before
     * they run.
     */
    private lateinit var beginTime: DateTime
    private lateinit var endTime: DateTime
    private lateinit var editDate: LocalDate
    private lateinit var country: Country
    private lateinit var regulationMode: RegulationMode
    private lateinit var devicePrefs: VtDevicePreferences
    private lateinit var equipmentUtil: AssetManager
    private lateinit var driverCalcDbHelper: DriverCalcDbHelper
    /**
     * True while the grid handles and the edit form are shown; only applyEditState assigns it.
     */
    private var isEditingOnGrid = false
    private var debugMode = false
    private val refreshDelay: Duration = Duration.standardMinutes(1)
    private val refreshHandler: Handler = Handler(this)
    /**
     * Set whenever edit mode is entered; hasShorteningConflict uses it as the end of automatic
     * driving that has no validBeginTime.
     */
    private var lastUpdateTime: DateTime = DateTime.now()
    /**
     * Edit buffer start and end. They are written by onHandlesChanged (from grid drags and
     * applyEditState) and by updateTimeRange2 (from the time pickers), and read by every save,
     * delete and deactivate action.
     */
    @Volatile private var leftHandleTime: DateTime = DateTime.now()
    @Volatile private var rightHandleTime: DateTime = DateTime.now()
    private var editLocation = ""
    /**
     * Loaded from the edited history's accumulatedOdometerKm and longitude, and written back as
     * latitude and longitude by applyEditToHistory for every event it changes. Both start as NaN.
     */
    private var startOdometer = Double.NaN
    private var endOdometer = Double.NaN
    private var editReason = ""
    private var editNote = ""
    /**
     * Stored odometer value, not display units; applyEditState converts it for display, and
     * saveEdit replaces it with the converted typed value.
     */
    private var odometerValue = 0.0
    /**
     * Copied from the opened event; the odometer watcher sets it to Manual once the field text
     * parses to something other than the displayed value.
     */
    private var odometerSource = OdometerSource.Manual
    private var is24HourFormat = false

    // Watcher currently attached to the odometer field; replaced on each edit state change
    private var odometerWatcher: TextWatcher? = null

    /**
     * Event loaded into the edit form. It is null while creating a new duty, which makes saveEdit
     * create events instead of updating one.
     */
    private var historyBeingEdited: IDriverHistory? = null
    /**
     * Row highlighted in the list; it is separate from the edit buffer, and the grid reads it
     * through getSelectedHistory.
     */
    private var selectedHistory: IDriverHistory? = null
    /**
     * Each assignment pushes the type to the grid, and the radio group is re-checked only when the
     * value changes. It is only assigned after onCreateView, because the observer touches the
     * lateinit gridView.
     */
    private var editEventType: EventType? by Delegates.observable<EventType?>(null) { _, oldType, newType ->
        gridView.setEditEventType(newType)
        if (oldType != newType) {
            updateStatusRadio()
        }
    }
    /**
     * Types for which applyEditState never offers the deactivate button; loggable types and
     * automatic records are excluded the same way.
     */
    private val nonEditableEventTypes: Set<EventType> = setOf(
        EventType.Inter,
        EventType.Login,
        EventType.Logout,
        EventType.PowerOff,
        EventType.PowerOffRP,
        EventType.PowerOn,
        EventType.PowerOnRP)

    /**
     * An empty grid tap opens the create-event dialog for editDate, unless ClickGuard reports it
     * as a double click.
     */
    override fun onEmptyAreaTapped() {
        if (ClickGuard.isDoubleClick()) {
            return
        } else {
            showHistoryChangeDialog()
        }
    }

    /**
     * The flag is the editing state. Handle moves while not editing are ignored, so the stored
     * times keep their last edit values; applyEditState also ends with this call.
     */
    override fun onHandlesChanged(z: Boolean, leftHandleTs: DateTime, rightHandleTs: DateTime) {
        if (z) {
            leftHandleTime = leftHandleTs
            rightHandleTime = rightHandleTs
            updateHandleLabels()
        }
    }

    /**
     * Grid taps and grid edit requests both go through onHistoryClicked2, which decides between a
     * dialog and the grid editor.
     */
    override fun onHistoryClicked(history: IDriverHistory) {
        if (ClickGuard.isDoubleClick()) return
        onHistoryClicked2(history)
    }

    override fun onEditRequested(driverHistory: IDriverHistory) {
        if (ClickGuard.isDoubleClick()) return
        onHistoryClicked2(driverHistory)
    }

    /**
     * Both the list and the grid highlight the selected history, so both are redrawn.
     */
    fun setSelectedHistory(history: IDriverHistory?) {
        selectedHistory = history
        editLogExpandableAdapter.notifyDataSetChanged()
        gridView.invalidate()
    }

    override fun getSelectedHistory(): IDriverHistory? {
        return selectedHistory
    }

    /**
     * i is the request code given to the picker, and i2 and i3 are passed on as hour and minute.
     */
    override fun onTimeChanged(i: Int, picker: TimePicker?, i2: Int, i3: Int) {
        updateTimeRange2(i == BEGIN_TIME_REQUEST_CODE, i2, i3)
    }

    /**
     * Returns whether an edit was open, which lets the activity consume back and Up presses.
     * historyBeingEdited is not cleared here.
     */
    fun cancelEdit(): Boolean {
        val isEditing = isEditingOnGrid
        if (isEditingOnGrid) {
            setSelectedHistory(null)
            applyEditState(false, leftHandleTime, rightHandleTime)
            refreshView()
        }
        return isEditing
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Keeps the keyboard hidden on entry and resizes the window when it opens, so the edit
        // form can stay above it.
        requireActivity().window?.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A retained instance keeps editDate, the edit buffer and the handle times across
        // configuration changes, while onCreateView rebuilds the views.
        retainInstance = true
        driverCalcDbHelper = appComponent.driverCalcDbHelper
        devicePrefs = appComponent.devicePrefs
        equipmentUtil = appComponent.equipmentUtil
        val asset: IAsset? = appComponent.userSessionManager.selectedAsset
        // With no selected asset, or an asset without a mode, the screen behaves as ELD.
        if (asset != null) {
            regulationMode = asset.regulationMode ?: RegulationMode.ELD
        } else {
            regulationMode = RegulationMode.ELD
        }

        val bundle = arguments
        // The argument is the string written by newInstance. A missing or blank value means today
        // by the algorithm's day boundaries; otherwise the text must parse as an ISO LocalDate.
        val date = bundle?.getSerializable("viewDate") as? String
        editDate = if (date.isNullOrBlank()) hosAlg.toLocalDate(DateTime.now()) else LocalDate.parse(date)
        country = userPrefs.country
        hosList = hosAlg.history
        toolTipText = ViolationTooltip()
        debugMode = devicePrefs.isDebugMode()
        // Read once here and used for every time label, so a change of the system clock setting
        // shows only after the fragment is recreated.
        is24HourFormat = DateFormat.is24HourFormat(appContext)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_view_log, container, false)

        cycleTv = view.findViewById(R.id.cycleTV)
        editLogDateTv = view.findViewById(R.id.viewLogDateTV)
        historyEditLegendsLl = view.findViewById(R.id.historyEditLegendsLL)
        leftArrowIb = view.findViewById(R.id.viewLogLeftArrowIB)
        rightArrowIb = view.findViewById(R.id.viewLogRightArrowIB)
        startHourTv = view.findViewById(R.id.startHourTV)
        coDriversTv = view.findViewById(R.id.tvCoDrivers)
        exceptionLabelTv = view.findViewById(R.id.tvExceptionLbl)
        exceptionsTv = view.findViewById(R.id.tvException)
        headerMileageLabel = view.findViewById(R.id.headerMileageLabel)
        violationTv = view.findViewById(R.id.tvViolation)
        offDutyDeferralTv = view.findViewById(R.id.tvOffDutyDeferral)
        wrapperScroll = view.findViewById(R.id.wrapperScroll)

        val addEventBt: Button = view.findViewById(R.id.newEventBt)
        val launchExceptionsDialogBtn: Button = view.findViewById(R.id.launchExceptionsDialogBtn)
        addEventBt.setOnClickListener(fabClickListener)
        launchExceptionsDialogBtn.setOnClickListener(fabClickListener)
        // With edit-on-grid enabled these buttons become invisible but keep their layout space,
        // and the floating menu offers the same actions.
        addEventBt.visibility = if (userPrefs.isEditOnGridEnabled) View.INVISIBLE else View.VISIBLE
        launchExceptionsDialogBtn.visibility = if (userPrefs.isEditOnGridEnabled) View.INVISIBLE else View.VISIBLE

        // ELD logs label the mileage column as odometer; other modes label it as miles driven,
        // matching what bindGroupRow prints.
        if (RegulationMode.ELD == regulationMode) {
            headerMileageLabel.text = appContext.getString(R.string.dl_odometer)
        } else {
            headerMileageLabel.text = appContext.getString(R.string.dl_miles_driven)
        }

        createCurrentHistoryButton = view.findViewById(R.id.fabChangeCurrentDutyButton)
        createPastHistoryButton = view.findViewById(R.id.fabCreateDutyButton)
        createRemarkButton = view.findViewById(R.id.fabRemarkButton)
        createExceptionButton = view.findViewById(R.id.fabExceptionButton)
        fabMenuButton = view.findViewById(R.id.fabMenu)

        createCurrentHistoryButton.setOnClickListener(fabClickListener)
        // Creating past duty needs both the user preference and the account permission, the same
        // pair that updateEnabledState uses.
        createPastHistoryButton.visibility =
                if (userPrefs.isLogEditingEnabled && acctPropUtils.isLogEditingAllowed)
                    View.VISIBLE
                else
                    View.GONE
        createPastHistoryButton.setOnClickListener(fabClickListener)
        createRemarkButton.setOnClickListener(fabClickListener)
        createExceptionButton.setOnClickListener(fabClickListener)
        fabMenuButton.setClosedOnTouchOutside(true)

        // The daily is read here only to show or hide the current-status button before the first
        // refresh.
        updateCreateButton(hosAlg.getDailyForDate(editDate))

        leftArrowIb.setOnClickListener(arrowClickListener)
        rightArrowIb.setOnClickListener(arrowClickListener)
        gridView = view.findViewById(R.id.gridView)
        gridView.gridViewListener = this
        editEventsOnGridLl = view.findViewById(R.id.editEventsOnGridLL)
        listViewLl = view.findViewById(R.id.llListView)

        logsViewLl = view.findViewById(R.id.logsViewLL)
        violationsWrapperLl = view.findViewById(R.id.llViolationsWrapper)
        exceptionsLl = view.findViewById(R.id.llExceptions)
        dlViolationCircle = ViolationCircles()

        expandableList = view.findViewById(R.id.list)
        // No group indicator is drawn, because each row carries its own expand and collapse
        // buttons handled by ToggleGroupClickListener.
        expandableList.setDividerHeight(2)
        expandableList.setGroupIndicator(null)
        expandableList.setClickable(true)
        editLogExpandableAdapter = EditLogExpandableAdapter(requireContext())
        expandableList.setAdapter(editLogExpandableAdapter as ExpandableListAdapter)
        // Group clicks only select a row; onGroupClick consumes them, so tapping never expands a
        // group.
        expandableList.setOnGroupClickListener(this)

        showAllEventsCb = view.findViewById(R.id.showAllEvents)
        showAllEventsCb.setChecked(userPrefs.isShowAllEvents)
        showAllEventsCb.setOnCheckedChangeListener(this)

        puYmLegendView = view.findViewById(R.id.puYmLegendTv)
        leftHandleTv = view.findViewById(R.id.editOnGridLeftHandleTimeTv)
        rightHandleTv = view.findViewById(R.id.editOnGridRightHandleTimeTv)
        durationHandleTv = view.findViewById(R.id.editOnGridDurationHandleEt)
        editEventLocationEt = view.findViewById(R.id.editEventLocationEt)
        editEventNoteEt = view.findViewById(R.id.editEventNoteEt)
        reasonSpinner = view.findViewById(R.id.historyChangeReasonSp)
        // Starts empty; updateReasons fills it with the prompt, any custom reason and the active
        // account reasons.
        editReasonAdapter = ArrayAdapter(activity, R.layout.lesspadding_spinner_item, ArrayList<String>())
        reasonSpinner.adapter = editReasonAdapter
        reasonSpinner.onItemSelectedListener = this
        editEventOdometerTv = view.findViewById(R.id.editEventOdometerEt)
        editEventOdometerUnitTv = view.findViewById(R.id.editEventOdometerUnitTV)
        statusRadioGroup = view.findViewById(R.id.statusRadioGroup)
        offDutyRb = view.findViewById(R.id.offDutyEventCv)
        onDutyRb = view.findViewById(R.id.onDutyEventCv)
        sleeperRb = view.findViewById(R.id.sleeperEventCv)
        drivingRb = view.findViewById(R.id.drivingEventCv)
        waitingAtWellRb = view.findViewById(R.id.waitingAtWellEventCv)
        editHistoryDeActivateBtn = view.findViewById(R.id.editHistoryDeActivateBtn)
        editHistoryDeleteBtn = view.findViewById(R.id.editHistoryDeleteBtn)
        editHistoryReActivateBtn = view.findViewById(R.id.editHistoryReActivateBtn)

        // Opens a picker seeded with the handle's current time; the result returns through
        // onTimeChanged with BEGIN_TIME_REQUEST_CODE.
        leftHandleTv.setOnClickListener {
            val f = TimePickerFragment.newInstance("Begin Time", leftHandleTime.hourOfDay, leftHandleTime.minuteOfHour)
            f.setTargetFragment(this@ViewLogFragment, BEGIN_TIME_REQUEST_CODE)
            f.show(requireFragmentManager(), null)
        }

        // Same as the left handle, but with END_TIME_REQUEST_CODE, so updateTimeRange2 moves the
        // right handle.
        rightHandleTv.setOnClickListener {
            val f = TimePickerFragment.newInstance("End Time", rightHandleTime.hourOfDay, rightHandleTime.minuteOfHour)
            f.setTargetFragment(this@ViewLogFragment, END_TIME_REQUEST_CODE)
            f.show(requireFragmentManager(), null)
        }

        editEventLocationEt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // A typed location no longer matches the recorded coordinates
                if (startOdometer != UnitConversions.thousandTwo &&
                        endOdometer != UnitConversions.thousandTwo) {
                    // Both values are replaced unless either already equals thousandTwo. The
                    // setText in applyEditState also fires this watcher, so values loaded from an
                    // opened event go through the same replacement.
                    startOdometer = UnitConversions.thousandOne
                    endOdometer = UnitConversions.thousandOne
                }
            }

            override fun afterTextChanged(editable: Editable) {

            }
        })

        // The radio group drives editEventType, whose observer keeps the grid in step with the
        // selected status.
        statusRadioGroup.setOnCheckedChangeListener(statusChangedListener)
        view.findViewById<View>(R.id.editHistoryCancelBtn).setOnClickListener(actionClickListener)
        view.findViewById<View>(R.id.editHistorySaveBtn).setOnClickListener(actionClickListener)
        editHistoryDeActivateBtn.setOnClickListener(actionClickListener)
        editHistoryDeleteBtn.setOnClickListener(actionClickListener)
        editHistoryReActivateBtn.setOnClickListener(actionClickListener)
        return view
    }

    /**
     * Rebuilds the spinner list: the prompt first, then selectedReason if it is a non-blank reason
     * missing from the account list, then the active account reasons, and selects selectedReason.
     * Example: account reasons [A, B] and a typed reason C give [prompt, C, A, B] with C selected.
     * When selectedReason is the prompt, index 0 is selected.
     */
    private fun updateReasons(selectedReason: String) {
        val adapterList = getEditReasons().toMutableList()
        val defaultMsg = appContext.getString(R.string.select_reason_for_edit)

        adapterList.add(0, defaultMsg)

        if (selectedReason.isNotBlank() && !adapterList.contains(selectedReason)) {
            adapterList.add(1, selectedReason)
        }

        editReasonAdapter.clear()
        editReasonAdapter.addAll(adapterList)
        editReasonAdapter.notifyDataSetChanged()

        reasonSpinner.setSelection(adapterList.indexOf(selectedReason))
    }

    private fun getEditReasons(): List<String> {
        // Only active account reasons are offered, in the account's order.
        return acctPropUtils.editReasons.filter { rc -> rc.isActive }.map { rc -> rc.reason }.toMutableList()
    }

    /**
     * A group that is not a history is the cycle reset row and clears the selection. Returning
     * true consumes the click, so the list never expands a group on its own.
     */
    override fun onGroupClick(parent: ExpandableListView, view: View, i: Int, l: Long): Boolean {
        val group: Any = editLogExpandableAdapter.getGroup(i)

        if (group is IDriverHistory) {
            selectedHistory = group
            setSelectedHistory(selectedHistory)
        } else {
            setSelectedHistory(null)
        }

        return true
    }

    /**
     * refreshView runs first so the views match the retained state, and applyEditState runs last
     * to restore an edit that survived on the rebuilt views.
     */
    override fun onResume() {
        super.onResume()
        refreshView()
        scheduleRefresh()
        hosAlgUpdateManager.addListener(this)
        applyEditState(isEditingOnGrid, leftHandleTime, rightHandleTime)
    }

    /**
     * Stops the refresh tick and the algorithm listener, so a paused screen does no refresh work.
     */
    override fun onPause() {
        super.onPause()
        cancelRefresh()
        hosAlgUpdateManager.removeListener(this)
    }

    /**
     * Any pick becomes editReason, the prompt included, which saveEdit rejects in ELD mode.
     * Choosing the other-reason entry asks for free text, and updateReasons then adds and selects
     * it.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, i: Int, l: Long) {
        if (parent != null && parent.id == R.id.historyChangeReasonSp) {
            editReason = parent.getItemAtPosition(i).toString()
            if (editReason == appContext.getString(R.string.other_reason)) {
                showOtherReasonDialog()
            }
        }
    }

    private fun showOtherReasonDialog() {
        // The tag check keeps a second reason dialog from stacking when the selection fires again
        // while one is showing.
        if (requireFragmentManager().findFragmentByTag(EDIT_REASON_DIALOG_TAG) != null) {
            return
        }

        val d = EditReasonDialog.newInstance()
        d.setListener(object : EditReasonDialog.EditReasonDialogListener {
            override fun onReasonEntered(reason: String) {
                updateReasons(reason)
            }
        })

        d.show(requireFragmentManager(), EDIT_REASON_DIALOG_TAG)
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {

    }

    /**
     * Mirrors editEventType onto the radio group; -1 clears the group for types without a button.
     */
    private fun updateStatusRadio() {
        val checkId: Int
        val eventType = editEventType

        when (eventType) {
            EventType.OffDuty -> checkId = offDutyRb.id
            EventType.Sleeper -> checkId = sleeperRb.id
            EventType.Driving -> checkId = drivingRb.id
            EventType.OnDuty -> checkId = onDutyRb.id
            EventType.WaitingAtSite -> checkId = waitingAtWellRb.id
            else -> checkId = -1
        }

        statusRadioGroup.check(checkId)
    }

    /**
     * Left steps back a day and drops any edit. Right steps forward but is clamped to today: the
     * clamped case keeps the current edit, while a real move drops it and hides the handles.
     * Example: on today's log, right gives tomorrow, which is reset to today. Both arrows then
     * show the menu, scroll to the top and refresh.
     */
    private val arrowClickListener = object : DebouncedClickListener() {
        override fun onSingleClick(v: View) {
            if (v.id == R.id.viewLogLeftArrowIB) {
                editDate = editDate.minusDays(1)
                historyBeingEdited = null
                selectedHistory = null
                applyEditState(false, leftHandleTime, rightHandleTime)
            } else if (v.id == R.id.viewLogRightArrowIB) {
                editDate = editDate.plusDays(1)
                val today = hosAlg.toLocalDate(DateTime.now())
                // compareTo greater than zero means the new date lies after today by the
                // algorithm's day boundaries.
                if (editDate.compareTo(today) > 0) {
                    editDate = hosAlg.toLocalDate(DateTime.now())
                } else {
                    historyBeingEdited = null
                    selectedHistory = null
                    applyEditState(false, leftHandleTime, rightHandleTime)
                    gridView.setShowHandles(false)
                }
            }

            fabMenuButton.showMenu(true)
            wrapperScroll.smoothScrollTo(0, 0)
            refreshView()
        }
    }

    /**
     * Maps the checked radio to a duty status; any other id gives null, which saveEdit rejects
     * with a toast.
     */
    private val statusChangedListener = RadioGroup.OnCheckedChangeListener { _, checkedId ->
        editEventType = when (checkedId) {
            R.id.offDutyEventCv -> EventType.OffDuty
            R.id.sleeperEventCv -> EventType.Sleeper
            R.id.drivingEventCv -> EventType.Driving
            R.id.onDutyEventCv -> EventType.OnDuty
            R.id.waitingAtWellEventCv -> EventType.WaitingAtSite
            else -> null
        }
    }

    /**
     * On a certified daily every action here opens the uncertify dialog and returns before the
     * menu is closed. The create-duty button and the add-event button share one path, and so do
     * the two exception buttons.
     */
    private val fabClickListener = View.OnClickListener {
        if (ClickGuard.isDoubleClick()) return@OnClickListener

        val daily = hosAlg.getDailyForDate(editDate)
        if (daily.isCertified) {
            showUncertifyDialog()
            return@OnClickListener
        }

        fabMenuButton.close(false)

        when (it.id) {
            R.id.fabChangeCurrentDutyButton -> showDutyStatusDialog()
            R.id.fabCreateDutyButton -> {
                // With edit-on-grid enabled, a new duty opens the grid editor on this daily;
                // otherwise the history change dialog creates it.
                if (userPrefs.isEditOnGridEnabled) {
                    startNewDuty(daily)
                } else {
                    showHistoryChangeDialog()
                }
            }

            R.id.newEventBt -> {
                if (userPrefs.isEditOnGridEnabled) {
                    startNewDuty(daily)
                } else {
                    showHistoryChangeDialog()
                }
            }

            R.id.fabRemarkButton -> {
                val r = AddRemarkDialog.Companion.newInstance(editDate)
                r.show(requireFragmentManager(), null)
            }

            // The dialog targets this fragment, so onActivityResult can confirm a saved exception
            // with a toast.
            R.id.fabExceptionButton -> {
                val title = getString(R.string.add_exception)
                val dialog = AddExceptionDialog.newInstance(title, editDate)
                dialog.setTargetFragment(this, EXCEPTION_REQUEST_CODE)
                dialog.show(requireFragmentManager(), "AddException")
            }

            R.id.launchExceptionsDialogBtn -> {
                val title = getString(R.string.add_exception)
                val dialog = AddExceptionDialog.newInstance(title, editDate)
                dialog.setTargetFragment(this, EXCEPTION_REQUEST_CODE)
                dialog.show(requireFragmentManager(), "AddException")
            }
        }

    }

    private fun showDutyStatusDialog() {
        // Seeds the dialog with the current event type from the algorithm, not the type of any
        // event on the displayed day.
        val dsdf = DutyStatusChangeDialog.newInstance(hosAlg.currentHistory.eventType)
        dsdf.show(requireFragmentManager(), "DutyStatusChangeDialog")
    }

    private fun showHistoryChangeDialog() {
        val hcdf = HistoryChangeDialog.createNewEvent(editDate, null)
        hcdf.show(requireFragmentManager(), "HistoryChangeDialog")
    }

    private fun showUncertifyDialog() {
        UncertifyLogDialog.newInstance(editDate).show(requireFragmentManager(),
                "ConfirmUncertifyDialog")
    }

    /**
     * Handles replies from dialogs that set this fragment as target. A confirmed delete with no id
     * in the reply passes -1 to delete.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == EXCEPTION_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                Toast.makeText(activity, getString(R.string.alert_exception_saved),
                        Toast.LENGTH_LONG).show()
            }
        } else if (requestCode == DELETE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                val id = data?.getLongExtra(HISTORY_TO_DELETE, -1L) ?: -1L
                val cew = ConnectionEventWriter(userSession)
                cew.delete(id)
                Toast.makeText(activity, getString(R.string.deleted_event),
                        Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Clears the edit buffer and places the handles around the middle of the day. Example: a
     * 24-hour day gives start+11h to start+13h. A current day 90 minutes old gives start+30m to
     * start+60m.
     */
    private fun startNewDuty(daily: IDriverDaily) {
        historyBeingEdited = null
        // Clearing the type leaves no radio checked, so saving is refused until a status is
        // picked.
        editEventType = null
        setSelectedHistory(null)
        // The prompt string is non-blank but is treated as no reason by saveEdit and is selected
        // as index 0 by updateReasons.
        editReason = appContext.getString(R.string.select_reason_for_edit)
        editLocation = ""
        editNote = ""
        odometerValue = 0.0

        val r = DailyHosRules(daily, country)
        // The waiting-at-site status is only offered on dailies that use oil field operations.
        waitingAtWellRb.visibility = if (r.isOilFieldOperations) View.VISIBLE else View.GONE

        // Today's daily ends at now, while any other daily spans a full day from its start.
        val dayEnd: DateTime =
            if (daily.isToday) {
                DateTime.now()
            } else {
                daily.startTime.plusDays(1)
            }

        val totalDuration = dayEnd.millis - daily.startTime.millis
        val DURATION_TWO_HOURS = Duration.standardHours(2L)
        val newLeftTime: DateTime
        val newRightTime: DateTime

        if (totalDuration >= DURATION_TWO_HOURS.millis) {
            newLeftTime = daily.startTime.plusMillis(
                    (totalDuration / 2 - Duration.standardHours(1L).millis).toInt())
            newRightTime = newLeftTime.plusMillis(
                    Duration.standardHours(2).millis.toInt())
        } else {
            newLeftTime = daily.startTime.plusMillis(
                    (totalDuration / 3).toInt())
            newRightTime = newLeftTime.plusMillis(
                    (totalDuration / 3).toInt())
        }

        // Turns editing on with the computed handles, then refreshView fills the handle labels and
        // the enabled state.
        applyEditState(true, newLeftTime, newRightTime)
        refreshView()
    }

    /**
     * The day ends at now only when it is today's log and not certified. Otherwise it ends 24 hours
     * after its start.
     */
    private fun updateTimeRange(daily: IDriverDaily) {
        beginTime = daily.startTime
        endTime = if (!daily.isCertified && daily.isToday)
            DateTime.now()
        else
            beginTime.plusDays(1)
    }

    private fun refreshView() {
        // The window is recomputed first because the header, the violations, the list rows and the
        // cycle reset index all read beginTime and endTime. updateHeader must also run before
        // bindViolations, since it sets violations.
        val daily = hosAlg.getDailyForDate(editDate)
        updateTimeRange(daily)

        // The show-all preference is passed through, so hidden event kinds can drop out before the
        // adapter filters again.
        val t = userPrefs.isShowAllEvents
        val list = HistoryUtils.getHistoriesInRange(hosList, beginTime, endTime, t)

        updateHeader(regulationMode, daily, list)

        // Handle labels and control states only exist on the visible edit form, so they are
        // updated only while editing.
        if (isEditingOnGrid) {
            updateHandleLabels()
            updateEnabledState()
        }

        updateCreateButton(daily)
        updateEditLogVisibility()
        updateArrowButtons()
        updateGrid()
        bindCoDrivers(daily)
        updateEditLog(list)
        bindViolations()
        bindExceptions()
    }

    private fun updateEnabledState() {
        // The same two flags that show the create-past-duty button decide whether the editing
        // controls accept input.
        val enabled = userPrefs.isLogEditingEnabled && acctPropUtils.isLogEditingAllowed
        leftHandleTv.isEnabled = enabled
        rightHandleTv.isEnabled = enabled
        editEventLocationEt.isEnabled = enabled
        editEventOdometerTv.isEnabled = enabled
        editHistoryDeActivateBtn.isEnabled = enabled
        editHistoryDeleteBtn.isEnabled = enabled
        editHistoryReActivateBtn.isEnabled = enabled

        for (i in 0 until statusRadioGroup.childCount) {
            val button = statusRadioGroup.getChildAt(i)
            if (button is RadioButton) {
                button.isEnabled = enabled
            }
        }
    }

    /**
     * Only today's daily can show the current-status button.
     */
    private fun updateCreateButton(daily: IDriverDaily) {
        if (daily.isToday) {
            // On today's log the button follows whether the floating menu is open at that moment.
            createCurrentHistoryButton.visibility =
                    if (fabMenuButton.isOpened) View.VISIBLE else View.INVISIBLE
        } else {
            createCurrentHistoryButton.visibility = View.GONE
        }
    }

    /**
     * Besides filling the header, it stores the day's violations within the window in violations
     * for bindViolations.
     */
    private fun updateHeader(mode: RegulationMode, daily: IDriverDaily, list: List<IDriverHistory>) {
        if (mode === RegulationMode.ELD) {
            historyEditLegendsLl.visibility = View.VISIBLE

        } else {

            historyEditLegendsLl.visibility = View.GONE
        }

        violations = HistoryUtils.getViolations(list, Interval(beginTime, endTime))

        editLogDateTv.text = TimeFormatter.formatDayOfWeekMmDdYy(editDate)
        // The start hour uses a 24-hour or 12-hour pattern following the system setting captured
        // in onCreate.
        val startHourStr = resources.getString(R.string.dl_start_hour_default)

        var format: String
        if (this.is24HourFormat) {
            format = getString(R.string.dl_start_hour_24hours_format)
        } else {
            format = getString(R.string.dl_start_hour_format)
        }

        cycleTv.text = daily.getCycleFor(country).label
        startHourTv.text = String.format(startHourStr, beginTime.toString(format))

        // The deferral line names day 1 when this daily carries an off-duty deferral, and day 2
        // when only the previous daily does; otherwise it is hidden.
        val dayBefore = hosAlg.getDailyForDate(editDate.minusDays(1))
        if (daily.offDutyDeferral != null) {
            offDutyDeferralTv.visibility = View.VISIBLE
            offDutyDeferralTv.text = String.format(
                    resources.getString(R.string.dl_off_duty_deferral),
                    getString(R.string.day_1))

        } else if (dayBefore.offDutyDeferral != null) {
            offDutyDeferralTv.visibility = View.VISIBLE
            offDutyDeferralTv.text = String.format(
                    resources.getString(R.string.dl_off_duty_deferral),
                    getString(R.string.day_2))

        } else {
            offDutyDeferralTv.visibility = View.GONE
        }

        puYmLegendView.visibility = View.GONE
        // The legend is hidden first and shown only when the builder returns text for the listed
        // histories.
        val puYmLegend = appComponent.appUtils.buildDrawHistoryLegend(list)
        if (null != puYmLegend) {
            puYmLegendView.visibility = View.VISIBLE
            puYmLegendView.text = puYmLegend
        }
    }

    private fun updateHandleLabels() {
        // A right handle at maxDate marks an open-ended event and is shown and measured as now.
        // Example: left 10:00 with right maxDate at 11:30 shows a 90-minute duration ending at
        // 11:30.
        val displayRightHandleTime: DateTime = if (rightHandleTime == TimeFormatter.maxDate) DateTime.now() else rightHandleTime
        val duration = Interval(leftHandleTime, displayRightHandleTime).toDuration()
        durationHandleTv.text = TimeFormatter.formatElapsed(duration, false)

        leftHandleTv.text = TimeFormatter.formatTime(leftHandleTime, is24HourFormat)
        rightHandleTv.text = TimeFormatter.formatTime(displayRightHandleTime, is24HourFormat)

        updateStatusRadio()
    }

    private fun updateEditLogVisibility() {
        editEventsOnGridLl.visibility = if (isEditingOnGrid) View.VISIBLE else View.GONE
        logsViewLl.visibility = if (!isEditingOnGrid) View.VISIBLE else View.GONE
    }

    /**
     * Right is disabled on today. Left is disabled once editDate is on or before today minus
     * (maxLookback - 1) days, where maxLookback is the larger of the cycle days and the account
     * setting. Example: maxLookback 8 on the 10th disables left on the 3rd, so eight days
     * including today can be reached.
     */
    private fun updateArrowButtons() {
        val daily = hosAlg.getDailyForDate(editDate)
        val cycleDays = DriverDailyManager.getCycleDays(daily, hosAlg.country)
        val maxLookback = Math.max(cycleDays, acctPropUtils.maxLookbackDays)

        rightArrowIb.isEnabled = editDate != hosAlg.toLocalDate(DateTime.now())
        leftArrowIb.isEnabled = !(editDate.compareTo(hosAlg.toLocalDate(DateTime.now()).minusDays(maxLookback - 1)) <= 0)
    }

    private fun updateGrid() {
        val daily: IDriverDaily = hosAlg.getDailyForDate(editDate)
        // setDaily returns the view to redraw; a certified daily also disables the list container.
        val updateGridWidget = gridView.setDaily(daily)

        updateGridWidget.invalidate()
        if (daily.isCertified) {
            disableListView()
        }
    }

    private fun updateEditLog(list: List<IDriverHistory>) {
        editLogExpandableAdapter.setHistoryList(list)
    }

    private fun bindCoDrivers(daily: IDriverDaily) {
        // Co-drivers are shown as last names joined by commas; an empty list shows the same
        // default string used for no violations.
        val coDriversList = daily.users
        coDriversTv.text =
            if (coDriversList.isNotEmpty())
                coDriversList.joinToString(", ") { it.lastName }
            else
                resources.getString(R.string.dl_violation_default)
    }

    private fun bindViolations() {
        // The text is cleared and the default string set only for an empty list; the violation
        // circles are drawn into their own container.
        violationTv.text = ""

        if (violations.isEmpty()) {
            violationTv.text = resources.getString(R.string.dl_violation_default)
        }

        showViolationCircle(violations, violationsWrapperLl)
    }

    /**
     * Lays exception summaries out in horizontal rows inside exceptionsLl and starts a new row
     * when the running width reaches half the screen minus the label width, less 30 px. Each entry
     * adds its measured width plus its 5 px margin, and entries after the first are preceded by a
     * comma view. Example: a 1080 px screen and a 140 px label give 400, so an entry that brings
     * the row to 370 or more opens a new row, whose width restarts at that entry's width.
     */
    private fun bindExceptions() {
        val dailyFile = hosAlg.getDailyForDate(editDate)
        val hosExceptions: List<HosException> =
                if (country === Country.USA)
                    HosException.filterUsa(dailyFile.exceptions)
                else
                    HosException.filterCanada(dailyFile.exceptions)

        var isFirstEntry = true
        exceptionsLl.removeAllViews()
        // The placeholder is shown until the first exception is added; with none, one empty row is
        // still appended at the end.
        exceptionsTv.visibility = View.VISIBLE

        var linearLayout = LinearLayout(requireActivity())
        linearLayout.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        linearLayout.orientation = LinearLayout.HORIZONTAL

        //measure the width that available and caculate so that its not wrap into
        //new line
        val screenWidth = resources.displayMetrics.widthPixels
        // Measuring with zero specs means unspecified, so measuredWidth is the view's natural
        // width.
        exceptionLabelTv.measure(0, 0)
        val availableWidth = screenWidth / 2 - exceptionLabelTv.measuredWidth
        var currentRowWidth = 0

        for (exception in hosExceptions) {

            val exceptionTv = TextView(getActivity())

            if (!isFirstEntry) {
                val viewCom = TextView(getActivity())
                viewCom.text = ","
                viewCom.measure(0, 0)
                currentRowWidth += viewCom.measuredWidth
                linearLayout.addView(viewCom)
            }

            val tooltipSummary = LocalizedStrings.getString(appContext, exception.summaryKey, exception.summary)
            val tooltipDescription = LocalizedStrings.getString(appContext, exception.descriptionKey, exception.description)

            exceptionTv.text = tooltipSummary
            val param = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT)
            param.setMargins(5, 0, 0, 0)
            exceptionTv.layoutParams = param
            exceptionTv.gravity = Gravity.CENTER
            // The summary is shown inline and the localized description becomes its tooltip.
            toolTipText.setTooltip(exceptionTv, tooltipDescription)//pass the exeception tooltip

            exceptionTv.measure(0, 0)
            currentRowWidth += exceptionTv.measuredWidth + 5


            //need to have a cater in case if the wrapping the left column
            if (currentRowWidth >= availableWidth - 30) {
                exceptionsLl.addView(linearLayout)

                linearLayout = LinearLayout(getActivity())
                linearLayout.layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                linearLayout.orientation = LinearLayout.HORIZONTAL
                linearLayout.addView(exceptionTv)

                currentRowWidth = exceptionTv.measuredWidth
            } else {
                linearLayout.addView(exceptionTv)
            }

            exceptionsTv.visibility = View.GONE
            isFirstEntry = false
        }

        // The row being filled is only added here, so the final or only row always ends up in the
        // container.
        exceptionsLl.addView(linearLayout)
    }

    private fun disableListView() {
        listViewLl.setEnabled(false)
    }

    private fun scheduleRefresh() {
        // Pending ticks are removed first, so repeated resumes keep a single queued refresh.
        refreshHandler.removeMessages(REFRESH_WHAT)
        refreshHandler.sendEmptyMessageDelayed(REFRESH_WHAT, refreshDelay.millis)
    }

    private fun cancelRefresh() {
        // Removes every message and callback on this handler, which stops the chain that
        // handleMessage keeps reposting.
        refreshHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Each tick refreshes and reposts itself, so today's window end follows the clock every minute
     * until onPause. Returning false lets Handler's own handleMessage run, which does nothing for
     * a plain Handler.
     */
    override fun handleMessage(msg: Message): Boolean {
        refreshView()
        refreshHandler.sendEmptyMessageDelayed(REFRESH_WHAT, refreshDelay.millis)
        return false
    }

    /**
     * Keeps violations whose timestamp is inside the window; a Joda Interval includes its start
     * and excludes its end.
     */
    fun filterViolations(list: SortedSet<IDriverViolation>): List<IDriverViolation> {
        val period = Interval(beginTime, endTime)
        return list.filter { period.contains(it.timestamp) }
    }

    /**
     * Only the history list is replaced; the edit buffer and handles are left as they were, and
     * refreshView redraws around them.
     */
    override fun onHosAlgChanged(hosAlg: IHosAlgorithm) {
        hosList = hosAlg.history
        refreshView()
    }

    private fun showViolationCircle(violations: List<IDriverViolation>, container: LinearLayout) {
        dlViolationCircle.showViolations(violations, container)
    }

    /**
     * Outside debug mode, automatic driving opens the reassign dialog and notes open the
     * annotation dialog. Anything else is loaded into the grid editor when edit-on-grid is on and
     * the type is one of the five duty statuses, and otherwise opens the history change dialog.
     */
    private fun onHistoryClicked2(history: IDriverHistory) {
        if (!debugMode &&
            history.recordOrigin === RecordOrigin.Auto &&
            history.eventType === EventType.Driving) {
            DriverTimeReassignDialog.newInstance(history.localId).show(requireFragmentManager(), "ReassignDrivingTime")
        } else if (!debugMode &&
            history.eventType.isNote) {
            val hcd = AnnotationDialog.newInstance(history.localId)
            hcd.show(requireFragmentManager(), "AnnotateEvent")
        } else {

            val eventType = history.eventType
            val isEditable = (eventType === EventType.OffDuty ||
                              eventType === EventType.Sleeper ||
                              eventType === EventType.Driving ||
                              eventType === EventType.OnDuty ||
                              eventType === EventType.WaitingAtSite)

            if (userPrefs.isEditOnGridEnabled && isEditable) {
                // Copies the event into the edit buffer; applyEditState then pushes it into the
                // form fields.
                historyBeingEdited = history
                editEventType = history.eventType
                editLocation = history.location
                startOdometer = history.accumulatedOdometerKm
                endOdometer = history.longitude

                editReason = history.editReason
                editNote = history.note
                odometerValue = history.odometerKm
                odometerSource = history.odometerSource

                // Puts the event's own reason into the spinner even when it is no longer an active
                // account reason.
                updateReasons(editReason)

                // endTimestamp serves as the event's end here and in the list rows, so the handles
                // span the whole event.
                applyEditState(true, history.eventTime, history.endTimestamp)
                refreshView()
            } else {
                val hcd = HistoryChangeDialog.modifyExisting(editDate, history.localId)
                hcd.show(requireFragmentManager(), "HistoryChangeDialog")
            }
        }
    }

    override fun onCheckedChanged(buttonView: CompoundButton, b: Boolean) {
        // The preference is saved before refreshing, because both getHistoriesInRange and the
        // adapter read it.
        if (buttonView.id == showAllEventsCb.id) {
            userPrefs.isShowAllEvents = b
            refreshView()
        }
    }

    /**
     * Every button ends editing, scrolls to the top and refreshes. Only a failed save returns
     * early, which keeps the form open for correction.
     */
    private val actionClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            val id = v.id

            when {
                id == R.id.editHistoryDeActivateBtn -> deactivateHistory()
                id == R.id.editHistoryReActivateBtn -> reactivateHistory()
                id == R.id.editHistoryDeleteBtn -> deleteHistory()
                id == R.id.editHistoryCancelBtn -> {
                    historyBeingEdited = null
                }
                id == R.id.editHistorySaveBtn -> if (!saveEdit()) return
            }
            historyBeingEdited = null
            applyEditState(false, leftHandleTime, rightHandleTime)
            wrapperScroll.smoothScrollTo(0, 0)
            refreshView()
        }

        // Deactivates the edited event, then each following active duty status of the same type as
        // the event under the left handle. Entries that are not active duty statuses are skipped,
        // and the walk stops at the first active duty status of another type. Example: edited
        // OnDuty followed by OnDuty, a remark, OnDuty and Driving deactivates the three OnDuty
        // events.
        private fun deactivateHistory() {
            val selectedEvent = HistoryUtils.indexOfEventAt(hosList, leftHandleTime)
            val selectedEventType = hosList[selectedEvent].eventType

            deactivateOne(historyBeingEdited)

            for (i in hosList.indexOf(historyBeingEdited) + 1 until hosList.size) {
                val history = hosList[i]
                if (history.isActiveDutyStatus) {

                    if (history.eventType !== selectedEventType) {
                        break

                    } else {
                        deactivateOne(history)
                    }

                } else {

                    continue
                }
            }

            Toast.makeText(
                    appContext,
                    getString(R.string.alert_event_made_inactive),
                    Toast.LENGTH_SHORT).show()
        }

        private fun deactivateOne(history: IDriverHistory?) {
            if (history != null) {
                // The writer receives a copy of the history rather than the instance held in
                // hosList.
                ConnectionEventWriter(userSession).deactivate(history.copy())
            }
        }

        // Reactivates only the edited event; following events are left as they are.
        private fun reactivateHistory() {
            val history = historyBeingEdited
            if (history != null) {
                val cew = ConnectionEventWriter(userSession)
                cew.reactivate(history)

                Toast.makeText(
                        appContext,
                        getString(R.string.alert_event_made_active),
                        Toast.LENGTH_SHORT).show()
            }
        }

        // Same walk as deactivateHistory, but each event is deleted by localId instead of being
        // deactivated.
        private fun deleteHistory() {
            val selectedEvent = HistoryUtils.indexOfEventAt(hosList, leftHandleTime)
            val selectedEventType = hosList[selectedEvent].eventType

            deleteOne(historyBeingEdited)

            for (i in hosList.indexOf(historyBeingEdited) + 1 until hosList.size) {
                val history = hosList[i]
                if (history.isActiveDutyStatus) {

                    if (history.eventType !== selectedEventType) {
                        break

                    } else {
                        deleteOne(history)
                    }

                } else {

                    continue
                }
            }

            Toast.makeText(
                    appContext,
                    getString(R.string.alert_event_made_inactive),
                    Toast.LENGTH_SHORT).show()
        }

        private fun deleteOne(histToDelete: IDriverHistory?) {
            if (histToDelete != null) {
                val cew = ConnectionEventWriter(userSession)
                cew.delete(histToDelete.localId)
            }
        }

        // Returns true only when changes were written. Checks run in order: a status must be
        // chosen, driving needs a numeric odometer, outside debug ELD edits must not overlap
        // automatic driving, and ELD needs a reason that is not the prompt and has at least 4
        // characters. Example: "abc" gets the length error, and the prompt itself, being
        // non-blank, also gets the length error.
        private fun saveEdit(): Boolean {
            val erm = editEventType

            if (erm == null) {
                Toast.makeText(
                        appContext,
                        getString(R.string.es_error_message_status_unselected),
                        Toast.LENGTH_LONG).show()

                return false
            }

            val t: String = editEventOdometerTv.text.toString()
            val validOdometerValue: Double? = t.toDoubleOrNull()

            // A driving edit with a blank or non-numeric odometer marks the field and returns
            // false without a dialog.
            if (erm == EventType.Driving && validOdometerValue == null) {
                editEventOdometerTv.error = getString(R.string.es_error_odometer_empty)
                editEventOdometerTv.requestFocus()

            } else if (!debugMode &&
                       regulationMode == RegulationMode.ELD &&
                       erm != EventType.Remark &&
                       hasShorteningConflict())
            {
                val msg = appContext.getString(R.string.error_shortening_of_prior_driving_message)

                ErrorMessageDialog
                        .newInstance(msg)
                        .show(requireFragmentManager(), "ErrorDialog")

            } else if (
                    regulationMode == RegulationMode.ELD &&
                    (
                    editReason == appContext.getString(R.string.select_reason_for_edit)
                    || editReason.isBlank()
                    || editReason.length < 4)
            )
            {
                val msg =
                        if (editReason.isBlank())
                            appContext.getString(R.string.scd_reason_error)
                        else
                            appContext.getString(R.string.scd_reason_char_limit_error)

                ErrorMessageDialog
                        .newInstance(msg)
                        .show(requireFragmentManager(), null)

            } else {

                editLocation = editEventLocationEt.text.toString().trim()
                editNote = editEventNoteEt.text.toString().trim()

                val asset = equipmentUtil.getAssetById(
                                (historyBeingEdited?.vehicleAssetId
                                ?: 0L) as Long?)

                // The typed value is in the user's units and is converted to the stored form; a
                // blank field, allowed only for non-driving types, is converted as 0.0.
                odometerValue = OdometerCalculator.toStoredOdometer(validOdometerValue ?: 0.0, userPrefs.odometerUnits, asset)

                if (historyBeingEdited != null) {

                    val selEvent: Int =
                            HistoryUtils.indexOfEventAt(hosList, leftHandleTime)

                    val selEventHist = hosList[selEvent]
                    // When the event under the left handle is a different event already of the
                    // chosen type, the edited event is deactivated rather than updated. Otherwise
                    // it is rewritten to start at the left handle with the chosen type, the edited
                    // flag, the spinner's reason and Driver origin.
                    if (selEventHist !== historyBeingEdited &&
                            selEventHist.eventType === erm) {
                        deactivateOne(historyBeingEdited)
                    } else {
                        applyEditToHistory(historyBeingEdited!!, appContext, userSession, leftHandleTime, erm,
                                true, reasonSpinner.selectedItem.toString(), editLocation, editNote,
                                odometerValue, odometerSource, RecordOrigin.Driver)
                    }

                    // Walks later active duty statuses. Those that end at or before the right
                    // handle are deactivated; the first that runs past it is deactivated if it has
                    // the chosen type, or otherwise moved to start at the right handle; one
                    // starting at or after the right handle ends the walk. Example: editing
                    // 08:00–12:00 to OnDuty over Driving 09:00–10:00 and Sleeper 10:00–14:00
                    // deactivates the driving and moves the sleeper's start to 12:00.
                    for (i in selEvent + 1 until hosList.size) {
                        val histI = hosList[i]
                        if (histI.isActiveDutyStatus && histI !== historyBeingEdited) {
                            if (histI.eventTime.compareTo(rightHandleTime) < 0 &&
                                    histI.endTimestamp.compareTo(rightHandleTime) <= 0) {
                                deactivateOne(histI)
                            } else if (histI.endTimestamp.compareTo(rightHandleTime) > 0) {
                                if (histI.eventType === erm) {
                                    deactivateOne(histI)
                                    break
                                } else {
                                    applyEditToHistory(histI, appContext, userSession, rightHandleTime,
                                            histI.eventType, histI.isEdited, histI.editReason,
                                            histI.vin, histI.trailerNumbers, histI.endOdometerKm,
                                            histI.odometerSource, histI.recordOrigin)
                                    break
                                }
                            } else if (histI.eventTime.compareTo(rightHandleTime) >= 0) {
                                    break
                            }
                        }
                    }
                } else {
                    // New duty: the vehicle data for the new records comes from the sticky
                    // VbusDataHolder event.
                    val vd: VbusData = EventBus.getDefault().getStickyEvent(VbusDataHolder::class.java).vbusData
                    val selEvent: Int
                    val selEventHist: IDriverHistory

                    selEvent = HistoryUtils.indexOfEventAt(hosList, leftHandleTime)
                    selEventHist = hosList[selEvent]
                    // A new event at the left handle is written only when the event already there
                    // has a different type.
                    if (selEventHist.eventType != erm) {
                        createEvent(appContext, userSession, vd, erm, editReason, editLocation, editNote,
                                leftHandleTime, odometerValue, odometerSource)
                    }

                    // If the event under the left handle runs past the right handle, a copy of its
                    // type is created at the right handle. Example: OffDuty 00:00–08:00 with new
                    // Driving 02:00–03:00 creates Driving at 02:00 and OffDuty at 03:00. Otherwise
                    // the later events are walked as in the update path, and the one crossing the
                    // right handle is recreated there with the left event's type.
                    if (selEventHist.endTimestamp.compareTo(rightHandleTime) > 0) {
                        createEvent(appContext, userSession, vd, selEventHist.eventType,
                                selEventHist.editReason, selEventHist.vin, selEventHist.trailerNumbers,
                                rightHandleTime, selEventHist.endOdometerKm, selEventHist.odometerSource)

                    } else {
                        for (i in selEvent + 1 until hosList.size) {
                            val histI = hosList[i]
                            if (histI.isActiveDutyStatus) {
                                if (histI.eventTime.compareTo(rightHandleTime) < 0 && histI.endTimestamp.compareTo(rightHandleTime) <= 0) {
                                    deactivateOne(histI)
                                } else if (histI.endTimestamp.compareTo(rightHandleTime) > 0) {
                                    createEvent(appContext, userSession, vd, selEventHist.eventType,
                                            selEventHist.editReason, selEventHist.vin,
                                            selEventHist.trailerNumbers, rightHandleTime, selEventHist.endOdometerKm,
                                            selEventHist.odometerSource)
                                    break
                                } else if (histI.eventTime.compareTo(rightHandleTime) >= 0) {
                                    break
                                }
                            }
                        }
                    }
                }

                return true
            }
            return false
        }

        // True when the edited range overlaps automatically recorded driving that follows the selected event
        private fun hasShorteningConflict(): Boolean {
            val selEvent = HistoryUtils.indexOfEventAt(hosList, leftHandleTime)
            // Starts at the event under the left handle, or index 0, keeps active automatic
            // driving, and stops at the first such event starting after the right handle. Each
            // span runs from eventTime to validBeginTime, or to lastUpdateTime when that is null.
            // Joda's overlaps treats touching intervals as not overlapping, so driving that ends
            // exactly at the left handle passes.
            return hosList.slice(Math.max(selEvent, 0) until hosList.size)
                    .filter {
                        it.eventType == EventType.Driving &&
                                it.recordOrigin == RecordOrigin.Auto &&
                                it.recordStatus == RecordStatus.Active
                    }
                    .takeWhile { it.eventTime.compareTo(rightHandleTime) <= 0 }
                    .any {
                        val drivingInterval = Interval(it.eventTime, it.validBeginTime ?: lastUpdateTime)
                        Interval(leftHandleTime, rightHandleTime).overlaps(drivingInterval)
                    }
        }
    }

    private fun isStatusEventType(type: EventType): Boolean {
        // Only these codes count as status events; the adapter hides every other code unless
        // show-all is on.
        when (type.code) {
            1, 2, 3, 4, 5, 6, 8 -> {
                return true
            }
            else -> return false
        }
    }

    private fun createEvent(context: Context, session: IUserSession, data: VbusData, erm: EventType,
            reason: String, location: String, note: String, time: DateTime, odometer: Double,
            source: OdometerSource) {
        // Both coordinate arguments are fixed to thousandOne for every event created here.
        val cew = DriverLocationEvent(
            session,
            data,
            true,
            erm,
            reason,
            UnitConversions.thousandOne,
            UnitConversions.thousandOne,
            location,
            note,
            odometer,
            source,
            time)

        cew.execute()
        Toast.makeText(context,
                context.getString(R.string.alert_created_new_event),
                Toast.LENGTH_SHORT).show()
    }

    /**
     * Builds a copy of histToChange with the new fields and the driver id of editDate's daily, and
     * writes it as an update. Latitude and longitude always come from startOdometer and
     * endOdometer, whichever event is being changed.
     */
    private fun applyEditToHistory(histToChange: IDriverHistory, context: Context, session: IUserSession,
            time: DateTime, eventType: EventType, isEdited: Boolean, reason: String, location: String,
            note: String, odometer: Double, source: OdometerSource, origin: RecordOrigin) {
        val daily = hosAlg.getDailyForDate(editDate)
        val hb: DriverHistory.Builder = DriverHistory.Builder(histToChange)
                .driverId(daily.driverId)
                .recordChangeReason(reason)
                .eventTime(time)
                .eventType(eventType)
                .edited(isEdited)
                .latitude(startOdometer)
                .longitude(endOdometer)
                .location(location)
                .note(note)
                .odometer(odometer)
                .odometerSource(source)
                .recordOrigin(origin)

        val cew = ConnectionEventWriter(session)
        cew.update(hb.build())

        Toast.makeText(context,
                context.getString(R.string.alert_modified_exiting_event),
                Toast.LENGTH_SHORT).show()
    }

    /**
     * Inside this method rightHandleTime is the parameter and not the field. The fields change
     * only through onHandlesChanged at the end, and only when editing is true.
     */
    private fun applyEditState(editing: Boolean, lefthandleTime: DateTime,
                               rightHandleTime: DateTime) {
        isEditingOnGrid = editing
        if (isEditingOnGrid) lastUpdateTime = DateTime.now()

        gridView.setHandles(editing, lefthandleTime, rightHandleTime)
        // The floating menu hides while editing and is shown only in edit-on-grid mode.
        fabMenuButton.visibility = if (userPrefs.isEditOnGridEnabled && !editing) View.VISIBLE else View.GONE

        // All three action buttons are hidden first, so at most one of them is shown below and
        // none is shown for a new duty.
        deleteHandleButtons()

        if (historyBeingEdited != null) {
            // AOBRD allows deleting. An active event gets deactivate unless it is loggable,
            // automatic or in nonEditableEventTypes, and an inactive event gets reactivate.
            if (regulationMode == RegulationMode.AOBRD) {
                editHistoryDeleteBtn.visibility = View.VISIBLE

            } else if (historyBeingEdited!!.recordStatus == RecordStatus.Active) {
                val eventType = historyBeingEdited!!.eventType
                if (eventType.hasLoggableType() ||
                    historyBeingEdited!!.recordOrigin == RecordOrigin.Auto ||
                    eventType in nonEditableEventTypes) {
                    // do nothing...
                } else {
                    editHistoryDeActivateBtn.visibility = View.VISIBLE
                }

            } else {

                editHistoryReActivateBtn.visibility = View.VISIBLE
            }
        }

        // The fields are refilled from the buffer on every call, including when editing is turned
        // off, and the location setText also fires the location watcher.
        editEventLocationEt.setText(editLocation)
        editEventNoteEt.setText(editNote)
        updateReasons(editReason)

        val units = userPrefs.odometerUnits
        val asset: IAsset? =
                equipmentUtil.getAssetById((historyBeingEdited?.vehicleAssetId ?: 0L) as Long?)

        val b = VbusServiceManager.convertOdometer(
            OdometerCalculator.toDisplayOdometer(odometerValue, asset),
            OdometerUnits.KILOMETERS,
            units)

        // The previous watcher is removed before the text is set, so the programmatic text does
        // not flip the source to Manual. The new watcher compares the parsed text with b itself,
        // not with the one-decimal text shown.
        odometerWatcher?.let { editEventOdometerTv.removeTextChangedListener(it) }
        editEventOdometerTv.text = String.format(Locale.US, "%.1f", b)
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                if (b != s.toString().toDoubleOrNull()) {
                    odometerSource = OdometerSource.Manual
                }
            }

            override fun afterTextChanged(s: Editable?) {

            }
        }
        odometerWatcher = watcher
        editEventOdometerTv.addTextChangedListener(watcher)

        editEventOdometerUnitTv.text = units.label
        onHandlesChanged(editing, lefthandleTime, rightHandleTime)
    }

    private fun deleteHandleButtons() {
        editHistoryDeActivateBtn.visibility = View.GONE
        editHistoryDeleteBtn.visibility = View.GONE
        editHistoryReActivateBtn.visibility = View.GONE
    }

    /**
     * Sets the picked hour and minute on the handle's current date, caps it at the grid end, then
     * moves the other handle so left never passes right. Example: left 09:00, right 10:00 and a
     * new left of 11:00 give 11:00 to 11:00 when the grid ends later.
     */
    private fun updateTimeRange2(isLeft: Boolean, hour: Int, min: Int) {
        if (isLeft) {
            leftHandleTime = leftHandleTime.withTime(hour, min, 0, 0)
            leftHandleTime = TimeFormatter.earlierOf(gridView.endTime, leftHandleTime)
            rightHandleTime = TimeFormatter.laterOf(rightHandleTime, leftHandleTime)
        } else {
            rightHandleTime = rightHandleTime.withTime(hour, min, 0, 0)
            rightHandleTime = TimeFormatter.earlierOf(gridView.endTime, rightHandleTime)
            leftHandleTime = TimeFormatter.earlierOf(rightHandleTime, leftHandleTime)
        }

        // Passes the current editing flag, so a pick made while not editing updates the fields but
        // not the labels.
        applyEditState(isEditingOnGrid, leftHandleTime, rightHandleTime)
    }

    /**
     * Turns the day's histories into list groups: groupHistories holds the rows shown,
     * numberedHistories decides row numbers, and editHistories maps a localId to earlier edits
     * shown as children. When the window contains a cycle reset, one extra group follows the
     * history at cycleResetIndex, and getGroup returns that index as an Int instead of a history.
     */
    private inner class EditLogExpandableAdapter(context: Context) : BaseExpandableListAdapter() {
        private val formatter: PeriodFormatter
        private val inflater: LayoutInflater
        private var groupHistories: MutableList<IDriverHistory>
        private var numberedHistories: MutableList<IDriverHistory>
        private val editHistories: LongSparseArray<List<IDriverHistory>>
        // Position after which the cycle reset row is shown, -1 when there is none
        private var cycleResetIndex: Int = -1

        init {
            // Prints a period as hours and two-digit minutes, for example 1h 05m for 65 minutes;
            // zero hours are left out when minutes remain.
            formatter = PeriodFormatterBuilder()
                    .appendHours()
                    .appendSuffix("h ")
                    .printZeroAlways()
                    .minimumPrintedDigits(2)
                    .appendMinutes()
                    .appendSuffix("m")
                    .toFormatter()
            inflater = LayoutInflater.from(context)
            groupHistories = ArrayList()
            numberedHistories = ArrayList()
            editHistories = LongSparseArray()
        }

        /**
         * numberedHistories keeps active entries and inactive ones without a replacement. Groups
         * must also pass the show-all or status-code filter, and inactive ones must be neither
         * superseded nor replaced. Example: numbered [A, remark, B] with show-all off shows rows A
         * and B numbered 1 and 3.
         */
        fun setHistoryList(drawHistoryList: List<IDriverHistory>) {
            val hosAlg = userSession.hosAlgorithm
            groupHistories = ArrayList()
            numberedHistories = ArrayList()

            for (history in drawHistoryList) {

                if (history.recordStatus == RecordStatus.Active ||
                        null == HistoryUtils.getReplacement(hosAlg, history)) {

                    numberedHistories.add(history)
                }

                if ((userPrefs.isShowAllEvents || isStatusEventType(history.eventType)) &&
                        (history.recordStatus == RecordStatus.Active ||
                        !HistoryUtils.isSuperseded(hosAlg, history))) {

                    when (history.recordStatus) {
                        RecordStatus.Active -> {
                            groupHistories.add(history)
                        }

                        RecordStatus.InactiveChanged,
                        RecordStatus.InactiveChangeRejected,
                        RecordStatus.InactiveChangeRequested -> {
                            if (null == HistoryUtils.getReplacement(hosAlg, history)) {
                                groupHistories.add(history)
                            }
                        }

                        else -> {
                        }
                    }
                }
            }

            // When several histories reset within the window, the last one found sets the index.
            cycleResetIndex = -1
            for (i in 0 until groupHistories.size) {
                val time = groupHistories[i].calc.dayResetTime

                if (null != time) {
                    val period = Interval(beginTime, endTime)
                    if (period.contains(time)) {
                        this.cycleResetIndex = i
                    }
                }
            }

            // Earlier edits are only collected in ELD mode and only for histories not recorded
            // under AOBRD.
            if (RegulationMode.ELD === regulationMode) {
                for (i in 0 until groupHistories.size) {
                    val history = groupHistories[i]
                    if (RegulationMode.AOBRD != history.regulationMode) {
                        val shadows = HistoryUtils.getEditHistory(hosAlg, history)
                        if (shadows.isNotEmpty()) {
                            editHistories.put(history.localId, shadows)
                        }
                    }
                }
            }
            notifyDataSetChanged()
        }

        override fun getChild(groupPosition: Int, childPosition: Int): Any? {
            return getChildHistory(groupPosition, childPosition)
        }

        fun getChildHistory(groupPosition: Int, childPosition: Int): IDriverHistory? {
            val history = getGroup(groupPosition) as IDriverHistory
            // Children exist only for histories that have an entry in editHistories; any other
            // history gives null.
            return editHistories.get(history.localId)?.get(childPosition)
        }

        override fun getChildId(groupPosition: Int, childPosition: Int): Long {
            return childPosition.toLong()
        }

        override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean,
                convertView: View?, parent: ViewGroup): View? {
            val history = getChildHistory(groupPosition, childPosition) ?: return null

            val row = convertView ?: inflater.inflate(R.layout.list_row_view_log, null)

            val holder = (row.tag ?: Holder(row)) as Holder

            row.tag = holder

            return bindChildRow(row, holder, groupPosition, history)
        }

        override fun getChildrenCount(groupPosition: Int): Int {
            val history = getGroup(groupPosition) as IDriverHistory
            return editHistories.get(history.localId)?.size ?: 0
        }

        /**
         * Example: groups [A, B, C] with cycleResetIndex 1 give positions A, B, the Int 1 for the
         * reset row, then C.
         */
        override fun getGroup(groupPosition: Int): Any {
            if (cycleResetIndex < 0) {
                return groupHistories[groupPosition]
            } else {
                return if (groupPosition <= cycleResetIndex) {
                    groupHistories[groupPosition]
                } else if (groupPosition == cycleResetIndex + 1) {
                    cycleResetIndex
                } else {
                    groupHistories[groupPosition - 1]
                }
            }
        }

        override fun getGroupCount(): Int {
            return groupHistories.size + if (cycleResetIndex < 0) 0 else 1
        }

        override fun getGroupId(groupPosition: Int): Long {
            if (cycleResetIndex < 0) {
                return groupPosition.toLong()
            } else {
                return if (groupPosition <= cycleResetIndex) {
                    groupPosition.toLong()
                } else {
                    (groupPosition + 1).toLong()
                }
            }
        }

        /**
         * The holder is kept in the row tag. An Int group is the cycle reset row and is bound
         * using the history at that index.
         */
        override fun getGroupView(i: Int, isLast: Boolean, convertView: View?, parent: ViewGroup): View {
            val row: View
            val holder: Holder

            if (null == convertView) {
                row = inflater.inflate(R.layout.list_row_view_log, parent, false)
                holder = Holder(row)
                row.tag = holder
            } else {
                row = convertView
                holder = row.tag as Holder
            }

            val group = getGroup(i)
            return if (group is IDriverHistory)  {
                bindGroupRow(row, holder, i, group)
            } else {
                bindGroupRow(row, holder, groupHistories[group as Int])
            }
        }

        // Row describing the cycle reset that happened within the displayed day
        private fun bindGroupRow(convertView: View, holder: Holder, history: IDriverHistory): View {
            // Shows whether the reset was used, its time and the daily's cycle reset limit in
            // hours. dayResetTime is non-null here, because setHistoryList only indexes histories
            // where it is set.
            holder.nonCycleResetLl.visibility = View.GONE
            holder.cycleResetLl.visibility = View.VISIBLE

            convertView.setBackgroundColor(
                    ContextCompat.getColor(appContext, R.color.AliceBlue))

            val cycleUsedText = if (history.isUseCycleReset)
                getString(R.string.used)
            else
                getString(R.string.not_used)

            holder.cycleResetStatusTv.text = cycleUsedText.uppercase()
            val time = history.calc.dayResetTime!!
            holder.cycleResetTimestampTv.text = TimeFormatter.formatTime(
                    time, is24HourFormat)

            val dailyFile = hosAlg.getDailyForDate(editDate)
            val cycleLimit = dailyFile.getDriveLimitsFor(country)
            val cycle = cycleLimit.getCycleResetLimitFor(dailyFile)

            val cycleHours = cycle.standardHours
            holder.cycleHoursTv.text = cycleHours.toString()
            holder.cycleTextTv.text = String.format(getString(R.string.dl_cycle_text), cycleHours)

            return convertView
        }

        /**
         * Times are clipped to the window, so an event that began the previous day shows the day's
         * begin time and only its overlap with the day as duration. Zero-length events show no
         * duration.
         */
        private fun bindGroupRow(convertView: View, holder: Holder, i: Int, history: IDriverHistory): View {
            holder.nonCycleResetLl.visibility = View.VISIBLE
            holder.cycleResetLl.visibility = View.GONE

            // The number is the position among numbered histories, so rows hidden by the status
            // filter still take up numbers.
            val displayPos = numberedHistories.indexOf(history) + 1
            holder.rowNumTv.text = displayPos.toString()

            var dispTimeUpdated = history.eventTime
            if (dispTimeUpdated.compareTo(beginTime) < 0) {
                dispTimeUpdated = beginTime
            }

            var dispU = history.endTimestamp
            if (dispU.compareTo(endTime) > 0) {
                dispU = endTime
            }

            holder.beginTimeTv.text = TimeFormatter.formatTime(dispTimeUpdated, is24HourFormat)

            if (history.duration.isEqual(Duration.ZERO)) {
                holder.durationTv.text = ""

            } else {
                val displayPeriod = Interval(dispTimeUpdated, dispU)
                val dispDuration = DriverHistoryIntervals.INSTANCE.overlapDuration(history, displayPeriod)
                holder.durationTv.text = formatter.print(dispDuration.toPeriod())
            }

            val dailyLogFile = hosAlg.getDailyForDate(editDate)
            val isActive = history.recordStatus === RecordStatus.Active

            val eventName = LocalizedStrings.getString(
                  appContext,
                  history.eventType.labelKey,
                  history.eventType.label)

            var displayText: String
            // In ELD mode an edited active ELD record gets a blue asterisk and an inactive one
            // gets a slash and its status label; Html.fromHtml renders the font tag.
            if (RegulationMode.ELD === regulationMode) {
                val annotationMark =
                        if (history.regulationMode === RegulationMode.ELD &&
                            history.isEdited &&
                            isActive)
                            "<font color='#0000EE'>*</font>"
                        else
                            ""

                val rejectText =
                        if (isActive)
                            ""
                        else
                            "/" + history.recordStatus.label

                displayText = annotationMark + eventName + rejectText

            } else {
                displayText = eventName
            }

            holder.dutyTv.text = Html.fromHtml(displayText)

            // Recycled rows keep the previous row's style, so each bind sets either the plain or
            // the struck style explicitly.
            if (history.recordStatus === RecordStatus.Active) {
                setRowPlain(holder)
            } else {
                setRowStruck(holder)
            }

            holder.locationTv.text = history.location

            val unitText = userPrefs.odometerUnits.label
            val dispOdometer: CharSequence
            // ELD shows the stored odometer converted from kilometres to the user's units; other
            // modes show miles driven for driving events and 0 for everything else.
            if (RegulationMode.ELD === regulationMode) {
                val dispVal =
                    VbusServiceManager.convertOdometer(OdometerCalculator.toDisplayOdometer(history.odometerKm,
                            equipmentUtil.getAssetById(history.vehicleAssetId as Long?)),
                        OdometerUnits.KILOMETERS,
                        userPrefs.odometerUnits)

                dispOdometer = String.format(Locale.US, "%.1f", dispVal) + " " + unitText

            } else {
                dispOdometer = if (history.eventType === EventType.Driving)
                            OdometerCalculator.getMilesDriven(history,
                                dailyLogFile,
                                hosAlg.history,
                                userPrefs.odometerUnits).toString() + "  " + unitText
                        else
                            "0 " + unitText
            }

            holder.odometerTv.text = dispOdometer
            holder.notesTv.text = history.note

            val dailyFile = hosAlg.getDailyAt(beginTime)
            val cycleDays = DriverDailyManager.getCycleDays(dailyFile, hosAlg.country)
            val maxLookback = Math.max(cycleDays, acctPropUtils.maxLookbackDays)

            holder.deleteEventsBtn.visibility =
                if (devicePrefs.isDebugMode())
                    View.VISIBLE
                else
                    View.GONE

            val dispViolations = filterViolations(history.calc.violations)
            showViolationCircle(dispViolations, holder.violationsWrapperLl)

            // The edit button is hidden for events at epoch 0 or ending more than maxLookback days
            // before the day's start. It is disabled on certified days, for inactive automatic
            // driving and for requested or rejected changes. Example: maxLookback 8 and a day
            // starting on the 10th hide events that end before the 2nd.
            val hideEditButton = history.eventTime == DateTime(0L) ||
                    history.endTimestamp.compareTo(dailyLogFile.startTime.minusDays(maxLookback)) < 0
            val isChangePending = history.recordStatus == RecordStatus.InactiveChangeRejected ||
                    history.recordStatus == RecordStatus.InactiveChangeRequested
            val isInactiveAutoDriving = !isActive &&
                    history.recordOrigin == RecordOrigin.Auto &&
                    history.eventType == EventType.Driving

            holder.editEventsBtn.text =
                    if (!history.eventType.isNote)
                        getString(R.string.dl_event)
                    else
                        getString(R.string.dl_note)
            holder.editEventsBtn.visibility = if (hideEditButton) View.INVISIBLE else View.VISIBLE
            holder.editEventsBtn.isEnabled = !dailyLogFile.isCertified && !isInactiveAutoDriving && !isChangePending
            // Checks certification on the daily of the event's own date, which can be the previous
            // day for an event that starts before the window; a certified one asks to uncertify
            // that day instead.
            holder.editEventsBtn.setOnClickListener {
                if (!ClickGuard.isDoubleClick()) {
                    val historyDailyDate = history.eventTime.toLocalDate()
                    val historyDaily = hosAlg.getDailyForDate(historyDailyDate)
                    val rules = DailyHosRules(dailyLogFile, country)
                    waitingAtWellRb.visibility = if (rules.isOilFieldOperations) View.VISIBLE else View.GONE
                    if (historyDaily.isCertified) {
                        val bundle = Bundle()
                        bundle.putString("message",
                                resources.getString(R.string.uncertify_log_message_previous_day))
                        UncertifyLogDialog.newInstance(historyDailyDate, bundle)
                                .show(requireFragmentManager(), "ConfirmUncertifyDialog")
                    } else {
                        onHistoryClicked2(history)
                    }
                }
            }
            // Deletion goes through a confirm dialog that returns the localId to onActivityResult.
            holder.deleteEventsBtn.setOnClickListener {
                if (!ClickGuard.isDoubleClick()) {
                    val bundle = Bundle()
                    bundle.putSerializable(HISTORY_TO_DELETE, history.localId)
                    val dialog = ConfirmDialog.newInstance(getString(R.string.delete_event),
                            getString(R.string.delete_event_message), bundle)
                    dialog.setTargetFragment(this@ViewLogFragment, DELETE_REQUEST_CODE)
                    dialog.show(requireFragmentManager(), null)
                }
            }

            val historyEdits = editHistories.get(history.localId)
            if (historyEdits != null && historyEdits.isNotEmpty()) {
                holder.editHistoryLl.visibility = View.VISIBLE
            } else {
                // Invisible rather than gone, so rows with and without edit history keep the same
                // column layout.
                holder.editHistoryLl.visibility = View.INVISIBLE
            }
            // Each bind attaches new listeners that capture this group position and holder.
            holder.expandEditHistoryBtn.setOnClickListener(ToggleGroupClickListener(i, holder))
            holder.collapseEditHistoryBtn.setOnClickListener(ToggleGroupClickListener(i, holder))

            // The selected history is highlighted; other rows alternate shades by group position.
            convertView.setBackgroundResource(
                    if (selectedHistory === history)
                        R.drawable.list_view_selected
                    else if (i % 2 == 0)
                        R.drawable.list_view_even_row
                    else
                        R.drawable.list_view_odd_row)
            return convertView
        }

        private fun setRowPlain(holder: Holder) {
            for (view in listOf(holder.beginTimeTv, holder.durationTv, holder.dutyTv, holder.locationTv, holder.notesTv)) {
                view.setTypeface(null, Typeface.NORMAL)
                view.paintFlags = view.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
            }
        }

        private fun setRowStruck(holder: Holder) {
            for (view in listOf(holder.beginTimeTv, holder.durationTv, holder.dutyTv, holder.locationTv, holder.notesTv)) {
                view.setTypeface(null, Typeface.ITALIC)
                view.paintFlags = view.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            }
        }

        // Row showing an earlier edit of a history entry
        private fun bindChildRow(convertView: View, holder: Holder, i: Int, history: IDriverHistory): View {
            holder.nonCycleResetLl.visibility = View.VISIBLE
            holder.cycleResetLl.visibility = View.GONE

            val time = history.eventTime
            holder.beginTimeTv.text = TimeFormatter.formatTime(time, is24HourFormat)

            val isActive = history.recordStatus == RecordStatus.Active
            val eventName = LocalizedStrings.getString(appContext,
                    history.eventType.labelKey, history.eventType.label)
            val statusText = if (isActive) "" else "/" + history.recordStatus.label
            holder.dutyTv.text = Html.fromHtml(eventName + statusText)

            if (history.isEdited) {
                setRowStruck(holder)
            } else {
                setRowStruck(holder)
            }

            holder.locationTv.text = history.location
            holder.notesTv.text = history.note

            // Child violations come from the stored calc for that history, or none when no calc is
            // found.
            val calc: IDriverCalc? = driverCalcDbHelper.findByDriverHistoryId(history.localId)
            val noViolations: List<IDriverViolation> = emptyList()
            val childViolations: List<IDriverViolation> =
                    if (calc != null) calc.violations.toMutableList() else noViolations
            showViolationCircle(childViolations, holder.violationsWrapperLl)

            // Child rows show no edit, delete or expand actions.
            holder.editEventsBtn.visibility = View.INVISIBLE
            holder.expandEditHistoryBtn.visibility = View.GONE
            holder.deleteEventsBtn.visibility = View.GONE

            // i is the group position, so every child of a group gets the same shade.
            if (i % 2 == 0) {
                convertView.setBackgroundResource(R.drawable.list_view_even_row)
            } else {
                convertView.setBackgroundResource(R.drawable.list_view_odd_row)
            }
            return convertView
        }

        override fun hasStableIds(): Boolean {
            return false
        }

        override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
            return false
        }

        /**
         * Flips the group's expansion and swaps which of the two buttons shows.
         */
        private inner class ToggleGroupClickListener(
            private val dG: Int,
            private val holder: Holder) : View.OnClickListener {

            override fun onClick(v: View) {
                if (expandableList.isGroupExpanded(dG)) {
                    expandableList.collapseGroup(dG)
                    holder.expandEditHistoryBtn.visibility = View.VISIBLE
                    holder.collapseEditHistoryBtn.visibility = View.GONE
                } else {
                    expandableList.expandGroup(dG)
                    holder.expandEditHistoryBtn.visibility = View.GONE
                    holder.collapseEditHistoryBtn.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Looks up every view of a row once. The layout holds both the history section and the cycle
     * reset section, and the bind methods choose between them by visibility.
     */
    private class Holder(viewRow: View) {
        val rowNumTv: TextView = viewRow.findViewById(R.id.listViewRowNumTV)
        val beginTimeTv: TextView = viewRow.findViewById(R.id.listViewBeginTimeTV)
        val durationTv: TextView = viewRow.findViewById(R.id.listViewDurationTV)
        val dutyTv: TextView = viewRow.findViewById(R.id.listViewDutyTV)
        val locationTv: TextView = viewRow.findViewById(R.id.listViewLocationTV)
        val odometerTv: TextView = viewRow.findViewById(R.id.listViewOdometerTV)
        val notesTv: TextView = viewRow.findViewById(R.id.listViewNotesTV)
        private val cycleResetRowNumTv: TextView = viewRow.findViewById(R.id.tvCycleResetRowNum)
        val cycleResetStatusTv: TextView = viewRow.findViewById(R.id.tvCycleResetStatus)
        val cycleResetTimestampTv: TextView = viewRow.findViewById(R.id.tvCycleResetTimestamp)
        val cycleHoursTv: TextView = viewRow.findViewById(R.id.tvCycleHours)
        val cycleTextTv: TextView = viewRow.findViewById(R.id.tvCycleText)
        val deleteEventsBtn: Button = viewRow.findViewById(R.id.deleteEventsBtn)
        val editEventsBtn: Button = viewRow.findViewById(R.id.editEventsBtn)
        private val editCycleResetBtn: Button = viewRow.findViewById(R.id.editCycleResetBtn)
        val expandEditHistoryBtn: Button = viewRow.findViewById(R.id.expandEditHistoryBtn)
        val collapseEditHistoryBtn: Button = viewRow.findViewById(R.id.collapseEditHistoryBtn)
        val violationsWrapperLl: LinearLayout = viewRow.findViewById(R.id.llViolationsWrapper)
        val cycleResetLl: LinearLayout = viewRow.findViewById(R.id.listViewCycleResetLL)
        val nonCycleResetLl: LinearLayout = viewRow.findViewById(R.id.listViewNonCycleResetLL)
        val editHistoryLl: LinearLayout = viewRow.findViewById(R.id.llEditHistory)
    }

    companion object {
        /**
         * Stores the date as its ISO string, or an empty string for null, which onCreate reads as
         * today.
         */
        fun newInstance(date: LocalDate?): ViewLogFragment {
            val fragment = ViewLogFragment()
            val bundle = Bundle()
            bundle.putSerializable("viewDate", date?.toString() ?: "")
            fragment.arguments = bundle
            return fragment
        }

        /**
         * On a local-exempt daily, Driving becomes OnDuty and WaitingAtSite or Sleeper become
         * OffDuty. Every other type, and every type on a daily that is not exempt, is returned
         * unchanged.
         */
        fun getAllowedEventType(daily: IDriverDaily, country: Country, eventType: EventType): EventType {
            if (DailyHosRules(daily, country).isLocalExempt) {
                if (eventType == EventType.Driving) {
                    return EventType.OnDuty
                }
                if (eventType == EventType.WaitingAtSite || eventType == EventType.Sleeper) {
                    return EventType.OffDuty
                }
            }
            return eventType
        }
    }
}
