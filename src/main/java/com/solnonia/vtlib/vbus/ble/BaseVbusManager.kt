package com.solnonia.vtlib.vbus.ble

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.preference.PreferenceManager
import android.text.TextUtils

import com.solnonia.vtlib.R
import com.solnonia.vtlib.app.VtApplication
import com.solnonia.vtlib.events.ConnectionStatusHolder
import com.solnonia.vtlib.events.VbusDataWithFlag
import com.solnonia.vtlib.model.IUserSession
import com.solnonia.vtlib.model.impl.ConnectionStatus
import com.solnonia.vtlib.model.impl.VbusData
import com.solnonia.vtlib.preferences.VtDevicePreferences
import com.solnonia.vtlib.services.service_vbus.VbusVehicle
import com.solnonia.vtlib.util.VinValidator
import com.solnonia.vtlib.vbus.device.VbusErrorHandler
import com.solnonia.vtlib.vbus.device.VbusRequiredVar
import com.solnonia.vtlib.vbus.utils.GpsDistanceTracker

import io.reactivex.Observer

import org.greenrobot.eventbus.EventBus
import org.joda.time.DateTime
import org.joda.time.Duration

// IMPLEMENTATION NOTES:
// --------------------
// Default data is created by copying values over from the previous data, so values we already
// know are carried into the next round.

// Each VbusManager instance is connected to one VbusVehicle.
abstract class BaseVbusManager(
    protected val appContext: Context,
    protected val devicePrefs: VtDevicePreferences,
    private val userSession: IUserSession,
    protected val workerHandler: Handler,
    protected val vbusVehicle: VbusVehicle,
    protected val managerName: String,
    private val vbusCacheDataObserver: Observer<VbusData>,
    val vbusDataObserver: Observer<VbusData>,
    protected val errorHandler: VbusErrorHandler
) : VbusComponent, SharedPreferences.OnSharedPreferenceChangeListener {

    // Working data of this manager, starting out with only the manager name set.
    protected var currentData = VbusData().apply { setManagerName(this@BaseVbusManager.managerName) }

    // Copy of the last data that passed validation.
    protected var previousData = currentData.copy()
        private set

    private val assetRepository = VtApplication.userSessionManager(appContext)
    private val odometerCalculator = GpsDistanceTracker()

    /**
     * Registered here and unregistered only in release().
     */
    private val defaultPrefs = PreferenceManager.getDefaultSharedPreferences(appContext).apply {
        registerOnSharedPreferenceChangeListener(this@BaseVbusManager)
    }

    // Fields that must be present for data to count as valid; reloaded when the preference changes.
    private var requiresDeviceId = false
    private var requiresOdometer = false
    private var requiresLocation = false
    private var requiresEngineHours = false
    private var requiresSpeed = false

    protected open val requiredVars: Set<VbusRequiredVar>
        get() = devicePrefs.vbusRequiredVars

    // Whether the DATA_RECEIVED status has been posted yet.
    private var dataReceivedSent: Boolean = false

    init {
        loadRequiredVars()
    }

    override fun release() {
        defaultPrefs.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(sharedPref: SharedPreferences, key: String?) {
        // Other keys leave the required flags unchanged.
        if (key == appContext.getString(R.string.preference_required_vars_key)) {
            loadRequiredVars()
        }
    }

    // Fresh data that carries over the VIN and engine hours time of the last valid data.
    protected open fun createDefaultData() = VbusData().apply {
        setManagerName(this@BaseVbusManager.managerName)
        setVin(previousData.getVin())
        setEngineHoursTime(previousData.getEngineHoursTime())
    }

    private fun loadRequiredVars() {
        val requiredVars = requiredVars
        requiresDeviceId = VbusRequiredVar.VbusRequiredVarUtil.requiresDeviceId(requiredVars)
        requiresOdometer = VbusRequiredVar.VbusRequiredVarUtil.requiresOdometer(requiredVars)
        requiresLocation = VbusRequiredVar.VbusRequiredVarUtil.requiresLocation(requiredVars)
        requiresEngineHours = VbusRequiredVar.VbusRequiredVarUtil.requiresEngineHours(requiredVars)
        requiresSpeed = VbusRequiredVar.VbusRequiredVarUtil.requiresSpeed(requiredVars)
    }

    private fun isDataValid(data: VbusData): Boolean {
        val isValid = (!requiresDeviceId || !TextUtils.isEmpty(data.getVin())) && (!requiresLocation || data.getLocation() != null) &&
                (!requiresEngineHours || data.getEngineHours() != null)
                && (!requiresSpeed || data.getSpeed() != null) && (!requiresOdometer || data.getOdometer() != null)
        // Let any listener know the validation result.
        if (EventBus.getDefault().hasSubscriberForEvent(VbusDataWithFlag::class.java)) {
            EventBus.getDefault().post(VbusDataWithFlag(data, isValid))
        }
        return isValid
    }

    // Valid data goes to the cache or live observer and is replaced by fresh default data;
    // invalid data is returned as it is.
    fun processVbusData(vbusData: VbusData, fromCache: Boolean = false): VbusData {

        applyAssetTimestamps(vbusData)

        if (isDataValid(vbusData)) {

            // Posted only once for each manager; nothing shown resets the flag.
            if (!dataReceivedSent) {
                EventBus.getDefault().post(ConnectionStatusHolder(ConnectionStatus.DATA_RECEIVED))
                dataReceivedSent = true
            }

            // The odometer changed, so distance tracking restarts from the current position.
            if (vbusData.getOdometer() != previousData.getOdometer()) {
                odometerCalculator.setLastPosition(assetRepository.location)
            }

            // Stored before the observers run, so createDefaultData below carries over this VIN
            // and engine hours time.
            previousData = vbusData.copy()

            if (fromCache) {
                vbusCacheDataObserver.onNext(vbusData)
            } else {
                vbusDataObserver.onNext(vbusData)
            }
            // The caller gets new data to fill for the next round.
            return createDefaultData()

        } else {
            // Invalid data is handed back, so the caller keeps filling the same object until it
            // passes.
            return vbusData
        }
    }

    protected fun applyAssetTimestamps(vbusData: VbusData) {
        vbusData.apply {

            if (!VinValidator.isValidVin(getVin())) {
                // An invalid VIN is cleared, so it fails validation whenever a device ID is
                // required.
                setVin("")
            }

            val asset = assetRepository.selectedAsset

            if (asset != null) {

                if (asset.isActive) {
                    // For an active asset, this overwrites any odometer that was received.
                    setOdometer(calculateOdometer())
                    setOdometerTime(DateTime.now())
                }

                if (!asset.useManualEngineHours) return@apply

                val now = DateTime.now()

                this.setEngineHours(calculateEngineHours(now))
                this.setEngineHoursTime(now)
            }
        }
    }

    // Last known odometer (from previous data, else from the asset status) plus the distance tracked since.
    private fun calculateOdometer(): Double {
        val lastOdometer = previousData.getOdometer()
        val distance = odometerCalculator.distanceFromLast(assetRepository.location)

        val odometer = lastOdometer ?: assetRepository.getAssetStatus(vbusVehicle.vehicleId)?.let {
            // The status odometer is written into previousData, so later calls start from it
            // instead of reading the status again.
            it.totalOdometerKm.apply { previousData.setOdometer(this) }
        } ?: 0.0

        // Example: a last odometer of 1200.0 plus a tracked distance of 0.5 gives 1200.5. With no
        // previous odometer and no asset status, the sum starts from 0.0.
        return odometer + distance
    }

    /** Engine hours from the last asset status; while session switching, the hours since that status are added.
     * @param now
     * *
     * @return
     */
    private fun calculateEngineHours(now: DateTime): Double {
        val lastEngineHours: Double
        val lastTime: DateTime

        val status = assetRepository.getAssetStatus(vbusVehicle.vehicleId)
        if (status == null) {
            // With no status, lastTime is now, so no time is added. A refresh is requested so
            // later calls can use a real status.
            lastEngineHours = 0.01
            assetRepository.refreshAssetStatus()
            lastTime = now
        } else {
            lastTime = status.eventTime
            // Converts milliseconds to hours: 5400000 / 3600000.0 = 1.5.
            val hours = status.totalEngineHours.millis / 3600000.0
            // A zero total is reported as 0.01, the same value used when there is no status.
            lastEngineHours = if (hours == 0.0) 0.01 else hours
        }

        // Example: a status taken 30 minutes before now gives 1800000 / 3600000.0 = 0.5 hours.
        val hoursSinceLast = Duration(lastTime, now).millis / 3600000.0

        // Example: 1.5 stored hours plus 0.5 elapsed gives 2.0 while switching, and 1.5 otherwise.
        return if (assetRepository.isSessionSwitching()) {
            lastEngineHours + hoursSinceLast
        } else {
            lastEngineHours
        }
    }

    /**
     * Same as processVbusData with fromCache set to false.
     */
    fun processVbusDataDefault(vbusData: VbusData) = processVbusData(vbusData)
}
