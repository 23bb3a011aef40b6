/*
 * Turns the vehicle-bus status stream from a VbusConnection into hours-of-service side effects:
 * power and driving events, periodic on-duty and start-of-day events, engine-sync malfunctions,
 * VIN checks, and sampled data saved for sync. Construction subscribes to the stream, requests the
 * connection and registers preference, HOS-algorithm, EventBus and local-broadcast listeners;
 * dispose() undoes each of these. Every stream item passes through one RxJava chain that restarts
 * the watchdog timers, waits for a location, then updates power and speed state through two
 * ThresholdFilter instances. Flags such as powerOn, vehicleMoving and currentDrivingHistory are
 * shared between that chain and several Rx timers, which show dialogs or write events when they
 * fire.
 */
package com.solnonia.vtlib.services.service_vbus

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.location.LocationManager
import android.preference.PreferenceManager
import android.support.v4.content.LocalBroadcastManager
import android.util.Log
import com.crashlytics.android.Crashlytics
import com.solnonia.hos.calculation.UnitConversions
import com.solnonia.hos.model.IDriverHistory
import com.solnonia.hos.model.impl.EventType
import com.solnonia.hos.model.impl.GpsSource
import com.solnonia.hos.model.impl.HosException
import com.solnonia.hos.model.impl.RecordStatus
import com.solnonia.hos.model.impl.RegulationMode
import com.solnonia.hos.model.impl.RestState
import com.solnonia.hos_integration.util.IntegrationPointsPublisher
import com.solnonia.vtlib.R
import com.solnonia.vtlib.activities.OneMinuteConfirmOnDutyActivityDialog
import com.solnonia.vtlib.app.VtApplication
import com.solnonia.vtlib.commands.ConnectionEventWriter
import com.solnonia.vtlib.commands.EventFactory
import com.solnonia.vtlib.crashreports.AppLogger
import com.solnonia.vtlib.events.BooleanValueHolder
import com.solnonia.vtlib.events.ConnectionStatusHolder
import com.solnonia.vtlib.events.VbusDataHolder
import com.solnonia.vtlib.events.VehicleUpdatedEvent
import com.solnonia.vtlib.exceptions.VtReportErrorException
import com.solnonia.vtlib.model.IHosAlgorithm
import com.solnonia.vtlib.model.IUserSession
import com.solnonia.vtlib.model.OnHosAlgChangeListener
import com.solnonia.vtlib.model.OnUserPreferenceChangeListener
import com.solnonia.vtlib.model.impl.ConnectionStatus
import com.solnonia.vtlib.model.impl.EldMalfunction
import com.solnonia.vtlib.model.impl.VbusData
import com.solnonia.vtlib.permissions.Permission
import com.solnonia.vtlib.permissions.PermissionHelper
import com.solnonia.vtlib.preferences.VtDevicePreferences
import com.solnonia.vtlib.provider.asset.AssetTable
import com.solnonia.vtlib.provider.asset.DeviceManagerConnectionStatusDbHelper
import com.solnonia.vtlib.provider.asset.EldMalfunctionProvider
import com.solnonia.vtlib.provider.asset.VbusDataProvider
import com.solnonia.vtlib.sync.model.SyncType
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager
import com.solnonia.vtlib.util.AppUtils
import com.solnonia.vtlib.util.AssetManager
import com.solnonia.vtlib.util.BaseDialogActivity
import com.solnonia.vtlib.util.BoundedQueue
import com.solnonia.vtlib.util.DeviceFeatures
import com.solnonia.vtlib.util.UserPermissionChecker
import com.solnonia.vtlib.util.VbusErrorDialogActivity
import com.solnonia.vtlib.util.VinValidator
import com.solnonia.vtlib.vbus.device.AbstractVbusDeviceManager
import com.solnonia.vtlib.vbus.device.VbusConnection
import com.solnonia.vtlib.vbus.utils.NotLoggedInDialogActivity
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.joda.time.DateTime
import org.joda.time.Duration

/**
 * Controls and monitors data from the vbus device manager and writes events based on that data
 */
class VbusProcessing(
    private val assetDbHelper: AssetTable,
    private val connStatusDbHelper: DeviceManagerConnectionStatusDbHelper,
    private val devicePrefs: VtDevicePreferences,
    private val eldMalfunctionDbHelper: EldMalfunctionProvider,
    private val equipmentUtil: AssetManager,
    private val eventFactory: EventFactory,
    private val integrationPointsPublisher: IntegrationPointsPublisher,
    private val syncHelper: SyncRequestManager,
    private val userSession: IUserSession,
    private val userUtils: UserPermissionChecker,
    private var selectedVehicle: VbusVehicle,
    private val vbusDataDbHelper: VbusDataProvider,
    private val vbusManager: VbusConnection
) : OnHosAlgChangeListener {
    private val TAG = VbusProcessing::class.java.simpleName
    /**
     * These three come from the global VtApplication component rather than from the constructor.
     */
    private val accountPropertyUtil = VtApplication.instance.appComponent.accountPropertyUtil
    private val applicationState = VtApplication.instance.appComponent.applicationState
    private val appContext = VtApplication.instance.appComponent.applicationContext
    /**
     * Used only for vehicles that are not AOBRD, where it is multiplied by
     * UnitConversions.INSTANCE.kilometersPerMile.
     */
    private val defaultSpeedThreshold = 5.0
    private val userPreferenceUtil = userSession.userPreferenceUtil
    private var odometerUnits = userPreferenceUtil.odometerUnits
    /**
     * The same rule is repeated in updateSpeedThreshold and in the AOBRD threshold preference
     * handler. AOBRD uses pageSize while a session is active, otherwise the account's
     * vbusSpeedThresholdAobrd, and either value is scaled by the odometer-unit multiplier. Every
     * other mode uses defaultSpeedThreshold times kilometersPerMile. It must stay declared above
     * speedFilter, which reads it during construction.
     */
    private var speedThreshold = if (selectedVehicle.regulationMode === RegulationMode.AOBRD) {
        val speedThreshold = if (userPreferenceUtil.isSessionActive) {
            userPreferenceUtil.pageSize.toDouble()
        } else {
            accountPropertyUtil.vbusSpeedThresholdAobrd.toDouble()
        }
        speedThreshold * AppUtils.getDistanceMultiplier(odometerUnits)
    } else {
        defaultSpeedThreshold * UnitConversions.INSTANCE.kilometersPerMile
    }
    /**
     * The save chain, the daily reset and the intermediate events each call subscribe on this
     * stream separately, so each has its own subscription.
     */
    private val vbusDataObservable = vbusManager.statusStream
    /**
     * Captured once at construction; onEvent replaces selectedVehicle but not this id, so saved
     * data and malfunctions keep the original vehicle id.
     */
    private val vehicleId = selectedVehicle.vehicleId
    /**
     * The preference value is read as whole seconds: a stored 30 gives a 30-second sample window
     * in the save subscription.
     */
    private var vbusSaveDataInterval = Duration.standardSeconds(userPreferenceUtil.maxDrivingHours.toLong())
    /**
     * Its threshold is changed in place through setThreshold whenever speedThreshold is
     * recomputed, so the filter object itself is never replaced.
     */
    private val speedFilter = ThresholdFilter(speedThreshold, vbusManager.firmwareVersion)
    /**
     * The RPM threshold is read once from the account properties and is not updated for the
     * lifetime of this instance.
     */
    private val rpmFilter = ThresholdFilter(accountPropertyUtil.rpmPowerThreshold.toDouble(), vbusManager.firmwareVersion)
    /**
     * Captured at construction; it decides which location source the gate in subscribeVbusData
     * waits for.
     */
    private val gpsSource = selectedVehicle.gpsSource
    /**
     * While true, the gate in subscribeVbusData drops items until a location appears. It becomes
     * false when a location is seen or when the one-minute data flag timer fires, and nothing sets
     * it back to true.
     */
    private var gpsValid = true
    /**
     * Read from isAutoLogout; when false, saveVbusData writes nothing. The preference listener
     * refreshes it.
     */
    private var vbusSyncEnabled = userPreferenceUtil.isAutoLogout
    /**
     * When set, neither the auto driving event nor the stationary on-duty timer is started.
     */
    private var notCmv = userPreferenceUtil.hosExceptions.contains(HosException.NotCmv)

    // This is for debugging auto driving and power on events
    private val speedHistory = BoundedQueue<Double>(15)
    /**
     * These queues, together with speedHistory, are filled in processSpeed and processPowerState
     * and only read when an auto power or driving event is logged. A timestamp is added only when
     * the item carries one, so a value queue and its time queue can differ in length.
     */
    private val rpmHistory = BoundedQueue<Double>(15)
    private val speedTimes = BoundedQueue<DateTime>(15)
    private val rpmTimes = BoundedQueue<DateTime>(15)

    /**
     * Only used in demo mode. confirmDialogShown stays true after the not-logged-in dialog
     * appears, which stops startDrivingDetection from rearming the timer until
     * cancelOnDutyDialogTimer clears it.
     */
    private var confirmOnDutyTimer: Disposable? = null
    private var confirmDialogShown = false
    private var dataFlagSubscription: Disposable? = null
    /**
     * False until the first item passes the location gate. The connect-request listener resets it,
     * so the device name is prefixed again after a reconnect.
     */
    private var vbusConnected = false

    /**
     * Read inside stream callbacks, which may run on other threads; volatile makes the write in
     * dispose visible there.
     */
    @Volatile private var disposed = false
    /**
     * Holds the upper-cased form of the last valid VIN that was processed, so each distinct VIN is
     * checked only once.
     */
    private var lastVin: String? = null

    /**
     * This IDriverHistory is set when Auto Drive is turned on to match the History that is returned by hosAlg.getCurrentHistory()
     */
    @Volatile private var currentDrivingHistory: IDriverHistory? = null

    /**
     * Changes only when the speed filter crosses its threshold or when the sync timeout fires. It
     * is passed to integrationPointsPublisher and posted as a BooleanValueHolder.
     */
    private var vehicleMoving = false
    /**
     * Set by processPowerState with hysteresis. It gates the driving detection in processSpeed and
     * the sync timeout.
     */
    private var powerOn = false
    /**
     * Non-null means a sync timer was started and not yet cancelled. cancelSyncTimeout relies on
     * this to close an open SyncEngine malfunction.
     */
    private var syncTimeoutSubscription: Disposable? = null
    private var noVbusDataTimer: Disposable? = null
    /**
     * The Driving history that the intermediate events were scheduled for. It prevents scheduling
     * twice for the same eventTime.
     */
    private var lastIntermediateHistory: IDriverHistory? = null
    private var intermediateSubscription: Disposable? = null
    private var dailyResetSubscription: Disposable? = null
    private var stationaryTimer: Disposable? = null
    private var saveSubscription: Disposable? = null
    /**
     * Starts at the epoch, so the first sync diagnostic always passes the one-minute check.
     */
    private var lastSyncDiagnostic = DateTime(0)

    /**
     * For outside classes to stop the onDutyTimeoutChainAndInterSubscription and save us from showing dialogs.
     */
    private val stopReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.i(TAG, "stopOnDutyTimeoutChainAndInterSubscription: " + DateTime.now().toString("hh:mm:ss"))
            // The no-data action only stops the five-minute watchdog. The on-duty action stops the
            // stationary chain and the intermediate events, then schedules the intermediate events
            // again.
            if ("STOP_NO_VBUS_DATA_CHAIN_SUBSCRIPTION" == intent.action) {
                cancelNoVbusDataTimer()
            } else if ("STOP_ON_DUTY_CHAIN_AND_INTER_SUBSCRIPTION" == intent.action) {
                // cancelIntermediateTimer clears lastIntermediateHistory, so the reschedule that
                // follows is not skipped as a duplicate.
                cancelStationaryTimer()
                cancelIntermediateTimer()
                // A driver who drives on ("Continue driving") keeps his intermediate logs.
                scheduleIntermediateEvents(userSession.hosAlgorithm.currentHistory)
            }
        }
    }

    private val userPreferenceListener = object : OnUserPreferenceChangeListener {
        override fun onUserPreferenceChanged(key: String) {
            // Each key is compared against its resource string on every change; keys that match
            // nothing are ignored.
            if (key == appContext.getString(R.string.key_prefs_hos_exceptions)) {
                notCmv = userPreferenceUtil.hosExceptions.contains(HosException.NotCmv)
            } else if (key == appContext.getString(R.string.preference_vbus_data_sync_enabled_key)) {
                vbusSyncEnabled = userPreferenceUtil.isAutoLogout
            } else if (key == appContext.getString(R.string.preference_unit_of_distance_key)) {
                odometerUnits = userPreferenceUtil.odometerUnits
                // The unit multiplier is part of the threshold formula, so the threshold is
                // recomputed after the units change.
                updateSpeedThreshold()
            } else if (key == appContext.getString(R.string.preference_vbus_save_interval_key)) {
                vbusSaveDataInterval = Duration.standardSeconds(userPreferenceUtil.maxDrivingHours.toLong())
                // sample() fixes its interval at subscription time. Resubscribing is the only way
                // a new interval takes effect, and subscribeVbusData first disposes the old save
                // subscription.
                subscribeVbusData()
            } else if (key == appContext.getString(R.string.preference_vbus_speed_threshold_aobrd_key)) {
                // Only AOBRD vehicles use this preference; for other modes the threshold is left
                // unchanged.
                if (selectedVehicle.regulationMode === RegulationMode.AOBRD) {
                    speedThreshold = if (userPreferenceUtil.isSessionActive) {
                        userPreferenceUtil.pageSize.toDouble()
                    } else {
                        accountPropertyUtil.vbusSpeedThresholdAobrd.toDouble()
                    }
                    speedThreshold *= AppUtils.getDistanceMultiplier(odometerUnits)
                    speedFilter.setThreshold(speedThreshold)
                }
            }
        }

        override fun onUserPreferenceReinitialized() {}
    }

    private val prefsListener = object : SharedPreferences.OnSharedPreferenceChangeListener {
        override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
            if (key == appContext.getString(R.string.preference_debug_intermediate_event_frequency_min_key)) {
                // Copied before cancelling, because cancelIntermediateTimer sets
                // lastIntermediateHistory to null.
                val lastDriverHistory = lastIntermediateHistory
                cancelIntermediateTimer()
                // If nothing was scheduled before, a new frequency does not start anything; the
                // next Driving history from onHosAlgChanged will use it.
                if (lastDriverHistory != null) {
                    scheduleIntermediateEvents(lastDriverHistory)
                }
            } else if (key == appContext.getString(R.string.key_prefs_start_time_of_day)) {
                // Cancelled first because scheduleDailyReset returns early while a live
                // subscription exists; the new day start is only used after this.
                cancelDailyReset()
                scheduleDailyReset()
            }
        }
    }

    /**
     * Kotlin runs property initializers and init blocks in the order they appear, so this has to
     * stay above init, which registers prefsListener on it.
     */
    private val defaultPrefs = PreferenceManager.getDefaultSharedPreferences(appContext)

    /**
     * The stream is subscribed before the connection is requested, so the watchdog timers are
     * already running when the device connects. The intermediate events are scheduled at the end
     * to cover a Driving status that is already active.
     */
    init {
        AppLogger.log(TAG, "VbusProcessing() objectId=" + toString())
        subscribeVbusData()
        LocalBroadcastManager.getInstance(appContext).registerReceiver(
            stopReceiver,
            IntentFilter("STOP_ON_DUTY_CHAIN_AND_INTER_SUBSCRIPTION").apply { addAction("STOP_NO_VBUS_DATA_CHAIN_SUBSCRIPTION") }
        )
        EventBus.getDefault().register(this)
        // Each connect request clears vbusConnected, so the next item that passes the gate writes
        // the "Connected to" device name again.
        vbusManager.setListener(object : AbstractVbusDeviceManager.VbusDeviceConnectListener {
            override fun onConnectRequest() {
                vbusConnected = false
            }
        })
        // Paired with vbusManager.dispose() in dispose().
        vbusManager.requestConnection()
        defaultPrefs.registerOnSharedPreferenceChangeListener(prefsListener)
        userSession.userPreferenceUtil.addListener(userPreferenceListener)
        userSession.hosAlgUpdateManager.addListener(this)
        scheduleDailyReset()
        scheduleIntermediateEvents(userSession.hosAlgorithm.currentHistory)
    }

    /**
     * Undoes each registration made in init and disposes every timer and subscription this class
     * holds.
     */
    fun dispose() {
        // Set first, so a stream item that is still being processed does not start a new sync
        // timer during teardown.
        disposed = true
        AppLogger.log(TAG, "starting dispose VbusProcessing objectId=" + toString())
        defaultPrefs.unregisterOnSharedPreferenceChangeListener(prefsListener)
        userPreferenceUtil.removeListener(userPreferenceListener)
        userSession.hosAlgUpdateManager.removeListener(this)
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(stopReceiver)
        EventBus.getDefault().unregister(this)
        cancelSaveTimer()
        cancelDataFlagTimer()
        cancelSyncTimeout()
        cancelNoVbusDataTimer()
        cancelStationaryTimer()
        cancelIntermediateTimer()
        cancelDailyReset()
        cancelOnDutyDialogTimer()
        // Open connection-status records are closed before the device connection itself is
        // disposed.
        connStatusDbHelper.closeOpenConnections()
        // Paired with vbusManager.requestConnection() in init.
        vbusManager.dispose()
        AppLogger.log(TAG, "ending dispose VbusProcessing objectId=" + toString())
    }

    /**
     * A null vehicle is only reported to Crashlytics. Otherwise the regulation mode and VIN come
     * from the new asset; vehicleId and gpsSource keep their construction-time values.
     */
    @Subscribe
    fun onEvent(event: VehicleUpdatedEvent) {
        val vehicle = event.vehicle
        if (vehicle == null) {
            Crashlytics.logException(VtReportErrorException("VbusProcessing: Unknown vehicle update", null))
            return
        }
        selectedVehicle = VbusVehicle.companion.fromAsset(vehicle)
        updateSpeedThreshold()
    }

    /**
     * Reads the HOS algorithm on every call, so it always reflects the latest status.
     */
    private val isDriving: Boolean
        get() = currentEventType() === EventType.Driving

    /**
     * Get the current Event Type, this includes the Auto Driving event but also checks the
     * hosAlg to make sure a new Duty Status hasn't been entered in the Hos Log.
     */
    private fun currentEventType(): EventType {
        // The locally stored history wins only if it is strictly newer. For example, an auto drive
        // event stored at 10:00 while the algorithm still reports a 09:00 On Duty history gives
        // Driving; once the algorithm reports its own 10:00 history, the algorithm's type is used.
        val hosAlgHistory = userSession.hosAlgorithm.currentHistory
        val hosAlgEventType = hosAlgHistory.eventType
        val currentDrivingHistory = this.currentDrivingHistory

        var eventType = hosAlgEventType

        if (currentDrivingHistory != null && hosAlgHistory.eventTime < currentDrivingHistory.eventTime) {
            eventType = currentDrivingHistory.eventType
        }

        return eventType
    }

    /**
     * Called after a vehicle update or a change of units; it pushes the new value into
     * speedFilter.
     */
    private fun updateSpeedThreshold() {
        speedThreshold = if (selectedVehicle.regulationMode === RegulationMode.AOBRD) {
            val speedThreshold = when (userPreferenceUtil.isSessionActive) {
                true -> userPreferenceUtil.pageSize.toDouble()
                false -> accountPropertyUtil.vbusSpeedThresholdAobrd.toDouble()
            }
            speedThreshold * AppUtils.getDistanceMultiplier(odometerUnits)
        } else {
            defaultSpeedThreshold * UnitConversions.INSTANCE.kilometersPerMile
        }
        speedFilter.setThreshold(speedThreshold)
    }

    /**
     * Builds the main processing chain. It can run again when the save interval changes, so it
     * first disposes the previous save subscription.
     */
    private fun subscribeVbusData() {
        cancelSaveTimer()

        // After one minute the data flag timer forces gpsValid to false, so the gate below lets
        // items through even without a location.
        startDataFlagTimer()
        startNoVbusDataTimer()

        // Each doOnNext step runs in order for every item that reaches it. The steps after filter
        // only see items that passed the location gate.
        val processedData: Observable<VbusData> = vbusDataObservable
            .doOnNext {
                cancelSyncTimeout()
                killConfirmOnDutyDialog(true)
                startNoVbusDataTimer()
            }
            .filter { status ->
                if (!gpsValid) return@filter true

                // Either coordinate being present counts as a vehicle-bus location.
                val hasVbusLocation = status.latitude != null || status.longitude != null
                // If both stored coordinates equal UnitConversions.INSTANCE.metersPerKilometer,
                // the mobile device is treated as having no location.
                val hasMobileLocation = !(applicationState.location.latitude == UnitConversions.INSTANCE.metersPerKilometer &&
                    applicationState.location.longitude == UnitConversions.INSTANCE.metersPerKilometer)

                // For example, with EITHER_DEVICE and an item carrying a latitude, gpsValid
                // becomes false and the item passes. With VBUS_DEVICE and only a mobile fix, the
                // item is still dropped.
                gpsValid = when (gpsSource) {
                    GpsSource.EITHER_DEVICE -> !hasVbusLocation && !hasMobileLocation
                    GpsSource.MOBILE_DEVICE -> !hasMobileLocation
                    GpsSource.VBUS_DEVICE -> !hasVbusLocation
                }
                if (!gpsValid) {
                    // Posted once, at the moment the gate opens, because afterwards the filter
                    // returns early.
                    EventBus.getDefault().postSticky(ConnectionStatusHolder(ConnectionStatus.GPS_ACQUIRED))
                }
                !gpsValid
            }
            .doOnNext {
                // Only the first item after a connect request renames the device.
                if (!vbusConnected) {
                    vbusManager.setDeviceName("Connected to " + vbusManager.deviceName)
                    vbusConnected = true
                }
                // Sticky, so goOnDutyAuto and late subscribers can read the latest item.
                EventBus.getDefault().postSticky(VbusDataHolder(it))
            }
            .doOnNext {
                val currentVin: String? = it.vin
                if (currentVin != null) {
                    processVin(currentVin)
                }
            }
            .doOnNext { vbusData ->
                vbusData.engineRpm?.let { rpm -> processPowerState(rpm.toDouble(), vbusData) }
            }
            .doOnNext { vbusData ->
                vbusData.speed?.let { speed -> processSpeed(speed.toDouble(), vbusData) }
            }
            .doOnNext { status ->
                integrationPointsPublisher.publish(status, vehicleMoving)
            }
            .doOnNext {
                // Paired with cancelSyncTimeout at the top of the chain: the sync timer only fires
                // if no further item arrives within engineSyncDuration.
                if (!disposed) startSyncTimeout(it)
            }

        // sample emits the newest item at the end of each interval, and nothing if no item arrived
        // in that interval. This subscription is also what drives every step above.
        saveSubscription = processedData
            .sample(vbusSaveDataInterval.millis, TimeUnit.MILLISECONDS)
            .subscribe { saveVbusData(it, null) }
    }

    private fun cancelSaveTimer() {
        saveSubscription?.dispose()
    }

    private fun saveVbusData(vbusData: VbusData?, driverHistoryID: Long?) {
        // Items are dropped here, including the one passed in from the auto drive event.
        if (!vbusSyncEnabled) return

        // Only records with localId 0 are inserted. driverHistoryId is set only when one is
        // given, and userId is taken from userServerId.
        if (vbusData != null && vbusData.localId == 0L) {
            driverHistoryID?.let { vbusData.driverHistoryId = it }
            vbusData.assetId = vehicleId
            vbusData.userId = userPreferenceUtil.userServerId
            vbusData.restState = RestState.DIRTY
            vbusDataDbHelper.insert2(vbusData)
            // An incremental sync is requested after every insert.
            syncHelper.syncVbusData(SyncType.INCREMENTAL_SYNC, userSession)
        }
    }

    /**
     * The VIN from the vehicle is upper-cased only for comparing with lastVin. Validation and the
     * asset comparison use it as received.
     */
    private fun processVin(vin: String) {
        val upperVin: String = vin.uppercase()

        if (upperVin != lastVin && VinValidator.isValidVin(vin)) {
            var assetVin: String = selectedVehicle.vin

            // A leading dash on the asset's VIN is removed before comparing.
            if (assetVin.startsWith("-")) assetVin = assetVin.substring(1)

            // A case-sensitive comparison; any difference shows the mismatch dialog and copies the
            // vehicle's VIN onto the selected asset.
            if (vin != assetVin) {
                showVinMismatchDialog()
                val asset = applicationState.selectedAsset
                if (asset != null) {
                    // The asset takes the VIN read from the vehicle. It is persisted
                    // only when the user can manage assets.
                    asset.vin = vin

                    if (userUtils.canManageAssets(userPreferenceUtil.userServerId)) {
                        equipmentUtil.updateEquipment(asset)
                    }
                }
            }

            // Only valid VINs are stored, so an invalid reading does not stop the next valid one
            // from being checked.
            lastVin = upperVin
        }
    }

    /**
     * Uses hysteresis: RPM alone turns power on, but turning it off also requires a speed of
     * exactly 0.0.
     */
    private fun processPowerState(rpm: Double, data: VbusData) {
        // Readings above 10000 are ignored entirely and never reach the filter or the history.
        if (rpm > 10000) return

        rpmHistory.add(rpm)
        val rpmTime = data.engineRpmTimestamp
        if (rpmTime != null) {
            rpmTimes.add(rpmTime)
        }
        rpmFilter.addValue(rpm)

        val backupIsPowerOn = powerOn
        val gpsSpeed = data.speed
        // For example, RPM falling below the threshold while speed is 12.0 or missing leaves
        // powerOn true; the next low reading with speed 0.0 turns it off.
        if (rpmFilter.isAboveThreshold()) {
            powerOn = true
        } else if (rpmFilter.isBelowThreshold() && gpsSpeed != null && gpsSpeed == 0.0) {
            // only turn power off if the speed is 0
            powerOn = false
        }

        // Events are written only on a change of state, so repeated readings above or below the
        // threshold do nothing.
        if (backupIsPowerOn != powerOn) {
            val now = DateTime.now()
            if (powerOn) {
                Log.i(TAG, "PowerOn: " + now.toString("hh:mm:ss"))
                // Power on writes the asset move event and power off writes the asset event, both
                // stamped with the same now.
                val e = eventFactory.createAssetMoveEvent(userSession, data, assetDbHelper, now)
                e.execute()
            } else {
                Log.i(TAG, "PowerOff: " + DateTime.now().toString("hh:mm:ss"))
                val e = eventFactory.createAssetEvent(userSession, data, assetDbHelper, now)
                e.execute()
            }

            AppLogger.log("Auto Power Event, recent RPM values: ", rpmHistory.toString())
            AppLogger.log("Auto Power Event, recent timestamps: ", rpmTimes.toString())
        }
    }

    private fun processSpeed(speed: Double, data: VbusData) {
        // Readings above 165 are ignored and also skip the BooleanValueHolder post at the end.
        if (speed > 165) return

        speedHistory.add(speed)
        val speedTime = data.speedTimestamp
        if (speedTime != null) {
            speedTimes.add(speedTime)
        }
        speedFilter.addValue(speed)

        // Crossing events fire once per transition. Speeding up cancels a pending stationary
        // chain; slowing down starts the stationary chain and stops the demo countdown.
        if (speedFilter.crossedAboveThreshold()) {
            vehicleMoving = true
            cancelStationaryTimer()
            killConfirmOnDutyDialog(false)
        } else if (speedFilter.crossedBelowThreshold()) {
            vehicleMoving = false
            startStationaryTimer()
            cancelOnDutyDialogTimer()
        }

        // Both conditions must hold: a speed above the threshold with the engine off does not
        // count as driving.
        if (speedFilter.isAboveThreshold() && powerOn) {
            startDrivingDetection()

            // A drive event is written only when the current status is not already Driving, so a
            // stream of fast samples writes one event.
            if (!isDriving && !userPreferenceUtil.isVoiceEnabled &&
                !userPreferenceUtil.isDarkMode &&
                !notCmv
            ) {
                AppLogger.log("Auto Driving Event, recent speed values: ", speedHistory.toString())
                AppLogger.log("Auto Driving Event, recent timestamps: ", speedTimes.toString())

                val now = DateTime.now()
                // Stored so currentEventType reports Driving before the HOS algorithm's own
                // history catches up. The saved data is linked to this history's localId.
                currentDrivingHistory = eventFactory.createDriveEvent(userSession, data, now).execute()
                saveVbusData(data, currentDrivingHistory?.localId)
            }
        }

        // Posted for every accepted speed reading, not only on changes.
        EventBus.getDefault().post(BooleanValueHolder(vehicleMoving))
    }

    /**
     * A one-shot, one-minute timer; every call of subscribeVbusData starts another one.
     */
    private fun startDataFlagTimer() {
        dataFlagSubscription = Observable
            .timer(1, TimeUnit.MINUTES)
            .subscribe { gpsValid = false }
    }

    /**
     * Acts as a watchdog: each item in the chain calls this, so it only fires after five minutes
     * without any item.
     */
    private fun startNoVbusDataTimer() {
        // Timer started when connected to vbus, restarted when data comes in
        cancelNoVbusDataTimer()

        // Captured when the timer starts, so the connection event and the dialog refer to the
        // moment data stopped.
        val noDataTimerStartTime = DateTime.now()
        noVbusDataTimer = Observable.timer(5, TimeUnit.MINUTES)
            .subscribe {
                Log.i(TAG, "fiveMinuteNoVbusDataTimer: " + DateTime.now().toString("hh:mm:ss"))
                val connectionEvent = ConnectionEventWriter(userSession)
                // The connection event is written on every expiry, including ones followed by a
                // restart.
                connectionEvent.write(noDataTimerStartTime)

                // If GPS shows the vehicle is still moving fast, no dialog is shown and the
                // watchdog simply starts again for another five minutes.
                if (!isLowSpeed) {
                    startNoVbusDataTimer()
                    return@subscribe
                }

                if (userSession.isForeground && !userSession.isDemo && isDriving) {
                    showGoOnDutyDialog(noDataTimerStartTime, true)
                }
            }
    }

    private fun cancelNoVbusDataTimer() {
        noVbusDataTimer?.dispose()
    }

    /**
     * Only acts once the device preferences record that vbus was started before, and only in demo
     * mode.
     */
    private fun startDrivingDetection() {
        if (!devicePrefs.isVbusPreviouslyStarted) return

        // Each call disposes and restarts the one-minute countdown, so the not-logged-in dialog
        // appears one minute after the last call made while no dialog was shown.
        if (userSession.isDemo && !confirmDialogShown) {
            confirmOnDutyTimer?.dispose()
            confirmOnDutyTimer = Observable.timer(1, TimeUnit.MINUTES)
                .doOnNext { showNotLoggedInDialog() }
                .doOnNext { killAudibleWarning() }
                .subscribe()
        }
    }

    /**
     * Also broadcasts the audible-warning stop and clears confirmDialogShown, so the demo
     * countdown can run again.
     */
    private fun cancelOnDutyDialogTimer() {
        confirmOnDutyTimer?.dispose()
        killAudibleWarning()
        confirmDialogShown = false
    }

    private fun showNotLoggedInDialog() {
        val notLoggedInDialogIntent = Intent(appContext, NotLoggedInDialogActivity::class.java)
        // Starting an activity from the application context requires FLAG_ACTIVITY_NEW_TASK.
        notLoggedInDialogIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        appContext.startActivity(notLoggedInDialogIntent)
        confirmDialogShown = true
    }

    private fun killAudibleWarning() {
        val killAudibleIntent = Intent("KILL_AUDIBLE_WARNING")
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(killAudibleIntent)
    }

    private fun startStationaryTimer() {
        // A live stationary chain is never restarted, so repeated slow-downs keep the original
        // start time.
        if (stationaryTimer != null && !stationaryTimer!!.isDisposed) return

        // Runs only when Driving and none of dark mode, voice or the NotCmv exception apply. ELD
        // vehicles always qualify; AOBRD vehicles only qualify when the account enables auto
        // on-duty.
        if (!userPreferenceUtil.isDarkMode &&
            !userPreferenceUtil.isVoiceEnabled &&
            !notCmv &&
            isDriving &&
            (selectedVehicle.regulationMode === RegulationMode.ELD || accountPropertyUtil.isAobrdPerformAutoOnDuty)
        ) {
            val onDutyTimerStartTime = DateTime.now()
            // Two steps: after the stationary timeout a confirm dialog is offered, and one minute
            // later the dialog is dismissed and the status changed automatically if still Driving.
            stationaryTimer = Observable.timer(
                    devicePrefs.vehicleStationaryTimeoutSeconds.millis, TimeUnit.MILLISECONDS)
                .doOnNext {
                    Log.i(TAG, "fiveMinuteStoppedTimer: " + DateTime.now().toString("hh:mm:ss"))

                    if (isLowSpeed) {
                        showGoOnDutyDialog(onDutyTimerStartTime, false)
                    } else {
                        // Disposing its own chain here prevents the delayed step from running, so
                        // no automatic status change happens while GPS shows motion.
                        cancelStationaryTimer()
                    }
                }
                .delay(1, TimeUnit.MINUTES)
                .subscribe {
                    killConfirmOnDutyDialog(false)
                    // The event uses the time the vehicle stopped, not the time the timer fired.
                    if (isDriving) goOnDutyAuto(onDutyTimerStartTime)
                }
            Log.i(TAG, "Stationary Timer: " + DateTime.now().toString("hh:mm:ss"))
        }
    }

    // True unless GPS verification is enabled and the last known GPS speed is above 9
    private val isLowSpeed: Boolean
        get() {
            val withinGpsThreshold: Boolean

            // All three conditions must hold for GPS to be consulted; otherwise the vehicle is
            // always treated as low speed.
            if (accountPropertyUtil.isUseGpsToVerifyStationary
                && DeviceFeatures.hasGpsFeature(appContext)
                && PermissionHelper.hasPermission(appContext, Permission.Location)
            ) {
                // A missing location service or a null last known location leaves locationSpeed
                // null, which counts as low speed.
                val mLocationManager = appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
                val lastKnownLocation = mLocationManager?.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                val locationSpeed = lastKnownLocation?.speed

                if (locationSpeed != null && locationSpeed > 9) {
                    withinGpsThreshold = false
                } else {
                    withinGpsThreshold = true
                }
            } else {
                withinGpsThreshold = true
            }

            return withinGpsThreshold
        }


    /**
     * Rechecks the status because the driver may have changed it during the confirmation minute.
     */
    private fun goOnDutyAuto(startTime: DateTime) {
        Log.i(TAG, "goOnDutyAuto: " + DateTime.now().toString("hh:mm:ss"))
        if (isDriving) {
            // Uses the latest item posted by the processing chain, because the timer carries no
            // data of its own.
            val data = EventBus.getDefault().getStickyEvent(VbusDataHolder::class.java).vbusData
            // Stored in currentDrivingHistory so currentEventType stops reporting Driving before
            // the HOS algorithm catches up.
            currentDrivingHistory = eventFactory.createYardMoveEvent(userSession, data, startTime).execute()
        }
    }

    private fun cancelStationaryTimer() {
        stationaryTimer?.dispose()
    }

    private fun startSyncTimeout(data: VbusData) {
        val userServerId = userPreferenceUtil.userServerId
        // Only ELD-style vehicles with the engine on are monitored, and only while no MalSync
        // malfunction is active for this vehicle.
        if (selectedVehicle.regulationMode !== RegulationMode.AOBRD && powerOn &&
            !eldMalfunctionDbHelper.hasActiveByType(vehicleId, EventType.MalSync)
        ) {
            // Only the newest subscription is kept. The previous one was already cleared by
            // cancelSyncTimeout earlier in the same item.
            syncTimeoutSubscription = Observable.timer(
                    accountPropertyUtil.engineSyncDuration.millis,
                    TimeUnit.MILLISECONDS)
                .subscribe {
                    AppLogger.log(TAG, "sync timeout fired ")
                    // A data gap is treated as the vehicle no longer moving, and subscribers are
                    // told at once.
                    vehicleMoving = false
                    EventBus.getDefault().post(BooleanValueHolder(vehicleMoving))
                    val fiveSecondSyncTime = DateTime.now()

                    // The malfunction and, when it is new, the diagnostic are created with the
                    // same timestamp.
                    val didCreateNewMalfunction = insertSyncFailureMalfunction(
                        userServerId,
                        fiveSecondSyncTime
                    )
                    AppLogger.log(TAG, "didCreateNewMalfunction: " + didCreateNewMalfunction)
                    if (didCreateNewMalfunction) {
                        AppLogger.log(TAG, "adding Sync Diagnostic ")
                        // The same timestamp is used for the malfunction and the diagnostic.
                        insertSyncDiagnostic(data, fiveSecondSyncTime)
                    }
                }
        }
    }

    // Adds a sync diagnostic if none was recorded within the last minute.
    private fun insertSyncDiagnostic(data: VbusData, syncTime: DateTime) {
        // For example, with the last diagnostic at 10:00:00, a failure at 10:00:40 adds nothing
        // and one at 10:01:05 adds a diagnostic.
        val secondsSinceDiag = lastSyncDiagnostic.plusMinutes(1)
        AppLogger.log(TAG, "userSession.getLastSyncDiagnostic()=" + lastSyncDiagnostic +
            " now: " + DateTime.now() +
            " before: " + secondsSinceDiag.isBeforeNow)

        if (lastSyncDiagnostic.plusMinutes(1).isBeforeNow) {
            AppLogger.log(TAG, "adding sync diagnostic")
            eventFactory.createAddMalfunctionEvent(
                userSession,
                data,
                EventType.DiagSync,
                "Engine Sync Diagnostic (did not acquire data fields within 5 seconds)",
                syncTime).execute()
            lastSyncDiagnostic = syncTime
        }
    }

    /**
     * Runs on every incoming item. If a timer was pending, or had already fired, any open
     * SyncEngine malfunction is closed with the current time.
     */
    private fun cancelSyncTimeout() {
        syncTimeoutSubscription?.let {
            it.dispose()
            val syncCaughtUpTimeStamp = DateTime.now()
            updateSyncMalfunction(syncCaughtUpTimeStamp)
        }
        // Cleared so later items do not keep rewriting the end time.
        syncTimeoutSubscription = null
    }

    private fun cancelDataFlagTimer() {
        dataFlagSubscription?.dispose()
        dataFlagSubscription = null
    }

    /**
     * Returns true only when a new SyncEngine record was inserted, meaning there was none before
     * or the latest one already had an end time. An open failure is left alone and returns false.
     */
    private fun insertSyncFailureMalfunction(userServerId: Long, fiveSecondSyncTime: DateTime): Boolean {
        val syncFail: EldMalfunction? = eldMalfunctionDbHelper.findLatestByType(vehicleId, EventType.SyncEngine)
        val syncFailString = if (syncFail == null) "null" else syncFail.toString()
        AppLogger.log(TAG,
            "insertFiveSecondSyncFailureMonitoringEvent syncFail=$syncFailString")

        if (syncFail == null || syncFail.endTimestamp != null) {
            AppLogger.log(TAG, "syncFail.getEndTimestamp()=" + syncFail?.endTimestamp)
            val eldMalfunctionBuilder = EldMalfunction.Builder()
                .startTimestamp(fiveSecondSyncTime)
                .description(EventType.SyncEngine.description)
                .eventType(EventType.SyncEngine)
                .userId(userServerId)
                .assetId(vehicleId)
                .restState(RestState.DIRTY)
            AppLogger.log(TAG, "SyncEngine inserted")
            eldMalfunctionDbHelper.insert2(eldMalfunctionBuilder.build())
            return true
        }
        return false
    }

    /**
     * Only the latest SyncEngine record is checked; one that already has an end time is not
     * changed.
     */
    private fun updateSyncMalfunction(syncCaughtUpTimeStamp: DateTime) {
        val latestEldMalfunction = eldMalfunctionDbHelper.findLatestByType(vehicleId, EventType.SyncEngine)
        if (latestEldMalfunction != null && latestEldMalfunction.endTimestamp == null) {
            val eldMalfunctionBuilder = EldMalfunction.Builder(latestEldMalfunction)
                .endTimestamp(syncCaughtUpTimeStamp)
                .build()
            eldMalfunctionDbHelper.update2(eldMalfunctionBuilder)
        }
    }

    /**
     * The flag is sent with the broadcast so receivers can tell a no-data dismissal from a
     * movement dismissal.
     */
    private fun killConfirmOnDutyDialog(noVbusDataReceived: Boolean) {
        val killConfirmIntent = Intent("KILL_CONFIRM_ON_DUTY_DIALOG")
        killConfirmIntent.putExtra("NO_VBUS_DATA_RECEIVED", noVbusDataReceived)
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(killConfirmIntent)
    }

    private fun showGoOnDutyDialog(startTime: DateTime, noVbusDataReceived: Boolean) {
        // The same conditions as the no-data watchdog are checked again, because the stationary
        // chain calls this without checking them.
        if (userSession.isForeground && !userSession.isDemo && isDriving) {
            Log.i(TAG, "showGoOnDutyDialog: " + DateTime.now().toString("hh:mm:ss"))
            val goOnDutyDialogIntent = Intent(appContext, OneMinuteConfirmOnDutyActivityDialog::class.java)
            goOnDutyDialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The start time is sent so the dialog can refer to when the vehicle stopped or when
            // data stopped.
            goOnDutyDialogIntent.putExtra("ON_DUTY_TIMER_START_TIME", startTime)
            goOnDutyDialogIntent.putExtra("NO_VBUS_DATA_RECEIVED", noVbusDataReceived)
            appContext.startActivity(goOnDutyDialogIntent)
        }
    }

    private fun scheduleDailyReset() {
        // A live subscription is never replaced; callers that need a new schedule cancel first.
        if (dailyResetSubscription != null && !dailyResetSubscription!!.isDisposed) return

        // AOBRD vehicles get start-of-day events only when the account enables them.
        if (selectedVehicle.regulationMode === RegulationMode.AOBRD && !accountPropertyUtil.isStartOfDayEventsEnabled) {
            return
        }

        val startTime = DateTime.now()
        val hosAlgorithm = userSession.hosAlgorithm
        // The delay runs to the start of the next HOS day. For example, at 22:30 with days
        // starting at midnight, it is 90 minutes.
        val endTime = hosAlgorithm.getDayStart(startTime.plusDays(1))
        var durationTillNextDate = Duration(startTime, endTime).millis

        // A zero or negative delay is reported and replaced with five seconds, so sample never
        // receives a period below one millisecond.
        if (durationTillNextDate < 1) {
            Crashlytics.logException(VtReportErrorException(
                "Duration till next day was below 1 millis for the following info. \n" +
                    "Start: " + startTime.toString() + " \n" +
                    "End: " + endTime.toString() + " \n" +
                    "StartTimeOfDay: " + userSession.userPreferenceUtil.dayStartTime.toString() + " \n" +
                    "User Timezone: " + userSession.userPreferenceUtil.timeZone.toString(), null))

            durationTillNextDate = Duration.standardSeconds(5).millis
        }

        // sample emits only if an item arrived during the window. take(1) then completes after the
        // first emission, and if no data came in, the first emission waits for a later window.
        val fnext: ObservableSource<VbusData> = vbusDataObservable
            .sample(durationTillNextDate, TimeUnit.MILLISECONDS)
            .take(1)

        val fwithon: ObservableSource<VbusData> = vbusDataObservable
            .sample(Duration.standardHours(24).millis, TimeUnit.MILLISECONDS)


        // concat subscribes to the 24-hour sampling only after the first emission, so later resets
        // fall roughly one day apart.
        dailyResetSubscription = Observable.concat(fnext, fwithon)
            .subscribe {
                val now = DateTime.now()

                // An annotation is written at every reset. An on-duty event is added only when the
                // driver is Driving at that moment.
                eventFactory.createDriverAnnotationEvent(userSession, it, now).execute()

                if (isDriving) {
                    val onDutyEventTimestamp = DateTime.now()
                    eventFactory.createOnDutyEvent(userSession, it, onDutyEventTimestamp).execute()
                }
            }
    }

    private fun cancelDailyReset() {
        dailyResetSubscription?.dispose()
        dailyResetSubscription = null
    }

    private fun scheduleIntermediateEvents(history: IDriverHistory) {
        // A live schedule is never replaced; cancelIntermediateTimer must run first for a new
        // history to take effect.
        if (intermediateSubscription != null && !intermediateSubscription!!.isDisposed) return

        //Only schedule intermediate events for an active Driving event on an ELD vehicle
        if (history.recordStatus !== RecordStatus.Active || history.eventType !== EventType.Driving || selectedVehicle.regulationMode !== RegulationMode.ELD) return

        //If I already received this event OnHosAlgUpdated, I don't need to schedule it.
        if (lastIntermediateHistory?.eventTime == history.eventTime) return
        // Recorded before scheduling, so a later call with the same eventTime returns early.
        lastIntermediateHistory = history

        // The interval is read once here; a change of the debug frequency preference reschedules
        // through prefsListener.
        val intermediateInterval = devicePrefs.getIntermediateEventFrequency()
        val endTime = DateTime.now()

        // The first delay is what remains of the current interval since history.eventTime. With
        // a 60 min interval and 150 min elapsed, the ratio is 2.5, the floor is 2 and the
        // remainder is (1 - 0.5) * 60 = 30 min, so the delay is 30 min. At an exact boundary
        // (ratio 2.0) the remainder is a full interval, giving 60 min.
        val durationTillOnePeriodPast =
            Duration(history.eventTime, endTime).millis.toDouble() / intermediateInterval.millis.toDouble()
        val longFlooredDuration = durationTillOnePeriodPast.toLong()
        val doubleFlooredDuration = longFlooredDuration.toDouble()
        val distanceTillNextPeriod = (1 - (durationTillOnePeriodPast - doubleFlooredDuration)) *
            intermediateInterval.millis.toDouble()
        val adjustedTimeTillIntermediateEvent = distanceTillNextPeriod.toLong()

        val adjustedIntermediateIntervals =
            Duration(adjustedTimeTillIntermediateEvent)

        // As in scheduleDailyReset, the first emission comes at the end of the partial interval
        // and the rest follow at the full interval.
        val fnext: ObservableSource<VbusData> = vbusDataObservable
            .sample(adjustedIntermediateIntervals.millis, TimeUnit.MILLISECONDS)
            .take(1)
        val fwithon: ObservableSource<VbusData> = vbusDataObservable
            .sample(intermediateInterval.millis, TimeUnit.MILLISECONDS)

        intermediateSubscription = Observable.concat(fnext, fwithon)
            .subscribe {
                // Checked at each emission because the status may have changed since scheduling.
                if (isDriving) {
                    val onDutyEventTimestamp = DateTime.now()
                    eventFactory.createOnDutyEvent(userSession, it, onDutyEventTimestamp).execute()
                }
            }
    }

    /**
     * Clearing lastIntermediateHistory lets the same history be scheduled again.
     */
    private fun cancelIntermediateTimer() {
        intermediateSubscription?.dispose()
        lastIntermediateHistory = null
    }

    /**
     * The dialog is shown for every new valid VIN that differs from the asset.
     */
    private fun showVinMismatchDialog() {
        val description = appContext.getString(R.string.warning_vin_mismatch)
        val title = appContext.getString(R.string.warning_vin_title_mismatch)
        AppLogger.log(TAG, description)

        // In debug mode the message is logged a second time.
        if (VtApplication.instance.appComponent.appConfig.isDebugMode) {
            AppLogger.log(
                TAG,
                "VbusProcessing.showVinWarningDialog $description"
            )
        }

        val intent = Intent(appContext, VbusErrorDialogActivity::class.java)
        intent.putExtra(BaseDialogActivity.getTitleKey(), title)
        intent.putExtra(BaseDialogActivity.getMessageKey(), description)
        intent.putExtra("ARG_SHOW_RETRY_BUTTON", false)
        // CLEAR_TOP brings an existing instance of the dialog activity forward instead of stacking
        // another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)

        appContext.startActivity(intent)
    }

    /**
     * Histories that are not Active are ignored, so they neither start nor cancel intermediate
     * events.
     */
    override fun onHosAlgChanged(hosAlg: IHosAlgorithm) {
        val history = hosAlg.currentHistory
        if (history.recordStatus !== RecordStatus.Active) return

        if (history.eventType === EventType.Driving) {
            // Repeated notifications for the same Driving history are ignored by the guards inside
            // scheduleIntermediateEvents.
            scheduleIntermediateEvents(history)
        } else {
            cancelIntermediateTimer()
        }
    }

    companion object
}
