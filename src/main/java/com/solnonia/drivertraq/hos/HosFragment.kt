/*
 * Drives the hours-of-service dashboard tile. It reads the driver's duty status, dailies and
 * remaining spans from hosAlg and shows them as time-remaining text, color-coded backgrounds,
 * break controls and configured action buttons. Refreshes come from several sources:
 * self-reposting Handler messages (a one-second time-remaining tick, a one-second break tick and a
 * 60-second full redraw), an optional RxJava one-second count-up stream, and push callbacks from
 * hosAlgUpdateManager and from a ContentObserver on the user, logged-in-user and account-property
 * tables. onResume starts all of these and onPause removes them, so the periodic and pushed
 * refreshes happen only between those two calls. Taps open dialogs that target this fragment with
 * request codes, and onActivityResult turns their results into duty events, preference writes and
 * daily updates, while emailing logs goes through a retained PdfDriverTraqFragment whose
 * onPdfReady callback sends the mail.
 */
package com.solnonia.drivertraq.hos

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.database.ContentObserver
import android.graphics.PorterDuff
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.design.widget.CoordinatorLayout
import android.support.v4.app.Fragment
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.content.res.ResourcesCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.solnonia.drivertraq.dialogs.AddExceptionDialog
import com.solnonia.drivertraq.dialogs.AddRemarkDialog
import com.solnonia.drivertraq.dialogs.ChooseDriverDialog
import com.solnonia.drivertraq.dialogs.GainTimeDialog
import com.solnonia.drivertraq.dialogs.RecapDialog
import com.solnonia.drivertraq.dialogs.ShippingDocsDialog
import com.solnonia.drivertraq.dialogs.SwitchEquipmentDialog
import com.solnonia.drivertraq.dialogs.TimeRemainingClocksDialog
import com.solnonia.drivertraq.dialogs.UncertifyLogDialog
import com.solnonia.drivertraq.dialogs.countrycycle.CountryCycleSelectorDialog
import com.solnonia.drivertraq.dialogs.dutystatus.DutyStatusChangeDialog
import com.solnonia.drivertraq.dialogs.startbreak.StartBreakDialog
import com.solnonia.drivertraq.driver_documents.DriverDocumentListActivity
import com.solnonia.drivertraq.driver_options.DriverOptionActivity
import com.solnonia.drivertraq.dvir.SelectDvirFormActivity
import com.solnonia.drivertraq.equipment.manage.EquipmentActivity
import com.solnonia.drivertraq.logreview.RoadsideInspectionStartActivity
import com.solnonia.drivertraq.certify.ClickGuard
import com.solnonia.fmcsa.transfer.TransferVehicleDialog
import com.solnonia.hos.calculation.DailyHosRules
import com.solnonia.hos.clock.TimeFormatter
import com.solnonia.hos.model.IAsset
import com.solnonia.hos.model.IDriverDaily
import com.solnonia.hos.model.impl.Country
import com.solnonia.hos.model.impl.EventType
import com.solnonia.hos.model.impl.RegulationMode
import com.solnonia.hvat.main_activity_drawer.MainActivityDrawer
import com.solnonia.vtlib.R
import com.solnonia.vtlib.activities.ShortHaulViolationActivityDialog
import com.solnonia.vtlib.app.VtApplication
import com.solnonia.vtlib.authentication.StartMainActivity
import com.solnonia.vtlib.commands.EventFactory
import com.solnonia.vtlib.dialogs.ConfirmDialog
import com.solnonia.vtlib.dialogs.MessageDialog
import com.solnonia.vtlib.events.VbusDataHolder
import com.solnonia.vtlib.form.pdf.PdfDriverTraqFragment
import com.solnonia.vtlib.model.IHosAlgorithm
import com.solnonia.vtlib.model.IUserSession
import com.solnonia.vtlib.model.OnHosAlgChangeListener
import com.solnonia.vtlib.model.impl.TriSpan
import com.solnonia.vtlib.preferences.VtDevicePreferences
import com.solnonia.vtlib.provider.VtProviderContract
import com.solnonia.vtlib.sync.model.SyncType
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager
import com.solnonia.vtlib.util.AppUtils
import com.solnonia.vtlib.util.AssetManager
import com.solnonia.vtlib.util.BaseDialogActivity
import com.solnonia.vtlib.util.BaseUserFragment
import com.solnonia.vtlib.util.DriverDailyManager
import com.solnonia.vtlib.util.HistoryUtils
import com.solnonia.vtlib.util.ActionMenuConfig
import com.solnonia.vtlib.util.ActionMenuConfig.MenuAction as ButtonKey
import com.solnonia.vtlib.util.LocalizedStrings
import com.solnonia.vtlib.util.UserPermissionChecker
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import org.greenrobot.eventbus.EventBus
import org.joda.time.DateTime
import org.joda.time.Duration
import org.joda.time.LocalDate
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.TimeUnit

open class HosFragment :
    BaseUserFragment(),
    Handler.Callback,
    View.OnClickListener,
    PdfDriverTraqFragment.PdfListener,
    OnHosAlgChangeListener {

    /**
     * Also used as the fragment tag for the end-break confirmation dialog.
     */
    private val TAG = javaClass.simpleName

    /**
     * This and the other lateinit helpers except hosConfiguredButtons are assigned from
     * appComponent in onCreate. Any use before then throws UninitializedPropertyAccessException.
     */
    private lateinit var userUtils: UserPermissionChecker

    private lateinit var driverDailyUtil: DriverDailyManager
    private lateinit var devicePrefs: VtDevicePreferences
    private lateinit var equipmentUtil: AssetManager
    private lateinit var eventFactory: EventFactory
    /**
     * Set in onCreateView and re-read by the observer when account properties change.
     * updateButtons and onClick both read its dashboardMenu, so taps map to the same config the
     * buttons were labeled from.
     */
    private lateinit var hosConfiguredButtons: ActionMenuConfig
    private lateinit var syncHelper: SyncRequestManager

    /**
     * Assigned in onAttach and used to register and unregister the observer in onResume and
     * onPause.
     */
    private lateinit var resolver: ContentResolver
    /**
     * Tick periods for the three Handler loops: the break and time-remaining ticks fire every
     * second, the full tile redraw every 60 seconds.
     */
    private val breakRefreshInterval = Duration.standardSeconds(1)
    private val uiRefreshInterval = Duration.standardSeconds(60)
    private val timeRemainingRefreshInterval = Duration.standardSeconds(1)
    /**
     * Duty statuses filled once in onCreate; Driving is present only for subscribed sessions.
     */
    private val eventTypeValues = ArrayList<EventType>()

    /**
     * Built with a WeakHandlerCallback so pending delayed messages do not hold a strong reference
     * to the fragment. All three message loops share this handler, and stopTimers clears them
     * together.
     */
    private val timerHandler = Handler(WeakHandlerCallback(this))
    /**
     * Non-null only while a count-up stream is running. stopCountUpTimer resets it, and
     * onHosAlgChanged relies on that to decide whether to restore the time-remaining tick.
     */
    private var countUpTimerSubscription: Disposable? = null
    /**
     * Pending 20-second auto-cancel for the break-over notification; each new notification
     * replaces it.
     */
    private var breakAlertTimeoutSubscription: Disposable? = null
    /**
     * Copy of the logged-in sessions. showSwitchDriverDialog needs more than one entry to offer a
     * switch.
     */
    private var userSessions: List<IUserSession> = ArrayList()

    private lateinit var coordinatorLayout: CoordinatorLayout
    private lateinit var endBreakBtn: Button
    private lateinit var startBreakBtn: Button
    private lateinit var countryFlagIV: ImageView
    private lateinit var driverNameTV: TextView
    private lateinit var dutyHistoryLL: LinearLayout
    private lateinit var timeRemainingLL: LinearLayout
    private lateinit var dutyStatusIconIV: ImageView
    private lateinit var dutyStatusTv: TextView
    private lateinit var timeRemainingTV: TextView
    private lateinit var timeRemainingTitle: TextView
    private lateinit var timeConstraintTV: TextView
    private lateinit var vehicleIdTV: TextView
    private lateinit var trailerIdTV: TextView
    /**
     * Gates every ELD control. When false, equipment fields show N/A, buttons and break controls
     * are disabled, and vehicle selection is skipped. Recomputed in onCreateView and on user-table
     * changes.
     */
    private var enableEldFeatures = false
    /**
     * Retained helper fragment that renders PDFs before logs are emailed, with this fragment set
     * as its listener when it is created here.
     */
    private var pdfFragment: PdfDriverTraqFragment? = null

    // Certified dailies from today back over the log review period
    private val recentCertifiedDailies: List<IDriverDaily>
        get() {
            val dailies = ArrayList<IDriverDaily>()
            // Each access rebuilds the list from hosAlg, so a caller that reads the property twice
            // scans twice.
            val today = hosAlg.toLocalDate(DateTime.now())
            val todayDaily = hosAlg.getDailyForDate(today)
            // The window is the larger of the cycle length and the account's log days to send, and
            // the loop below is inclusive. With 8 cycle days and 14 log days it checks 15 dates,
            // from today back 14 days.
            val daysBack = Math.max(
                DriverDailyManager.getCycleDays(todayDaily, userPrefs.country),
                acctPropUtils.logDaysToSend
            )

            for (i in 0..daysBack) {
                val date = today.minusDays(i)
                val daily = hosAlg.getDailyForDate(date)
                if (daily.isCertified) {
                    dailies.add(daily)
                }
            }

            return dailies
        }

    /**
     * checkVehicleSelection never prompts while this holds.
     */
    private val isDriving: Boolean
        get() = hosAlg.currentHistory.eventType == EventType.Driving

    /**
     * Callbacks are posted through a Handler created on the thread that builds the fragment, so
     * the view updates below run there.
     */
    private val observer = object : ContentObserver(Handler()) {
        override fun onChange(selfChange: Boolean) {
            // The single-argument callback forwards a null uri, which matches none of the branches
            // below, so it changes nothing.
            onChange(selfChange, null)
        }

        override fun onChange(selfChange: Boolean, uri: Uri?) {

            // A user-table change can flip driver status, so all ELD controls are re-gated before
            // the redraw.
            if (uri == VtProviderContract.UserTable.HELPER.getContentUri()) {
                enableEldFeatures = userUtils.isDriverFromPrefs(userPrefs)
                updateHosViews()
            } else if (uri == VtProviderContract.LoggedInUserTable.HELPER.getContentUri()) {
                // Only the session list is refreshed here; the tile is not redrawn.
                userSessions = ArrayList(appState.loggedInSessions)
            } else if (uri == VtProviderContract.AccountPropertyTable.HELPER.getContentUri()) {
                // The button layout depends on the current orientation, so it is re-read for it,
                // and the tile is redrawn to relabel the buttons.
                hosConfiguredButtons =
                    acctPropUtils.getConfiguredButtons(appContext.resources.configuration.orientation)
                updateHosViews()
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The fragment is retained across configuration changes, so onCreate runs once and
        // eventTypeValues is not filled twice.
        retainInstance = true

        AppUtils.enableStrictMode()

        resolver = appContext.contentResolver

        // Reuses a PDF fragment already in the manager under this tag. A new one is created and
        // added when none exists or when the one found has no target fragment, and only a new one
        // gets this fragment as its listener.
        pdfFragment =
            requireFragmentManager().findFragmentByTag("pdfDriverTraqFragment") as PdfDriverTraqFragment?
        if (pdfFragment?.targetFragment == null) {
            pdfFragment = PdfDriverTraqFragment.newInstance(PdfDriverTraqFragment.GenerationType.MISSING_PDF)
            pdfFragment?.setListener(this)

            // commit is asynchronous, so the added fragment can be found by tag only after the
            // transaction runs.
            requireFragmentManager()
                .beginTransaction()
                .add(pdfFragment as Fragment, "pdfDriverTraqFragment")
                .commit()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        eventTypeValues.add(EventType.OffDuty)
        eventTypeValues.add(EventType.Sleeper)

        // The order of the adds sets the list order: OffDuty, Sleeper, Driving when subscribed,
        // then OnDuty.
        if (userSession.isSubscribed) {
            eventTypeValues.add(EventType.Driving)
        }

        eventTypeValues.add(EventType.OnDuty)

        devicePrefs = appComponent.devicePrefs

        driverDailyUtil = appComponent.driverDailyUtil
        equipmentUtil = appComponent.equipmentUtil
        eventFactory = appComponent.eventFactory
        userUtils = appComponent.userUtils
        syncHelper = appComponent.syncHelper
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_drivertraq_main_hos_tile, container, false)

        // The ELD flag, button config and sessions are re-read on every inflation, because a
        // retained fragment does not run onCreate again.
        enableEldFeatures = userUtils.isDriverFromPrefs(userPrefs)
        hosConfiguredButtons = acctPropUtils.getConfiguredButtons(appContext.resources.configuration.orientation)
        userSessions = ArrayList(appState.loggedInSessions)

        coordinatorLayout = view.findViewById(R.id.snackbarPosition)
        countryFlagIV = view.findViewById(R.id.countryFlagIV)
        driverNameTV = view.findViewById(R.id.driverNameTV)
        timeRemainingLL = view.findViewById(R.id.timeRemainingELL)
        trailerIdTV = view.findViewById(R.id.trailerIdTV)
        timeRemainingTV = view.findViewById(R.id.timeRemainingTV)
        timeRemainingTitle = view.findViewById(R.id.timeRemainingTitle)
        timeConstraintTV = view.findViewById(R.id.timeConstraintTV)
        vehicleIdTV = view.findViewById(R.id.truckIdTV)
        // The two driver images keep no field. They only open the equipment switcher, which
        // onClick matches by view id.
        val driverImageIV2 = view.findViewById<ImageView>(R.id.driverImageIV2)
        val driverImageIV3 = view.findViewById<ImageView>(R.id.driverImageIV3)

        dutyHistoryLL = view.findViewById(R.id.dutyStatusLL)
        dutyStatusIconIV = view.findViewById(R.id.dutyStatusIconIV)
        dutyStatusTv = view.findViewById(R.id.dutyStatusTV)
        endBreakBtn = view.findViewById(R.id.endBreakBtn)
        startBreakBtn = view.findViewById(R.id.startBreakBtn)

        // Untagged views like these are dispatched by view id in the second half of onClick.
        countryFlagIV.setOnClickListener(this)
        dutyHistoryLL.setOnClickListener(this)
        timeRemainingLL.setOnClickListener(this)
        endBreakBtn.setOnClickListener(this)
        startBreakBtn.setOnClickListener(this)
        vehicleIdTV.setOnClickListener(this)
        trailerIdTV.setOnClickListener(this)
        driverImageIV2.setOnClickListener(this)
        driverImageIV3.setOnClickListener(this)

        return view
    }

    override fun onResume() {
        super.onResume()
        // Timers and listeners start first. updateHosViews then draws at once instead of waiting
        // up to 60 seconds for the first UI tick. checkVehicleSelection runs last, using the ELD
        // flag read in onCreateView.
        startTimers()
        hosAlgUpdateManager.addListener(this)
        // notifyForDescendants is false, so only changes to exactly these three URIs reach the
        // observer.
        resolver.registerContentObserver(VtProviderContract.UserTable.HELPER.getContentUri(), false, observer)
        resolver.registerContentObserver(VtProviderContract.LoggedInUserTable.HELPER.getContentUri(), false, observer)
        resolver.registerContentObserver(VtProviderContract.AccountPropertyTable.HELPER.getContentUri(), false, observer)

        updateHosViews()
        checkVehicleSelection()
    }

    override fun onPause() {
        super.onPause()

        // Mirrors onResume. It ends every Handler loop and the count-up stream and drops both
        // listeners, so no ticks land while paused. The break-over notification's auto-cancel
        // timer is not stopped here.
        stopTimers()
        hosAlgUpdateManager.removeListener(this)
        resolver.unregisterContentObserver(observer)
    }

    private fun updateButtons() {
        // Searches the whole activity content, not just this fragment's view, so buttons in the
        // activity layout are wired too.
        val root = requireActivity().findViewById<View>(android.R.id.content)

        val buttonConfig = hosConfiguredButtons.dashboardMenu
        val buttons = buttonConfig.items

        // Each menu item is matched to a Button whose tag equals its key; items with no matching
        // view are skipped.
        for ((key, hosButtonModel) in buttons) {
            val btn = root.findViewWithTag<Button>(key)

            if (btn != null) {
                val buttonKey = hosButtonModel.action

                btn.text = hosButtonModel.getLabel(appContext)
                btn.setOnClickListener(this)
                // A button is enabled only when its action allows it and ELD features are on; a
                // null action stays disabled.
                btn.isEnabled = isButtonEnabled(buttonKey) && enableEldFeatures
                updateButtonVisibility(buttonKey, btn)
            }
        }

        dutyHistoryLL.isEnabled = enableEldFeatures
        timeRemainingLL.isEnabled = enableEldFeatures
        endBreakBtn.isEnabled = enableEldFeatures

        // updateBreakButtons does not look at the ELD flag, so Start is forced off here when ELD
        // is off.
        if (enableEldFeatures) {
            updateBreakButtons(DateTime.now())
        } else {
            startBreakBtn.isEnabled = false
        }
    }

    private fun updateButtonVisibility(buttonKey: ButtonKey?, button: Button) {
        if (null == buttonKey) {
            return
        }

        when (buttonKey) {
            ButtonKey.DOCUMENT -> button.visibility = if (acctPropUtils.isDocumentsShown) View.VISIBLE else View.GONE
            ButtonKey.DVIR -> button.visibility = if (acctPropUtils.isDvirUiEnabled) View.VISIBLE else View.GONE
            // For AOBRD vehicles the data-transfer button is relabeled for emailing logs, matching
            // onClick, which opens the email dialog in that mode.
            ButtonKey.DATA_TRANSFER -> if (RegulationMode.AOBRD == appState.selectedAsset?.regulationMode) {
                button.setText(R.string.ri_email_logs_btn)
            }
            else -> {}
        }
    }

    private fun isButtonEnabled(buttonKey: ButtonKey?): Boolean {
        return when (buttonKey) {
            null -> false
            // Team-driving actions follow the account property. Every other non-null action is
            // enabled.
            ButtonKey.LOGON_CODRIVER, ButtonKey.SWITCH_CODRIVER -> acctPropUtils.isTeamDrivingEnabled
            else -> true
        }
    }

    private fun startTimers() {
        // Each loop first removes any pending message with its ID, so calling this twice does not
        // start a second chain.
        timerHandler.removeMessages(UI_TIMER_UPDATE_MESSAGE_ID)
        timerHandler.sendEmptyMessageDelayed(UI_TIMER_UPDATE_MESSAGE_ID, uiRefreshInterval.millis)

        timerHandler.removeMessages(TIME_REMAINING_UPDATE_MESSAGE_ID)
        timerHandler.sendEmptyMessageDelayed(TIME_REMAINING_UPDATE_MESSAGE_ID, timeRemainingRefreshInterval.millis)

        val eventType = hosAlg.currentHistory.eventType

        // On break, the break tick or the count-up takes over. Otherwise the count-up runs for
        // OffDuty or Sleeper when the account enables it, and other statuses keep only the
        // time-remaining tick.
        if (HistoryUtils.isOnBreak(hosAlg)) {
            startBreakTimer()
        } else if (acctPropUtils.isBreakCountupTimerEnabled && (eventType == EventType.OffDuty || eventType == EventType.Sleeper)) {
            startCountUpTimer()
        }
    }

    private fun stopTimers() {
        // A null token removes every pending message and callback on the handler, ending all three
        // loops at once.
        timerHandler.removeCallbacksAndMessages(null)
        stopCountUpTimer()
    }

    private fun startBreakTimer() {
        // The break display replaces the time-remaining tick, so the two do not both write the
        // remaining-time text each second.
        timerHandler.removeMessages(TIME_REMAINING_UPDATE_MESSAGE_ID)

        // With count-up enabled the Rx stream drives the break view. Otherwise a one-second break
        // tick feeds updateBreakState.
        if (acctPropUtils.isBreakCountupTimerEnabled) {
            startCountUpTimer()
        } else {
            timerHandler.removeMessages(BREAK_TIMER_UPDATE_MESSAGE_ID)
            timerHandler.sendEmptyMessageDelayed(BREAK_TIMER_UPDATE_MESSAGE_ID, breakRefreshInterval.millis)
        }
    }

    private fun resetTimeRemainingTimer() {
        // Stops the break tick and the count-up, and queues the one-second time-remaining tick
        // again.
        timerHandler.removeMessages(BREAK_TIMER_UPDATE_MESSAGE_ID)
        timerHandler.sendEmptyMessageDelayed(TIME_REMAINING_UPDATE_MESSAGE_ID, timeRemainingRefreshInterval.millis)
        stopCountUpTimer()
    }

    /**
     * Each branch reposts its own ID before updating, which keeps that tick going; the method
     * always returns false.
     */
    override fun handleMessage(arg0: Message): Boolean {
        when (arg0.what) {
            BREAK_TIMER_UPDATE_MESSAGE_ID -> {
                timerHandler.sendEmptyMessageDelayed(BREAK_TIMER_UPDATE_MESSAGE_ID, breakRefreshInterval.millis)
                updateBreakState()
            }
            UI_TIMER_UPDATE_MESSAGE_ID -> {
                timerHandler.sendEmptyMessageDelayed(UI_TIMER_UPDATE_MESSAGE_ID, uiRefreshInterval.millis)
                updateHosViews()
            }
            TIME_REMAINING_UPDATE_MESSAGE_ID -> {
                timerHandler.sendEmptyMessageDelayed(TIME_REMAINING_UPDATE_MESSAGE_ID, timeRemainingRefreshInterval.millis)
                val now = DateTime.now()
                updateTimeRemaining(now, hosAlg.getDailyAt(now), displayEventType(hosAlg.currentHistory.eventType))
            }
            else -> {}
        }

        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The current daily and its rules are computed once, up front; the start-break and
        // end-break branches both choose their events from these rules.
        val hosAlg = hosAlg
        val now = DateTime.now()
        val currentDaily = hosAlg.getDailyAt(now)
        val rules = DailyHosRules(currentDaily, hosAlg.country)

        when (requestCode) {
            REQUEST_CODE_ADD_EXCEPTION -> {
                if (resultCode == Activity.RESULT_OK) {
                    val exceptionSavedMsg = getString(R.string.alert_exception_saved)
                    Toast.makeText(activity, exceptionSavedMsg, Toast.LENGTH_LONG).show()
                }
            }
            REQUEST_CODE_ADD_REMARKS -> {
                if (resultCode == Activity.RESULT_OK) {
                    val remarkAddedMsg = getString(R.string.alert_remark_added)
                    Toast.makeText(activity, remarkAddedMsg, Toast.LENGTH_LONG).show()
                }
            }
            REQUEST_CODE_CONFIRM_SEND_LOGS -> {
                if (resultCode == Activity.RESULT_OK) {
                    submitUncertifiedDailies(recentCertifiedDailies)
                }
            }
            REQUEST_CODE_START_BREAK -> if (resultCode == Activity.RESULT_OK) {
                // The last vehicle bus data comes from the sticky EventBus event and stamps every
                // event created for this break.
                val vbusData = EventBus.getDefault().getStickyEvent(VbusDataHolder::class.java).vbusData

                // An asset event is logged first when the user preference asks for one on break.
                if (userPrefs.isAssetEventOnBreakEnabled) {
                    val assetEvent = eventFactory.createAssetEvent(userSession, vbusData, appComponent.assetDbHelper, DateTime.now())
                    assetEvent.execute()
                }

                // The asphalt-exception and HazMat-attendance rules both first move the driver to
                // on-duty unless already there. The asphalt case then logs a driver log event, and
                // the HazMat case a driver submit event.
                if (rules.hasAsphaltBreakException()) {
                    if (hosAlg.currentHistory.eventType != EventType.OnDuty) {
                        val switchOnDNDEvent = eventFactory.createDriverPersonalUseEvent(
                            userSession, vbusData, "Switch Driver to OnDuty ND",
                            DateTime.now()
                        )
                        switchOnDNDEvent.execute()
                    }

                    val breakEvent = eventFactory.createDriverLogEvent(userSession, vbusData, DateTime.now())
                    breakEvent.execute()
                } else if (rules.hasHazMatAttendanceBreak()) {
                    if (hosAlg.currentHistory.eventType != EventType.OnDuty) {
                        val switchOnDNDEvent = eventFactory.createDriverPersonalUseEvent(
                            userSession, vbusData, "Switch Driver to OnDuty ND",
                            DateTime.now()
                        )
                        switchOnDNDEvent.execute()
                    }

                    val breakEvent = eventFactory.createDriverSubmitEvent(userSession, vbusData, DateTime.now())
                    breakEvent.execute()
                } else {
                    // The defaults are the country's drive-limit break duration, OffDuty and an
                    // empty note. Each intent extra overrides one of them and falls back to the
                    // default when missing. With no intent data, breakLength is saved as the
                    // drive-limit break duration in milliseconds.
                    val driveLimitSpan = currentDaily.getDriveLimitsFor(userPrefs.country).breakDuration
                    var durationMillis = driveLimitSpan
                    var dutyStatus = EventType.OffDuty
                    var breakNote = ""

                    if (data != null) {
                        durationMillis = Duration.millis(data.getLongExtra("DURATION_MILLIS", driveLimitSpan.millis))
                        dutyStatus = data.getSerializableExtra("EVENT_TYPE") as EventType? ?: EventType.OffDuty
                        breakNote = data.getStringExtra("BREAK_NOTE") ?: ""
                    }

                    // Stored in user preferences whatever status was chosen, even one that records
                    // no event below.
                    userPrefs.breakLength = durationMillis.millis

                    // The break is recorded in the status picked, OffDuty or Sleeper, with its note;
                    // any other status records no status event.
                    if (dutyStatus == EventType.OffDuty) {
                        val breakEvent = eventFactory.createDriverOffDutyEvent(userSession, vbusData, breakNote, DateTime.now())
                        breakEvent.execute()
                    } else if (dutyStatus == EventType.Sleeper) {
                        val breakEvent = eventFactory.createDriverSleeperEvent(userSession, vbusData, breakNote, DateTime.now())
                        breakEvent.execute()
                    }
                }

                // Shown for every OK result on this request code, including the asphalt and HazMat
                // paths.
                val breakTimeStartedMsg = getString(R.string.alert_break_time_started)
                Toast.makeText(activity, breakTimeStartedMsg, Toast.LENGTH_LONG).show()
            }
            REQUEST_CODE_END_BREAK -> if (resultCode == Activity.RESULT_OK) {
                // Ending a break mirrors the start. Asphalt rules log an engine event, HazMat
                // rules a certify event. The plain case opens the duty-status flow with no
                // preselected status, so the driver picks the next status.
                if (rules.hasAsphaltBreakException()) {
                    val vbusData = EventBus.getDefault().getStickyEvent(VbusDataHolder::class.java).vbusData
                    val breakEvent = eventFactory.createEngineEvent(userSession, vbusData, DateTime.now())
                    breakEvent.execute()
                } else if (rules.hasHazMatAttendanceBreak()) {
                    val vbusData = EventBus.getDefault().getStickyEvent(VbusDataHolder::class.java).vbusData
                    val breakEvent = eventFactory.createDriverCertifyEvent(userSession, vbusData, DateTime.now())
                    breakEvent.execute()
                } else {
                    handleCertificationRequired(null)
                }
            }
            // Only a result of -3 from the equipment dialog opens EquipmentActivity; every other
            // result does nothing.
            REQUEST_CODE_MANAGE_TRUCK -> if (resultCode == -3) {
                val intent = Intent(activity, EquipmentActivity::class.java)
                startActivity(intent)
            }
            REQUEST_CODE_SHIPPING_DOCS -> if (resultCode == Activity.RESULT_OK) {
                // Null data or missing extras become empty strings, so a cleared dialog blanks
                // both fields in preferences and on the daily.
                val manifestNumber = data?.getStringExtra("manifestNumber")
                val shipperCommodity = data?.getStringExtra("shipperCommodity")

                userPrefs.manifestNumber = manifestNumber ?: ""
                userPrefs.shipperCommodity = shipperCommodity ?: ""
                currentDaily.manifestNumber = manifestNumber ?: ""
                currentDaily.shipperCommodity = shipperCommodity ?: ""

                // The daily is saved and preferences synced incrementally, then
                // updateCoDriverDaily runs with this daily for each linked session.
                driverDailyUtil.updateDaily(userSession, currentDaily)
                syncHelper.syncUserPreferences(SyncType.INCREMENTAL_SYNC, userSession)

                for (session in userSession.linkedSessions) {
                    driverDailyUtil.updateCoDriverDaily(session, currentDaily)
                }

                val shipDocsAlertMsg = getString(R.string.alert_shipping_docs_saved)
                Toast.makeText(activity, shipDocsAlertMsg, Toast.LENGTH_LONG).show()
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Full redraw: identity, equipment, flag and duty status, then time remaining, break buttons
     * and action buttons. updateButtons runs last and applies the ELD gate over the break-button
     * state set just before it.
     */
    private fun updateHosViews() {
        val now = DateTime.now()
        val hosAlg = hosAlg
        val currentDaily = hosAlg.getDailyAt(now)

        driverNameTV.text = userUtils.getUserName(userPrefs.userServerId)
        val truck = currentDaily.primaryAsset
        // The vehicle falls back to the localized none string. With ELD off, both equipment fields
        // show N/A regardless.
        val truckId = truck?.name ?: appContext.resources.getString(R.string.none)
        vehicleIdTV.text = if (!enableEldFeatures) "N/A" else truckId
        trailerIdTV.text = if (!enableEldFeatures) "N/A" else {
            // Trailers are joined with joinToString's default comma-space separator, so assets
            // named A and B show as "A, B".
            if (currentDaily.assets.isEmpty()) appContext.resources.getString(R.string.none)
            else currentDaily.assets.joinToString(transform = { it.name })
        }

        // Only USA and Canada set a flag; any other country leaves the previous image in place.
        when (userPrefs.country) {
            Country.USA -> countryFlagIV.setImageDrawable(
                ResourcesCompat.getDrawable(
                    resources, R.drawable.ic_us_flag, null
                )
            )
            Country.Canada -> countryFlagIV.setImageDrawable(
                ResourcesCompat.getDrawable(
                    resources, R.drawable.ic_ca_flag, null
                )
            )
            else -> {}
        }

        // The shown status can differ from the recorded one; displayEventType decides which label
        // is used.
        val displayEventType = displayEventType(hosAlg.currentHistory.eventType)
        val dutyStatus = LocalizedStrings.getString(appContext, displayEventType.labelKey, "")
        dutyStatusTv.text = dutyStatus

        updateTimeRemaining(now, currentDaily, displayEventType)
        updateBreakButtons(now)
        updateButtons()
    }

    /**
     * Personal conveyance shows as OffDuty and yard moves as OnDuty, both judged from
     * latestHistory rather than from the status passed in. Personal conveyance wins when both
     * hold, and otherwise the passed status is returned unchanged.
     */
    private fun displayEventType(eventType: EventType): EventType {
        val isPersonalConveyance = hosAlg.latestHistory.isPersonalConveyance
        val hasViolation = hosAlg.latestHistory.isYardMoves()

        if (isPersonalConveyance) {
            return EventType.OffDuty
        }

        if (hasViolation) {
            return EventType.OnDuty
        }

        return eventType
    }

    private fun updateTimeRemaining(now: DateTime, daily: IDriverDaily, displayEventType: EventType) {
        // Parallel arrays: the first threshold that soonestMax falls below picks index i into
        // colors and selectors. With 2 h left the value is not under 1 h but is under 3 h, giving
        // amber; any negative value gives red.
        val colorThresholds = arrayOf(Duration.standardHours(1), Duration.standardHours(3), TimeFormatter.maxDuration)
        val colors = intArrayOf(
            R.color.time_remaining_material_red,
            R.color.time_remaining_material_amber,
            R.color.time_remaining_material_green
        )
        val selectors = intArrayOf(
            R.drawable.stateful_time_remaining_red,
            R.drawable.stateful_time_remaining_amber,
            R.drawable.stateful_time_remaining_green
        )

        var timeConstraintVisibility = View.VISIBLE

        val rules = DailyHosRules(daily, hosAlg.country)
        // The sleeper span counts only under short-haul rules. Otherwise it is set to the maximum
        // duration, so it cannot be the soonest limit unless every other span is at least as long.
        val maxSleeper = if (rules.isShortHaul()) hosAlg.getSleeperSpan(now, daily).remaining else TimeFormatter.maxDuration
        val maxDriving = hosAlg.getDriveSpan(now, daily).remaining
        val offDuty = hosAlg.getOffDutySpan(now, daily)
        val maxOffDuty = offDuty.remaining
        val maxOnDuty = hosAlg.getOnDutySpan(now, daily).remaining
        val maxDuty = hosAlg.getWorkSpan(now, daily).remaining
        var soonestMax = TimeFormatter.shortestOf(
            maxSleeper, maxDriving, maxOnDuty, maxOffDuty, maxDuty
        )
        // Branches are tried in order, so on a tie the earlier limit's label wins. When nothing
        // earlier matches, the cycle label is shown.
        var timeConstraint = when {
            soonestMax.isEqual(maxSleeper) -> getString(R.string.on_duty_time_til_break)
            soonestMax.isEqual(maxDriving) -> getString(R.string.drive_time_in_shift)
            soonestMax.isEqual(maxOnDuty) || soonestMax.isEqual(maxOffDuty) -> getString(R.string.duty_time_in_shift)
            else -> getString(R.string.duty_time_in_cycle)
        }
        // Defaults that the oil-field branch keeps, so that case shows zero in green with the
        // constraint visible.
        var colorResId = R.color.time_remaining_material_green
        var bgFlag = R.drawable.stateful_time_remaining_green
        val isOilField = rules.isOilFieldOperations
        val iscandian = rules.isCanadaSouthCycle
        val latestHistory = hosAlg.latestHistory

        // Oil-field rules outside the Canada-south cycle show zero. Rest and stopped states show
        // zero in gray with the constraint hidden. Only the remaining states reach the color
        // thresholds.
        if (isOilField && !iscandian) {
            soonestMax = Duration.ZERO
        } else if (displayEventType.isOffDutyOrPersonalUse
            || displayEventType == EventType.Sleeper
            || displayEventType == EventType.WaitingAtSite
            || HistoryUtils.isStoppedHistory(latestHistory)
            || HistoryUtils.isBreakHistory(latestHistory)
        ) {
            colorResId = R.color.time_remaining_material_stopped
            bgFlag = R.drawable.stateful_time_remaining_gray
            timeConstraintVisibility = View.INVISIBLE
            soonestMax = Duration.ZERO
        } else {
            // When iscandian holds, the shift label and the off-duty span replace the soonest
            // limit. A negative off-duty remaining triggers the short-haul warning unless the
            // session is dirty.
            if (iscandian) {
                timeConstraint = getString(R.string.duty_time_in_shift)

                if (maxOffDuty < Duration.ZERO && !userSession.isDirty) {
                    showShortHaulWarning(offDuty)
                }

                soonestMax = maxOffDuty
            }

            // Linear scan with break. The last threshold is the maximum duration, so any value
            // below it ends green at worst.
            for (i in colorThresholds.indices) {
                val colorThreshold = colorThresholds[i]

                if (soonestMax < colorThreshold) {
                    bgFlag = selectors[i]
                    colorResId = colors[i]
                    break
                }
            }
        }

        timeRemainingTitle.setText(R.string.main_hos_time_remaining)
        timeRemainingTV.text = TimeFormatter.formatElapsed(soonestMax, false)
        timeConstraintTV.text = timeConstraint
        timeConstraintTV.visibility = timeConstraintVisibility
        // Clears any blink left from an earlier tick. The break views below are reached only after
        // a further clear, so on this path their animation checks always find none.
        timeConstraintTV.clearAnimation()
        timeRemainingLL.setBackgroundResource(bgFlag)

        // While on break, either the count-up view or, when the break span still has time left,
        // the off-duty or sleeper break view overrides the texts just set.
        if (HistoryUtils.isOnBreak(hosAlg)) {
            if (acctPropUtils.isBreakCountupTimerEnabled) {
                timeConstraintTV.visibility = View.INVISIBLE
                timeConstraintTV.clearAnimation()
                updateBreakTimeView(displayEventType, now)
            } else if (hosAlg.getSpanAt(now).remaining != Duration.ZERO) {
                timeRemainingTV.text = TimeFormatter.formatElapsed(soonestMax, false)
                timeConstraintTV.clearAnimation()
                updateOffDutyOrSleeperView(displayEventType, now)
            }
        }

        val tintColor = ContextCompat.getColor(appContext, colorResId)

        // Stopped states tint the status icon with their own stopped color instead of the
        // time-remaining color.
        if (colorResId == R.color.time_remaining_material_stopped) {
            dutyStatusIconIV.setColorFilter(
                ContextCompat.getColor(appContext, R.color.duty_status_stopped),
                PorterDuff.Mode.MULTIPLY
            )
        } else {
            dutyStatusIconIV.setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY)
        }
    }

    /**
     * Runs on every break tick. When the break span has no time left, or the driver is no longer
     * on break, resetTimeRemainingTimer removes the break tick that was just reposted, so the loop
     * ends here and the alert is raised once.
     */
    private fun updateBreakState() {
        val now = TimeFormatter.truncateToSecond(DateTime.now())

        updateBreakButtons(now)

        if (hosAlg.getSpanAt(now).remaining <= Duration.ZERO || !HistoryUtils.isOnBreak(hosAlg)) {
            resetTimeRemainingTimer()
            showBreakOverNotification()
        }
    }

    private fun showBreakOverNotification() {
        // Skipped entirely when the user turns off break-over alerts.
        if (!userPrefs.isBreakOverAlertEnabled) {
            return
        }

        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        val builder = NotificationCompat.Builder(requireContext(), VtApplication.alertChannelId())
            .setSmallIcon(R.drawable.vt_alert)
            .setContentTitle(getString(R.string.alert_break_over_title))
            .setContentText(getString(R.string.alert_break_over_message))
            .setSound(soundUri)

        val notificationManager = NotificationManagerCompat.from(requireContext())
        // A fixed notification id of 0 means a new alert replaces the old one, and the delayed
        // cancel below targets it.
        notificationManager.notify(0, builder.build())

        val duration = Duration.standardSeconds(20)

        // Disposing the previous timeout restarts the 20-second window, so an older timer cannot
        // cancel the new alert early.
        breakAlertTimeoutSubscription?.dispose()

        breakAlertTimeoutSubscription = Observable.timer(duration.millis, TimeUnit.MILLISECONDS)
            .subscribe { notificationManager.cancel(0) }
    }

    private fun updateBreakButtons(now: DateTime) {
        // With count-up enabled a break shows elapsed time, otherwise time left. Ten minutes into
        // a 30-minute break shows 10 minutes in the first mode and 20 in the second.
        val spanRemaining = if (acctPropUtils.isBreakCountupTimerEnabled) {
            hosAlg.getSpanAt(now).elapsed
        } else {
            hosAlg.getSpanAt(now).remaining
        }

        val eventType = hosAlg.currentHistory.eventType
        // Start is shown and End hidden by default; the two are swapped while on break.
        startBreakBtn.visibility = View.VISIBLE
        endBreakBtn.visibility = View.GONE

        if (HistoryUtils.isOnBreak(hosAlg)) {
            timeRemainingTV.text = TimeFormatter.formatDurationHm(spanRemaining)
            endBreakBtn.visibility = View.VISIBLE
            startBreakBtn.visibility = View.GONE
        } else {
            // Start is enabled only from a working status; OffDuty, Sleeper and WaitingAtSite
            // disable it. updateButtons clears it again when ELD is off.
            startBreakBtn.isEnabled = eventType != EventType.OffDuty && eventType != EventType.Sleeper && eventType != EventType.WaitingAtSite
        }
    }

    override fun onClick(v: View) {
        // Returns early only when ClickGuard reports a double click while the fragment is resumed.
        if (ClickGuard.isDoubleClick() && isResumed) {
            return
        }

        val tag = v.tag //see ActionMenuConfig

        // Tagged views are looked up in the dashboard menu. A match with an action is handled in
        // the first block and returns; everything else falls through to the id switch.
        val bc = if (tag != null) {
            val bcl = hosConfiguredButtons.dashboardMenu
            bcl.getItem(v.tag as String)
        } else {
            null
        }

        if (null != bc && bc.action != null) {
            val now = DateTime.now()
            val currentLocalDate = hosAlg.toLocalDate(now)

            when (bc.action) {
                ButtonKey.DATA_TRANSFER -> if (RegulationMode.AOBRD == appState.selectedAsset?.regulationMode) {
                    showEmailLogsDialog()
                } else {
                    TransferVehicleDialog.newInstance().show(requireFragmentManager(), "SelectVehicleToTransferDialog")
                }

                ButtonKey.DOCUMENT -> startActivity(Intent(activity, DriverDocumentListActivity::class.java))
                ButtonKey.DVIR -> openDvir()
                // ensureDailyCertified returns true only for a day that is not certified. For a
                // certified day it shows the uncertify dialog instead, and the action stops.
                ButtonKey.EXCEPTION -> if (ensureDailyCertified(currentLocalDate)) {
                    val title = getString(R.string.add_exception)
                    val addExceptionDialog = AddExceptionDialog.newInstance(title, currentLocalDate)
                    addExceptionDialog.setTargetFragment(this, REQUEST_CODE_ADD_EXCEPTION)
                    addExceptionDialog.show(requireFragmentManager(), "AddException")
                }
                ButtonKey.GAIN_TIME -> {
                    val gainTimeAtDialog = GainTimeDialog.Companion.newInstance()
                    gainTimeAtDialog.show(requireFragmentManager(), "GainTimeAt")
                }
                ButtonKey.LOGS -> {
                    // Only a MainActivityDrawer host can toggle the drawer; in any other host LOGS
                    // does nothing.
                    if (activity is MainActivityDrawer) {
                        val drawerActivity = activity as MainActivityDrawer
                        drawerActivity.toggleRightDrawer()
                    }
                }
                ButtonKey.LOGON_CODRIVER -> {
                    val intent = Intent(activity, StartMainActivity::class.java)
                    val b = Bundle()
                    b.putBoolean("is_add_codriver", true)
                    intent.putExtras(b)
                    startActivity(intent)
                }
                ButtonKey.OPTIONS -> startActivity(Intent(activity, DriverOptionActivity::class.java))
                ButtonKey.RECAP -> {
                    val recapDialog = RecapDialog.newInstance()
                    recapDialog.show(requireFragmentManager(), "HosRecapDialog")
                }
                ButtonKey.REMARK -> if (ensureDailyCertified(currentLocalDate)) {
                    val addRemarkDialog = AddRemarkDialog.Companion.newInstance(LocalDate.now())
                    addRemarkDialog.setTargetFragment(this, REQUEST_CODE_ADD_REMARKS)
                    addRemarkDialog.show(requireFragmentManager(), "AddRemarks")
                }
                ButtonKey.RETURN_TO_HOS -> activity?.finish()
                ButtonKey.ROADSIDE_INSPECTION -> startActivity(Intent(requireContext(), RoadsideInspectionStartActivity::class.java))
                ButtonKey.SHIFT_CYCLE -> showTimeRemainingClocks()
                ButtonKey.SHIPPING_DOCS -> if (ensureDailyCertified(currentLocalDate)) {
                    val shipDocTitle = getString(R.string.enter_shipping_docs)
                    val shippingDocsDialog = ShippingDocsDialog.factory.newInstance(shipDocTitle)
                    shippingDocsDialog.setTargetFragment(this, REQUEST_CODE_SHIPPING_DOCS)
                    shippingDocsDialog.show(requireFragmentManager(), "EnterShipmentID")
                }
                ButtonKey.SWITCH_CODRIVER -> showSwitchDriverDialog()

                // Opens the switch dialog with no date; its result comes back under
                // REQUEST_CODE_MANAGE_TRUCK.
                ButtonKey.EQUIPMENT -> {
                    val mash = SwitchEquipmentDialog.newInstance(
                        true, null, true,
                        SwitchEquipmentDialog.SwitchDialogMode.SWITCH
                    )
                    mash.setTargetFragment(this, REQUEST_CODE_MANAGE_TRUCK)
                    mash.show(requireFragmentManager(), "switchTruckDialogFragment")
                }

                else -> {}
            }

            return
        }

        val id = v.id

        when (id) {
            R.id.countryFlagIV -> showCountrySelector()
            R.id.dutyStatusLL -> {
                val drawerActivity = activity
                // Taps are ignored while the host drawer reports its left drawer open.
                val bottomDrawerIsOpen = drawerActivity is MainActivityDrawer && drawerActivity.isDrawerLeftOpen

                if (!bottomDrawerIsOpen) {
                    handleCertificationRequired(hosAlg.currentHistory.eventType)
                }
            }
            R.id.endBreakBtn -> {
                val span = hosAlg.getSpanAt(DateTime.now())
                val timeRemaining = span.remaining
                // Ending early adds a warning: with any time left, the break-not-complete text is
                // prefixed on its own line. A yes answer arrives as REQUEST_CODE_END_BREAK.
                var message = getString(R.string.confirm_end_break_message)

                if (timeRemaining > Duration.ZERO) {
                    val breakNotComplete = getString(R.string.break_not_complete)
                    message = "$breakNotComplete\n$message"
                }

                val confirm = ConfirmDialog.newInstance(
                    getString(R.string.end_break), message,
                    getString(R.string.yes), getString(R.string.no), null
                )

                confirm.setTargetFragment(this, REQUEST_CODE_END_BREAK)
                confirm.show(requireFragmentManager(), TAG)
            }
            R.id.startBreakBtn -> {
                showStartBreakDialog()
            }
            R.id.timeRemainingELL -> {
                showTimeRemainingClocks()
            }
            // Equipment fields and driver images open the switcher for the current daily's date,
            // but only while ELD features are on.
            R.id.trailerIdTV, R.id.truckIdTV, R.id.driverImageIV2, R.id.driverImageIV3 -> if (enableEldFeatures) {
                val daily = hosAlg.getDailyAt(DateTime.now())
                val mash = SwitchEquipmentDialog.newInstance(
                    true, daily.date, true,
                    SwitchEquipmentDialog.SwitchDialogMode.SWITCH
                )
                mash.setTargetFragment(this, REQUEST_CODE_MANAGE_TRUCK)
                mash.show(requireFragmentManager(), "switchTruckDialogFragment")
            }
            else -> {}
        }
    }

    private fun showEmailLogsDialog() {
        // recentCertifiedDailies is rebuilt on each read here. Its size fills the count in the
        // confirmation message.
        if (recentCertifiedDailies.isNotEmpty()) {
            val logConfirmFormat = getString(R.string.warning_email_driver_logs_message)
            val logConfirmMsg = String.format(logConfirmFormat, recentCertifiedDailies.size)
            val logConfirmTitle = getString(R.string.warning_email_driver_logs_title)
            val proceed = getString(R.string.proceed)
            val cancel = getString(R.string.cancel)
            val confirm = ConfirmDialog.newInstance(logConfirmTitle, logConfirmMsg, proceed, cancel, null)
            confirm.setTargetFragment(this, REQUEST_CODE_CONFIRM_SEND_LOGS)
            confirm.show(requireFragmentManager(), "ConfirmationDialog")
        } else {
            val errorNoCertifiedLogsTitle = getString(R.string.error_no_certified_logs_title)
            val errorNoCertifiedLogsMsg = getString(R.string.error_no_certified_logs_message)
            val message = MessageDialog.newInstance(errorNoCertifiedLogsTitle, errorNoCertifiedLogsMsg, null, null)
            // Shown through the non-require fragmentManager, under this fragment's own tag.
            message.show(fragmentManager, tag)
        }
    }

    private fun showSwitchDriverDialog() {
        // Switching needs at least two logged-in sessions; with one, an error message is shown
        // instead.
        if (userSessions.size > 1) {
            val chooseDriverDialog = ChooseDriverDialog.factory.newInstance(false)
            chooseDriverDialog.show(requireFragmentManager(), "SwitchDriver")
        } else {
            val errorSingleDriverCantSwitch = getString(R.string.error_single_driver_cant_switch)
            val md = MessageDialog.newInstance(errorSingleDriverCantSwitch, null, null, null)
            md.show(requireFragmentManager(), null)
        }
    }

    /**
     * Returns true for a day that is not certified, letting the caller continue. A certified day
     * instead shows the uncertify dialog, under the tag that handleCertificationRequired checks,
     * and returns false.
     */
    private fun ensureDailyCertified(date: LocalDate): Boolean {
        val daily = hosAlg.getDailyForDate(date)

        if (daily.isCertified) {
            val uncertifyLogDialog = UncertifyLogDialog.newInstance(date)
            uncertifyLogDialog.show(requireFragmentManager(), CONFIRM_UNCERTIFY_DIALOG_TAG)
            return false
        }

        return true
    }

    private fun openDvir() {
        val now = DateTime.now()
        val daily = hosAlg.getDailyAt(now)

        // The DVIR check and the uncertify dialog both derive their day from the current instant.
        if (daily.isCertified) {
            showUncertifyDialog()
        } else {
            startActivity(Intent(activity, SelectDvirFormActivity::class.java))
        }
    }

    private fun showTimeRemainingClocks() {
        val dialog = TimeRemainingClocksDialog.newInstance(false)
        dialog.show(requireFragmentManager(), "TimeRemainingClocks")
    }

    /**
     * Ignored when the fragment is not resumed. The activity starts from the application context,
     * which needs FLAG_ACTIVITY_NEW_TASK, and the message fills the exceeded off-duty time into
     * the template.
     */
    private fun showShortHaulWarning(offDuty: TriSpan) {
        if (!isResumed) {
            return
        }

        val locale = Locale.getDefault()
        val template = appContext.getString(R.string.short_haul_warning)
        val timeExceeded = TimeFormatter.formatDurationHm(offDuty.exceeded)
        val message = String.format(locale, template, timeExceeded)
        val intent = Intent(appContext, ShortHaulViolationActivityDialog::class.java)

        intent.putExtra(BaseDialogActivity.getMessageKey(), message)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        appContext.startActivity(intent)
    }

    /**
     * The guards stop dialogs from stacking: nothing happens without an activity, while not
     * resumed, or while a duty-status or uncertify dialog is already showing. The start-break
     * dialog uses the same duty-status tag, so it blocks this as well.
     */
    private fun handleCertificationRequired(initialDutyStatus: EventType?) {
        if (activity == null) {
            return
        }

        if (!isResumed) {
            return
        }

        if (requireFragmentManager().findFragmentByTag(DUTY_STATUS_CHANGE_DIALOG) != null) {
            return
        }

        val uncertifyLogDialog = requireFragmentManager().findFragmentByTag(CONFIRM_UNCERTIFY_DIALOG_TAG)
        if (uncertifyLogDialog != null) {
            return
        }

        val now = DateTime.now()
        val currentDay = hosAlg.toLocalDate(now)
        // A certified today has to be uncertified first. Otherwise the duty-status dialog opens
        // preset with initialDutyStatus, which may be null.
        val certificationRequired = hosAlg.getDailyForDate(currentDay).isCertified

        if (certificationRequired) {
            showUncertifyDialog()
        } else {
            showDutyStatusDialog(initialDutyStatus)
        }
    }

    private fun showCountrySelector() {
        val dialog = CountryCycleSelectorDialog()
        // This request code has no branch in onActivityResult, so its result goes to the base
        // class.
        dialog.setTargetFragment(this, REQUREST_CODE_CHANGE_CYCLE_COUNTRY)
        dialog.show(requireFragmentManager(), COUNTRY_CYCLE_SELECTOR_DIALOG)
    }

    private fun showDutyStatusDialog(initialDutyStatus: EventType?) {
        val dialog = DutyStatusChangeDialog.newInstance(initialDutyStatus)
        // This request code has no branch in onActivityResult, so its result goes to the base
        // class.
        dialog.setTargetFragment(this, REQUEST_CODE_CREATE_HISTORY)
        dialog.show(requireFragmentManager(), DUTY_STATUS_CHANGE_DIALOG)
    }

    private fun showUncertifyDialog() {
        val now = DateTime.now()
        val currentDay = hosAlg.toLocalDate(now)
        val uncertifyDialog = UncertifyLogDialog.newInstance(currentDay)
        uncertifyDialog.show(requireFragmentManager(), CONFIRM_UNCERTIFY_DIALOG_TAG)
    }

    /**
     * Prompts for a vehicle only when ELD is on, selection is required, no selection dialog is
     * already showing and the driver is not driving. Protected and open, so subclasses can replace
     * the check.
     */
    protected open fun checkVehicleSelection() {
        if (!enableEldFeatures) {
            return
        }

        if (!userPrefs.isVehicleSelectionRequired) {
            return
        }

        if (requireFragmentManager().findFragmentByTag(SELECT_VEHICLE_TAG) != null) {
            return
        }

        if (isDriving) {
            return
        }

        var assetInUse: IAsset? = appState.selectedAsset

        // Falls back to today's primary asset. If there is still none and the device recorded a
        // none choice for this user, no prompt is shown.
        if (assetInUse == null) {
            val currentDaily = hosAlg.getDailyForDate(LocalDate.now())
            assetInUse = currentDaily.primaryAsset
        }

        if (assetInUse == null) {
            if (devicePrefs.isVehicleNoneSelected(userServerId)) {
                return
            }
        }

        // Prompts when there is no asset or when the asset has a timestamp; in the timestamp case
        // the message names the asset. The dialog cannot be cancelled, so the driver must choose.
        if (assetInUse == null || assetInUse.timestamp != null) {
            var msg: String? = null

            if (assetInUse?.timestamp != null) {
                val fmtMsg = getString(R.string.warning_switch_equipment_due_equipment_deleted)
                msg = String.format(fmtMsg, assetInUse.name)
            }

            val dialog = SwitchEquipmentDialog.newInstance(
                true, null, true,
                SwitchEquipmentDialog.SwitchDialogMode.SELECT, msg
            )
            dialog.setTargetFragment(this, REQUEST_CODE_MANAGE_TRUCK)
            dialog.isCancelable = false
            dialog.show(requireFragmentManager(), SELECT_VEHICLE_TAG)
        }
    }

    private fun showStartBreakDialog() {
        // Shown under the duty-status dialog tag, so handleCertificationRequired will not open a
        // duty-status dialog on top of it.
        val dialog = StartBreakDialog.factory.create()
        dialog.setTargetFragment(this, REQUEST_CODE_START_BREAK)
        dialog.show(requireFragmentManager(), DUTY_STATUS_CHANGE_DIALOG)
    }

    /**
     * Called by hosAlgUpdateManager while resumed. After redrawing, it brings the timers in line
     * with the new state: a break tick without a break is stopped, a break without a tick is
     * started, the count-up follows OffDuty or Sleeper, and stopping a count-up restores the
     * one-second time-remaining tick.
     */
    override fun onHosAlgChanged(hosAlg: IHosAlgorithm) {
        updateHosViews()

        val type = hosAlg.currentHistory.eventType
        val inBreak = HistoryUtils.isOnBreak(hosAlg)

        if (timerHandler.hasMessages(BREAK_TIMER_UPDATE_MESSAGE_ID) && !inBreak) {
            resetTimeRemainingTimer()
            val now = DateTime.now()
            updateBreakButtons(now)
        }

        // With count-up enabled, startBreakTimer posts no break message, so during a break this
        // branch runs on every change and restarts the count-up each time.
        if (inBreak && !timerHandler.hasMessages(
                BREAK_TIMER_UPDATE_MESSAGE_ID
            )
        ) {
            startBreakTimer()
        }

        if (acctPropUtils.isBreakCountupTimerEnabled && (type == EventType.OffDuty || type == EventType.Sleeper)) {
            startCountUpTimer()
        } else if (countUpTimerSubscription != null) {
            stopCountUpTimer()
            timerHandler.removeMessages(TIME_REMAINING_UPDATE_MESSAGE_ID)
            timerHandler.sendEmptyMessageDelayed(TIME_REMAINING_UPDATE_MESSAGE_ID, timeRemainingRefreshInterval.millis)
        }

        // For subscribed sessions, any non-driving status sends the
        // STOP_ON_DUTY_CHAIN_AND_INTER_SUBSCRIPTION local broadcast.
        if (userSession.isSubscribed && type != EventType.Driving) {
            val stopOnDutyChangeIntent = Intent("STOP_ON_DUTY_CHAIN_AND_INTER_SUBSCRIPTION")
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(stopOnDutyChangeIntent)
        }
    }

    /**
     * Break view used when the count-up is off. The title and text show elapsed break time, End
     * replaces Start, and the constraint names the longest break milestone reached for the
     * country.
     */
    private fun updateOffDutyOrSleeperView(type: EventType?, now: DateTime) {
        val blinkTextView: Animation = AnimationUtils.loadAnimation(appContext, R.anim.blink_text)
        val currentBreak = hosAlg.getSpanAt(now).elapsed

        timeRemainingTitle.setText(R.string.break_time_title)
        val currentBreak2 = hosAlg.getSpanAt(now).elapsed
        val remaining = hosAlg.getSpanAt(now).remaining
        timeRemainingTV.text = TimeFormatter.formatDurationHm(currentBreak2)
        endBreakBtn.visibility = View.VISIBLE
        startBreakBtn.visibility = View.GONE

        if (type == EventType.OffDuty && HistoryUtils.isOnBreak(hosAlg)) {
            // Thresholds are checked from the largest down, so the first one reached wins. A 9 h
            // Canadian off-duty break shows the 8 h label and a 12 h US one the 10 h label. The
            // when has no else, so a new Country entry must be added here to compile.
            val timeConstraint = when (userPrefs.country) {
                Country.Canada ->
                    when {
                        currentBreak >= Duration.standardHours(72) -> getString(R.string.break_72h_complete)
                        currentBreak >= Duration.standardHours(36) -> getString(R.string.break_36h_complete)
                        currentBreak >= Duration.standardHours(24) -> getString(R.string.break_24h_complete)
                        currentBreak >= Duration.standardHours(8) -> getString(R.string.break_8h_complete)
                        currentBreak >= Duration.standardHours(2) -> getString(R.string.break_2h_complete)
                        currentBreak >= Duration.standardMinutes(30) -> getString(R.string.break_halfhour_complete)
                        else -> getString(R.string.on_break)
                    }
                Country.Mexico, Country.USA ->
                    when {
                        currentBreak >= Duration.standardHours(34) -> getString(R.string.break_34h_complete)
                        currentBreak >= Duration.standardHours(10) -> getString(R.string.break_10h_complete)
                        currentBreak >= Duration.standardHours(2) -> getString(R.string.break_2h_complete)
                        currentBreak >= Duration.standardMinutes(30) -> getString(R.string.break_halfhour_complete)
                        else -> getString(R.string.on_break)
                    }
            }

            timeConstraintTV.text = timeConstraint
            timeConstraintTV.visibility = View.VISIBLE

            // The blink and the red background appear once the break span has no time left (zero
            // or negative). Any other value shows amber.
            if (timeConstraintTV.animation == null && remaining <= Duration.ZERO) {
                timeConstraintTV.startAnimation(blinkTextView)
                timeRemainingLL.setBackgroundResource(R.drawable.stateful_time_remaining_red)
            } else {
                timeRemainingLL.setBackgroundResource(R.drawable.stateful_time_remaining_amber)
            }
        } else if (type == EventType.Sleeper && HistoryUtils.isOnBreak(hosAlg)) {
            // Sleeper breaks use shorter milestones: 10, 8 and 2 h in Canada, 8 and 2 h in the USA
            // and Mexico. Five hours in the USA shows the 2 h label.
            val timeConstraint = when (userPrefs.country) {
                Country.Canada ->
                    when {
                        currentBreak >= Duration.standardHours(10) -> getString(R.string.break_10h_complete)
                        currentBreak >= Duration.standardHours(8) -> getString(R.string.break_8h_complete)
                        currentBreak >= Duration.standardHours(2) -> getString(R.string.break_2h_complete)
                        else -> getString(R.string.on_break)
                    }
                Country.Mexico, Country.USA ->
                    when {
                        currentBreak >= Duration.standardHours(8) -> getString(R.string.break_8h_complete)
                        currentBreak >= Duration.standardHours(2) -> getString(R.string.break_2h_complete)
                        else -> getString(R.string.on_break)
                    }
            }

            timeConstraintTV.text = timeConstraint
            timeConstraintTV.visibility = View.VISIBLE

            if (timeConstraintTV.animation == null && remaining <= Duration.ZERO) {
                timeConstraintTV.startAnimation(blinkTextView)
                timeRemainingLL.setBackgroundResource(R.drawable.stateful_time_remaining_red)
            } else {
                timeRemainingLL.setBackgroundResource(R.drawable.stateful_time_remaining_amber)
            }
        }
    }

    /**
     * Count-up view, run each second by startCountUpTimer and from updateTimeRemaining while on
     * break. The background stays gray until a completion is reached, then turns green with a
     * blinking completion message. Statuses other than a break, OffDuty or Sleeper leave the views
     * untouched.
     */
    private fun updateBreakTimeView(type: EventType?, now: DateTime) {
        var timeRemainingStatefulBg = R.drawable.stateful_time_remaining_gray
        val blinkTextView: Animation = AnimationUtils.loadAnimation(appContext, R.anim.blink_text)
        val currentBreak: Duration

        if (HistoryUtils.isOnBreak(hosAlg)) {
            timeRemainingTitle.setText(R.string.break_time_title)
            currentBreak = hosAlg.getSpanAt(now).elapsed
            timeRemainingTV.text = TimeFormatter.formatDurationHm(currentBreak)
            endBreakBtn.visibility = View.VISIBLE
            startBreakBtn.visibility = View.GONE

            // Only strictly below zero counts as complete, so a span at exactly zero stays gray.
            if (hosAlg.getSpanAt(now).remaining.millis < 0) {
                timeConstraintTV.setText(R.string.break_completed)
                timeConstraintTV.visibility = View.VISIBLE

                if (timeConstraintTV.animation == null) {
                    timeConstraintTV.startAnimation(blinkTextView)
                }

                timeRemainingStatefulBg = R.drawable.stateful_time_remaining_green
            }

            timeRemainingLL.setBackgroundResource(timeRemainingStatefulBg)

        } else if (type == EventType.OffDuty) {
            timeRemainingTitle.setText(R.string.off_duty_time_title)
            // OffDuty outside a break shows the cycle span's elapsed time, and completes when the
            // cycle span's remaining goes negative.
            val cycleSpan = hosAlg.getCycleSpan(now)
            timeRemainingTV.text = TimeFormatter.formatDurationHm(cycleSpan.elapsed)

            if (cycleSpan.remaining.millis < 0) {
                timeConstraintTV.setText(R.string.off_duty_completed)
                timeConstraintTV.visibility = View.VISIBLE

                if (timeConstraintTV.animation == null) {
                    timeConstraintTV.startAnimation(blinkTextView)
                }

                timeRemainingStatefulBg = R.drawable.stateful_time_remaining_green
            }

            timeRemainingLL.setBackgroundResource(timeRemainingStatefulBg)

        } else if (type == EventType.Sleeper) {
            timeRemainingTitle.setText(R.string.sleeper_time_title)
            // Sleeper time is measured from the current history entry, not from a span. The 2 h
            // and 8 h marks fill the template, so 5 h elapsed gives the "2 hrs" text and 9 h the
            // "8 hrs" text.
            currentBreak = hosAlg.currentHistory.getDurationUntil(now)
            timeRemainingTV.text = TimeFormatter.formatDurationHm(currentBreak)

            if (currentBreak >= Duration.standardHours(2)) {
                val locale = Locale.getDefault()
                val template = appContext.getString(R.string.sleeper_completed)
                val timeExceeded: String

                timeExceeded = if (currentBreak >= Duration.standardHours(8)) {
                    String.format(locale, template, "8 hrs")
                } else {
                    String.format(locale, template, "2 hrs")
                }

                timeConstraintTV.text = timeExceeded
                timeConstraintTV.visibility = View.VISIBLE

                if (timeConstraintTV.animation == null) {
                    timeConstraintTV.startAnimation(blinkTextView)
                }

                timeRemainingStatefulBg = R.drawable.stateful_time_remaining_green
            }

            timeRemainingLL.setBackgroundResource(timeRemainingStatefulBg)
        }
    }

    /**
     * Disposes any previous stream first, so repeated calls leave one stream running. It ticks
     * every second on the main thread, and subscribing removes the pending time-remaining tick so
     * the two do not both write the text.
     */
    private fun startCountUpTimer() {
        stopCountUpTimer()
        countUpTimerSubscription = Observable.interval(1, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { timerHandler.removeMessages(TIME_REMAINING_UPDATE_MESSAGE_ID) }
            .doOnComplete {
                timerHandler.sendEmptyMessageDelayed(
                    TIME_REMAINING_UPDATE_MESSAGE_ID,
                    timeRemainingRefreshInterval.millis
                )
            }
            .subscribe {
                val breakType = hosAlg.currentHistory.eventType
                val displayEventType = displayEventType(breakType)
                val now = DateTime.now()
                updateBreakTimeView(displayEventType, now)
            }
    }

    /**
     * Emails only once the PDF fragment reports it is done, re-reading recentCertifiedDailies at
     * that moment.
     */
    override fun onPdfReady(resultCode: Int, pdfToken: String, editDate: LocalDate) {
        pdfFragment?.let {
            if (it.isDone()) {
                driverDailyUtil.emailDailyLogs(userSession, recentCertifiedDailies)
            }
        }
    }

    override fun onPdfError(errorMessage: String) {}

    /**
     * Keeps the dailies without unidentified events and collects their dates. If none pass, the
     * whole input list is emailed at once. Otherwise PDFs are generated for the passing dates and
     * onPdfReady sends the email later, so three dailies with one flagged give PDFs for two dates.
     */
    private fun submitUncertifiedDailies(uncertifiedDailies: List<IDriverDaily>) {
        val editDates = ArrayList<LocalDate>()
        val validDailies = ArrayList<IDriverDaily>()

        for (daily in uncertifiedDailies) {
            val identifyViolations = DriverDailyManager.hasUnidentifiedEvents(daily)
            if (!identifyViolations) {
                validDailies.add(daily)
            }
        }

        for (daily in validDailies) {
            editDates.add(daily.date)
        }

        if (editDates.isEmpty()) {
            driverDailyUtil.emailDailyLogs(userSession, uncertifiedDailies)
        } else {
            pdfFragment?.generatePdfs(editDates)
        }
    }

    /**
     * Nulling the field lets onHosAlgChanged tell whether a count-up was running.
     */
    private fun stopCountUpTimer() {
        countUpTimerSubscription?.dispose()
        countUpTimerSubscription = null
    }

    /**
     * Holds the fragment weakly, so delayed messages queued on timerHandler do not keep a
     * destroyed fragment alive.
     */
    private class WeakHandlerCallback(hosFrag: HosFragment) : Handler.Callback {
        private val hosFragmentRef: WeakReference<HosFragment> = WeakReference(hosFrag)

        override fun handleMessage(message: Message): Boolean {
            // Once the fragment has been collected, returning false lets the Handler fall back to
            // its own handleMessage.
            val hosFrag = hosFragmentRef.get() ?: return false
            // A detached fragment consumes the message without reposting it, which ends that loop.
            if (!hosFrag.isAdded) {
                return true
            }

            var dispatched = true

            // Each branch reposts its own ID before updating, so the tick continues; any unknown
            // ID returns false.
            when (message?.what) {
                BREAK_TIMER_UPDATE_MESSAGE_ID -> {
                    hosFrag.timerHandler.sendEmptyMessageDelayed(
                        BREAK_TIMER_UPDATE_MESSAGE_ID,
                        hosFrag.breakRefreshInterval.millis
                    )
                    hosFrag.updateBreakState()
                }
                UI_TIMER_UPDATE_MESSAGE_ID -> {
                    hosFrag.timerHandler.sendEmptyMessageDelayed(
                        UI_TIMER_UPDATE_MESSAGE_ID,
                        hosFrag.uiRefreshInterval.millis
                    )
                    hosFrag.updateHosViews()
                }
                TIME_REMAINING_UPDATE_MESSAGE_ID -> {
                    hosFrag.timerHandler.sendEmptyMessageDelayed(
                        TIME_REMAINING_UPDATE_MESSAGE_ID,
                        hosFrag.timeRemainingRefreshInterval.millis
                    )
                    val now = DateTime.now()
                    hosFrag.updateTimeRemaining(now, hosFrag.hosAlg.getDailyAt(now), hosFrag.displayEventType(hosFrag.hosAlg.currentHistory.eventType))
                }
                else -> dispatched = false
            }

            return dispatched
        }
    }

    companion object {
        /**
         * Message IDs must differ from one another on timerHandler, because removeMessages and
         * hasMessages match by ID.
         */
        private const val BREAK_TIMER_UPDATE_MESSAGE_ID = 0
        private const val UI_TIMER_UPDATE_MESSAGE_ID = 1
        private const val TIME_REMAINING_UPDATE_MESSAGE_ID = 2

        /**
         * Request codes must differ from one another, because onActivityResult dispatches on them.
         * They may share values with the message IDs, since the two sets are never compared.
         */
        private const val REQUEST_CODE_ADD_EXCEPTION = 0
        private const val REQUEST_CODE_ADD_REMARKS = 1
        private const val REQUEST_CODE_CONFIRM_SEND_LOGS = 2
        private const val REQUREST_CODE_CHANGE_CYCLE_COUNTRY = 3
        private const val REQUEST_CODE_CREATE_HISTORY = 4
        private const val REQUEST_CODE_END_BREAK = 5
        private const val REQUEST_CODE_MANAGE_TRUCK = 6
        private const val REQUEST_CODE_SHIPPING_DOCS = 7
        private const val REQUEST_CODE_START_BREAK = 8

        /**
         * Fragment tags used to detect dialogs that are already showing; the duty-status tag is
         * shared with the start-break dialog.
         */
        private const val DUTY_STATUS_CHANGE_DIALOG = "DutyStatusChangeDialog"
        private const val CONFIRM_UNCERTIFY_DIALOG_TAG = "ConfirmUncertifyDialog"
        private const val COUNTRY_CYCLE_SELECTOR_DIALOG = "CountryCycleSelectorDialog"
        private const val SELECT_VEHICLE_TAG = "selectVehicleTag"
    }
}
