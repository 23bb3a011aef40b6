/*
 * Reads vehicle values over a BLE GATT connection and feeds them into the vbus data flow inherited
 * from BaseBleReader. After a connection the inner callback starts service discovery with a delay,
 * retries it once the scan period has passed, and takes the characteristics of the second reported
 * service. A two-second Rx interval restarts a sequential read chain at index 0, and each
 * completed read requests the next one. Successful reads are posted to the worker handler, parsed
 * from colon-separated text lines into currentData and passed through processVbusData. A
 * disconnect disposes the interval and asks the error handler to reset the connection.
 */
package com.solnonia.vtlib.vbus.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Handler
import android.util.Log

import com.solnonia.vtlib.crashreports.AppLogger
import com.solnonia.vtlib.model.IUserSession
import com.solnonia.vtlib.model.impl.VbusData
import com.solnonia.vtlib.preferences.VtDevicePreferences
import com.solnonia.vtlib.services.service_vbus.VbusVehicle
import com.solnonia.vtlib.vbus.device.VbusErrorHandler
import com.solnonia.vtlib.vbus.utils.XirgoCharacteristic
import com.solnonia.vtlib.vbus.utils.XirgoCharacteristicType

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.Observer

import java.util.UUID
import java.util.concurrent.TimeUnit

import org.joda.time.DateTime
import org.joda.time.Duration

class XirgoBleManager(
    appContext: Context,
    devicePreferences: VtDevicePreferences,
    userSession: IUserSession,
    workerHandler: Handler,
    selectedVehicle: VbusVehicle,
    managerName: String,
    btDevice: BluetoothDevice,
    vbusCachedDataObserver: Observer<VbusData>,
    vbusDataObserver: Observer<VbusData>,
    errorHandler: VbusErrorHandler
) : BaseBleReader(
    appContext, devicePreferences, userSession, workerHandler, selectedVehicle,
    managerName, btDevice, vbusCachedDataObserver, vbusDataObserver, errorHandler
) {
    private val tag = XirgoBleManager::class.java.simpleName
    /**
     * Period of the interval that restarts the read sweep; a sweep that has not finished within 2
     * seconds starts again from index 0.
     */
    private val resetIntervalSeconds = 2L
    /**
     * Used as scanPeriod.millis, 180000 ms, the delay before the discovery retry.
     */
    private val scanPeriod: Duration = Duration.standardMinutes(3)
    /**
     * The no-argument Handler binds to the looper of the thread that builds this manager;
     * release() clears everything posted here.
     */
    private val timeoutHandler: Handler = Handler()
    /**
     * Set by onServicesDiscovered once a second service exists, and read by the delayed retry so
     * it skips a second discovery.
     */
    private var servicesDiscovered = false

    private val serviceUuid: UUID = UUID.fromString("4117a79a-6c31-4ecc-a779-f1c9b177177b")

    /**
     * Built once and returned by getGattCallback, so one callback instance and its read state
     * serve the whole connection.
     */
    private val callback: BluetoothGattCallback = XirgoGattCallback(workerHandler, managerName, errorHandler)

    override fun getGattCallback(): BluetoothGattCallback {
        return callback
    }

    inner class XirgoGattCallback(
        private val workerHandler: Handler,
        private val managerName: String,
        private val errorHandler: VbusErrorHandler
    ) : BluetoothGattCallback() {

        /**
         * Position of the next characteristic to request; reset to 0 on every interval tick and
         * advanced after every readCharacteristic call, accepted or not.
         */
        private var readIndex: Int = 0
        /**
         * The interval subscription; disposed on disconnect so no reads are issued on a dead
         * connection.
         */
        private var serviceTimer: Disposable? = null
        private var characteristicCount = 0
        private var characteristics = listOf<BluetoothGattCharacteristic>()
        /**
         * True only while an accepted read has not yet reached onCharacteristicRead; it keeps the
         * interval from starting an overlapping read.
         */
        private var readPending = false


        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            Log.i("onConnectionStateChange", "Status: $status")
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    if (gatt != null) {
                        Log.i("gattCallback", "Bluetooth LE Connected")
                        // Discovery runs 2000 ms after the connect event on timeoutHandler's
                        // thread instead of inside the callback.
                        timeoutHandler.postDelayed({
                            gatt.discoverServices()
                        }, 2000)
                        // Retry discovery once the scan period has passed without any services found
                        timeoutHandler.postDelayed({
                            if (servicesDiscovered) {
                                timeoutHandler.removeMessages(0)
                            } else {
                                gatt.discoverServices()
                            }
                        }, scanPeriod.millis)
                    }
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    if (devicePrefs.isDebugMode) {
                        AppLogger.log(tag, "gattCallback Bluetooth LE Disconnected")
                    }

                    // Null-safe because a disconnect can arrive before any service was discovered.
                    serviceTimer?.dispose()

                    // Posted to the worker handler, so the reset is queued behind any
                    // characteristic parsing already posted there.
                    workerHandler.post {
                        val errorMsg =
                            String.format(
                                "Request time out. %s connection will be reset.",
                                managerName
                            )
                        errorHandler.resetConnection(errorMsg, true)
                    }
                }
                else -> {
                    Log.e(tag, "gattCallback Bluetooth LE unknown connection status")
                    if (devicePrefs.isDebugMode) {
                        AppLogger.log(
                            tag,
                            "gattCallback Bluetooth LE unknown connection status"
                        )
                    }
                }
            }
        }


        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            val services = gatt.services

            // The second service in the order the stack reports; fewer than two services gives
            // null and the failure log.
            val service = services.getOrNull(1)

            if (service != null) {
                servicesDiscovered = true
                characteristics = service.characteristics
                characteristicCount = characteristics.size

                // Periodically restart reading all characteristics from the first one
                serviceTimer = Observable.interval(resetIntervalSeconds, TimeUnit.SECONDS)
                    .subscribe {
                        // Same monitor as the synchronized(this) in onCharacteristicRead, so
                        // resetting the index and completing a read never interleave.
                        synchronized(this@XirgoGattCallback) {
                            readIndex = 0
                            if (!readPending) {
                                readNextCharacteristic(gatt)
                            }
                        }
                    }
            } else {
                Log.e(tag, "FAILED TO DISCOVER SERVICES")
            }
        }

        override fun onCharacteristicRead(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) {

            if (status == BluetoothGatt.GATT_SUCCESS) {

                // The characteristic is wrapped right away and the parsing itself runs later on
                // the worker handler.
                workerHandler.post {
                    processCharacteristic(XirgoCharacteristic(characteristic))
                }
            }

            // readPending is cleared even on a failed status so the chain continues; with 5
            // characteristics, reading index 4 leaves readIndex at 5 and nothing more is requested
            // until the next tick.
            synchronized(this) {
                readPending = false
                if (readIndex != characteristicCount) {
                    readNextCharacteristic(gatt)
                }
            }
        }

         fun readNextCharacteristic(gatt: BluetoothGatt?) {
            // Past the end nothing is requested and readPending keeps its value.
            val characteristic = characteristics.getOrNull(readIndex) ?: return
            // A rejected request leaves readPending false; no read callback follows, so the chain
            // waits for the next interval tick.
            readPending = gatt?.readCharacteristic(characteristic) == true
            readIndex ++
        }
    }

    // region BLE data parsing
    private fun processCharacteristic(characteristic: XirgoCharacteristic) {
        // Each field takes the text after the first colon of a line; without a colon indexOf gives
        // -1 and the whole line is used.
        val value = characteristic.getValueText()
        val type = characteristic.getType()
        if (type != null && value != null) {
            try {

                // Lines of the value, without trailing empty lines
                val data = value.split(Regex("\\n")).dropLastWhile { it.isEmpty() }.toTypedArray()
                // Set before parsing, so a value that fails to parse still refreshes the
                // timestamp.
                currentData.setTimestamp(DateTime.now())
                when (type) {
                    XirgoCharacteristicType.VIN -> {
                        // A line "VIN: ABC " yields "ABC", since the trim drops characters up to
                        // and including the space.
                        currentData.setVin(data[0].substring(data[0].indexOf(":") + 1).trim { it <= ' ' })
                    }
                    XirgoCharacteristicType.VEHICLE_MOVING_INDICATOR -> {
                        // Applies only while speed is still null; once a real speed has been set,
                        // this indicator no longer changes it.
                        if (currentData.getSpeed() == null) {
                            val movingIndicator = data[0].substring(data[0].indexOf(":") + 1)
                            // Without a real speed, a moving vehicle is assumed to go 15
                            currentData.setSpeed(if (movingIndicator == "0") 0.0 else 15.0)
                            currentData.setSpeedTimestamp(DateTime.now())
                        }
                    }
                    XirgoCharacteristicType.VEHICLE_SPEED -> {
                        val vehicleSpeed =
                            data[0].substring(data[0].indexOf(":") + 1).toDouble()
                        currentData.setSpeed(vehicleSpeed)
                        currentData.setSpeedTimestamp(DateTime.now())

                    }
                    XirgoCharacteristicType.TRUE_ODOMETER -> {
                        val odometer =
                            data[0].substring(data[0].indexOf(":") + 1).toDouble()
                        currentData.setOdometer(odometer)
                        currentData.setOdometerTimestamp(DateTime.now())

                    }
                    XirgoCharacteristicType.ENGINE_STATUS -> {
                        // Applies only while RPM is null, so a real RPM reading is never
                        // overwritten by the status.
                        if (currentData.getEngineRpm() == null) {
                            val rpm = data[0].substring(data[0].indexOf(":") + 1)
                            // Without a real RPM, a running engine is assumed to turn at 400
                            currentData.setEngineRpm(if (rpm == "0") 0.0 else 400.0)
                            currentData.setEngineRpmTimestamp(DateTime.now())

                        }
                    }
                    XirgoCharacteristicType.RPM -> {
                        val engineRPM =
                            data[0].substring(data[0].indexOf(":") + 1).toDouble()
                        currentData.setEngineRpm(engineRPM)
                        currentData.setEngineRpmTimestamp(DateTime.now())

                    }
                    XirgoCharacteristicType.ENGINE_HOURS -> {
                        val engineHours =
                            data[0].substring(data[0].indexOf(":") + 1).toDouble()
                        currentData.setEngineHours(engineHours)
                        currentData.setEngineHoursTimestamp(DateTime.now())

                    }
                    XirgoCharacteristicType.GPS_INFO -> {
                        val latitude =
                            data[1].substring(data[1].indexOf(":") + 1)
                        val longitude =
                            data[2].substring(data[2].indexOf(":") + 1)
                        // A zero coordinate keeps the earlier value, yet the GPS timestamp is
                        // still updated.
                        if (latitude.toDouble() != 0.0) {
                            currentData.setLatitude(latitude.toDouble())
                        }
                        if (longitude.toDouble() != 0.0) {
                            currentData.setLongitude(longitude.toDouble())
                        }
                        currentData.setGpsTimestamp(DateTime.now())
                    }
                    else -> {
                    }
                }
            } catch (e: Exception) {
                // Errors are only logged; fields set before the failure stay in currentData.
                Log.e("Error With Xirgo Data: ", characteristic.toString())
            }

            // Runs after success and failure alike, and its result replaces currentData.
            currentData = processVbusData(currentData)

        }
    }

    // endregion

    override fun release() {
        // Drops pending discovery posts first so none fires on a released connection.
        timeoutHandler.removeCallbacksAndMessages(null)
        super.release()
    }

}
