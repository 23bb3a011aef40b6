/*
 * Turns telemetry event requests from the tracker SDK service into VbusData updates for the
 * selected vehicle. registerHandlers rebuilds currentData from cached device info and installs
 * requestHandler for EVENT requests. Each request is parsed, handed to processEvent and
 * acknowledged whatever the outcome. processEvent writes the readings into the shared currentData,
 * refreshes firmware on power or BLE on, asks for the VIN on engine on, then passes the record to
 * processVbusData. release disconnects from the service.
 */
package com.solnonia.vtlib.vbus.ble

import android.content.Context
import android.os.Handler
import android.text.TextUtils
import android.util.Log

import com.pt.sdk.BaseRequest
import com.pt.sdk.BaseStatus
import com.pt.sdk.EventParam
import com.pt.sdk.StatusHandler
import com.pt.sdk.TelemetryEvent
import com.pt.sdk.TrackerService
import com.pt.sdk.request.GetDeviceInfo
import com.pt.sdk.request.TelemetryEventHandler
import com.pt.sdk.status.AckEvent
import com.solnonia.vtlib.crashreports.AppLogger
import com.solnonia.vtlib.model.IUserSession
import com.solnonia.vtlib.model.impl.VbusData
import com.solnonia.vtlib.preferences.VtDevicePreferences
import com.solnonia.vtlib.services.service_vbus.VbusVehicle
import com.solnonia.vtlib.vbus.device.VbusErrorHandler

import io.reactivex.Observer

import org.joda.time.DateTime
import org.joda.time.DateTimeZone

class TelemetryManager(
        appContext: Context,
        devicePreferences: VtDevicePreferences,
        userSession: IUserSession,
        workerHandler: Handler,
        selectedVehicle: VbusVehicle,
        managerName: String,
        vbusCachedDataObserver: Observer<VbusData>,
        vbusDataObserver: Observer<VbusData>,
        errorHandler: VbusErrorHandler
) : BaseVbusManager(
        appContext,
        devicePreferences,
        userSession,
        workerHandler,
        selectedVehicle,
        managerName,
        vbusCachedDataObserver,
        vbusDataObserver,
        errorHandler
) {
    private val TAG = TelemetryManager::class.java.simpleName

    /**
     * The acknowledgment sits in finally and echoes the request's SEQ and DATE, so an event is
     * acknowledged even when parsing or processing throws.
     */
    private val requestHandler = { _: Context, request: BaseRequest ->
        try {
            val telemetryEvent = TelemetryEventHandler(request).mTm
            processEvent(telemetryEvent)
        } catch (e: Exception) {
            val remark = "Bad Vbus Data Event ${request.kv}"
            Log.e(TAG, remark, e)
            if (devicePrefs.isDebugMode) AppLogger.log(TAG, remark, e)
        } finally {
            TrackerService.getInstance().sendStatus(AckEvent(0, request.getValue(BaseRequest.Key.SEQ), request.getValue(BaseRequest.Key.DATE)))
        }

        Unit
    }


    /**
     * Receives the reply to the GetDeviceInfo request sent on engine on; a null or empty VIN
     * leaves the current value in place.
     */
    private val vinStatusHandler = object : StatusHandler() {
        override fun onRecv(context: Context, status: BaseStatus) {
            status.getValue(BaseStatus.Key.VIN)?.let { vin ->
                if (!TextUtils.isEmpty(vin)) currentData.vin = vin
            }
        }

        override fun onError(context: Context) {
            val remark = "Timeout: Failed to update VIN after Engine ON!"
            Log.e(TAG, remark)
            if (devicePrefs.isDebugMode) AppLogger.log(TAG, remark)
        }
    }

    /**
     * currentData is rebuilt before the handler is installed because processEvent writes into it
     * from the first event.
     */
    override fun registerHandlers() {
        currentData = createDefaultData()
        TrackerService.getInstance().setReqHandler(BaseRequest.Type.EVENT, requestHandler)
    }

    /**
     * The catch covers getInstance as well as disconnect, so releasing before the service is
     * initialized only logs.
     */
    override fun release() {
        try {
            TrackerService.getInstance().disconnect()
        } catch (e: IllegalStateException) {
            Log.e(TAG, "Failed to disconnect from service, service not initialized.")
        }
    }

    /**
     * Starts from the base defaults and fills VIN and firmware only when device info is available;
     * an empty VIN keeps the base value.
     */
    override fun createDefaultData(): VbusData {
        return super.createDefaultData().apply {
            TrackerService.getInstance().deviceInfo?.let { info ->
                if (!TextUtils.isEmpty(info.VIN)) vin = info.VIN
                info.mvi?.let { firmwareVersion = it.toString() }
            }
        }
    }

    private fun processEvent(event: TelemetryEvent) {
        if (event.mEvent == EventParam.EV_POWER_ON || event.mEvent == EventParam.EV_BLE_ON) {
            TrackerService.getInstance().deviceInfo?.let { info ->
                info.mvi?.let {
                    currentData.firmwareVersion = it.toString()
                }
            }
        }

        // Check VIN on every Engine Start
        if (event.mEvent == EventParam.EV_ENGINE_ON) {
            // The VIN is applied later by vinStatusHandler when the reply arrives, not during this
            // call.
            TrackerService.getInstance().sendRequest(GetDeviceInfo(), vinStatusHandler, 2000)
        }

        currentData.engineHours = event.mEngineHours.toDouble()
        currentData.engineHoursTime = DateTime.now()

        currentData.odometer = event.mOdometer.toDouble()
        currentData.odometerTime = DateTime.now()

        currentData.rpm = event.mRpm.toDouble()
        currentData.rpmTime = DateTime.now()

        currentData.speed = event.mVelocity.toDouble()
        currentData.speedTime = DateTime.now()

        val geoLocation = event.mGeoloc

        // A zero coordinate or an unlocked fix keeps the previous latitude, and longitude is
        // checked on its own. positionTime moves if either coordinate changes.
        if (geoLocation.latitude.toDouble() != 0.0 && geoLocation.isLocked) {
            currentData.latitude = geoLocation.latitude.toDouble()
            currentData.positionTime = DateTime.now()
        }

        if (geoLocation.longitude.toDouble() != 0.0 && geoLocation.isLocked) {
            currentData.longitude = geoLocation.longitude.toDouble()
            currentData.positionTime = DateTime.now()
        }

        // Heading is copied even when the fix is not locked.
        currentData.heading = geoLocation.heading.toInt()

        // Device reports date as yyyyMMdd and time as HHmmss, in UTC
        val date = event.mDateTime.date
        val time = event.mDateTime.time

        // Time "093005" splits into 9, 30 and 5. A string that is too short makes substring throw;
        // requestHandler catches the exception and still acknowledges the event.
        val dateTimePosition = DateTime(
                date.substring(0,4).toInt(),
                date.substring(4,6).toInt(),
                date.substring(6).toInt(),
                time.substring(0,2).toInt(),
                time.substring(2,4).toInt(),
                time.substring(4).toInt(),
                DateTimeZone.UTC
        )

        currentData.eventTime = dateTimePosition
        // Passes true for events not marked live, and the returned record replaces currentData for
        // the next event.
        currentData = processVbusData(currentData, !event.mIsLive)
    }
}
