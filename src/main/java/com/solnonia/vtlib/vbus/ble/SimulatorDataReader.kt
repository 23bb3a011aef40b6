/*
 * Produces simulated vehicle-bus samples. start posts a self-rescheduling runnable to the worker
 * handler, and each run advances a tick counter and derives speed and engine speed from the tick's
 * place in a 1200-second trip. It then adds to the odometer, engine hours and latitude, writes
 * them into the shared current data and hands that to the base processing. stop clears the running
 * flag and removes the queued runnable before releasing.
 */
package com.solnonia.vtlib.vbus.ble

import android.content.Context
import android.os.Handler
import com.solnonia.vtlib.model.IUserSession
import com.solnonia.vtlib.model.impl.VbusData
import com.solnonia.vtlib.preferences.VtDevicePreferences
import com.solnonia.vtlib.services.service_vbus.VbusVehicle
import com.solnonia.vtlib.util.VinValidator
import com.solnonia.vtlib.vbus.device.VbusErrorHandler
import io.reactivex.Observer
import org.joda.time.DateTime

/**
 * The data of a simulated truck, one sample a second on the worker handler. Each trip idles with
 * the engine running, drives at a steady speed heading north, then stands with the engine running
 * and finally off, and starts over.
 */
class SimulatorDataReader(
    appContext: Context,
    devicePrefs: VtDevicePreferences,
    userSession: IUserSession,
    workerHandler: Handler,
    vbusVehicle: VbusVehicle,
    managerName: String,
    vbusCacheDataObserver: Observer<VbusData>,
    vbusDataObserver: Observer<VbusData>,
    errorHandler: VbusErrorHandler
) : BaseVbusManager(appContext, devicePrefs, userSession, workerHandler, vbusVehicle, managerName,
    vbusCacheDataObserver, vbusDataObserver, errorHandler) {

    /**
     * Falls back to a fixed VIN when the vehicle's own VIN fails validation, so samples never
     * carry the rejected one.
     */
    private val vin = if (VinValidator.isValidVin(vbusVehicle.vin)) vbusVehicle.vin else "1M8GDM9AXKP042788"
    /**
     * Counts samples taken; one tick stands for one second of simulated time.
     */
    private var tick = 0
    private var odometerKm = 125000.0
    private var engineHours = 4200.0
    private var latitude = 45.0
    private val longitude = -93.0
    private var running = false

    private val sampler = object : Runnable {
        override fun run() {
            // Ends the chain once stop has cleared the flag, even for a run that was already
            // dequeued.
            if (!running) return
            emitSample()
            workerHandler.postDelayed(this, SAMPLE_MILLIS)
        }
    }

    override fun start() {
        running = true
        workerHandler.post(sampler)
    }

    override fun stop() {
        running = false
        workerHandler.removeCallbacks(sampler)
        release()
    }

    private fun emitSample() {
        // Phases 0-19 idle, 20-319 drive, 320-919 stand with the engine on, and 920-1199 have the
        // engine off.
        val phase = tick % TRIP_SECONDS
        tick++
        val speedKph = if (phase >= IDLE_SECONDS && phase < IDLE_SECONDS + DRIVE_SECONDS) DRIVE_KPH else 0.0
        val rpm = when {
            phase < IDLE_SECONDS + DRIVE_SECONDS + STANDING_SECONDS -> if (speedKph > 0) 1400.0 else 650.0
            else -> 0.0
        }
        // One sample is 1/3600 h, so at 88 km/h the odometer gains about 0.0244 km and latitude
        // about 0.00022 degrees per tick.
        val hours = SAMPLE_MILLIS / 3600000.0
        odometerKm += speedKph * hours
        if (rpm > 0) engineHours += hours
        latitude += speedKph * hours / 111.2

        val now = DateTime.now()
        val data = currentData
        data.setVin(vin)
        data.setTimestamp(now)
        data.setSpeed(speedKph)
        data.setSpeedTimestamp(now)
        data.setEngineRpm(rpm)
        data.setEngineRpmTimestamp(now)
        data.setOdometer(odometerKm)
        data.setOdometerTimestamp(now)
        data.setEngineHours(engineHours)
        data.setEngineHoursTimestamp(now)
        data.setLatitude(latitude)
        data.setLongitude(longitude)
        data.setGpsTimestamp(now)
        // The returned object replaces the current data, so the next sample writes into it.
        currentData = processVbusData(currentData)
    }

    companion object {
        const val SAMPLE_MILLIS = 1000L
        const val IDLE_SECONDS = 20
        const val DRIVE_SECONDS = 300
        const val STANDING_SECONDS = 600
        const val TRIP_SECONDS = 1200
        const val DRIVE_KPH = 88.0
    }
}
