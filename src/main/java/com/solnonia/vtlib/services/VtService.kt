/*
 * Runs as a foreground service that hosts four injected cores and holds a partial wake lock
 * according to the sync flag and the battery level. onCreate injects dependencies, registers a
 * preference listener and a battery receiver, opens a permission dialog activity if location
 * permission is missing, posts an ongoing notification and starts the cores. A change to one
 * preference key starts or stops all four cores together. Battery broadcasts release the wake lock
 * at or below five percent and reacquire it above that. onDestroy stops the cores, releases the
 * lock and unregisters the listener and the receiver.
 */
package com.solnonia.vtlib.services

import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Binder
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.support.v4.app.NotificationCompat

import com.solnonia.vtlib.R
import com.solnonia.vtlib.activities.NoLocationPermissionActivityDialog
import com.solnonia.vtlib.app.VtApplication
import com.solnonia.vtlib.authentication.StartMainActivity
import com.solnonia.vtlib.model.IUserPreferenceUtil
import com.solnonia.vtlib.model.OnUserPreferenceChangeListener
import com.solnonia.vtlib.permissions.Permission
import com.solnonia.vtlib.permissions.PermissionHelper
import com.solnonia.vtlib.services.driverstatus.DriverStatusPoller
import com.solnonia.vtlib.services.location.LocationService
import com.solnonia.vtlib.services.service_malfunction.MalfunctionComplianceService
import com.solnonia.vtlib.services.service_violation.DriverViolationCore
import com.solnonia.vtlib.util.VbusServiceManager

import javax.inject.Inject

/**
 * A core is a worker class started by the service.
 */
 class VtService : Service() {

    companion object {
        /**
         * Key of the boolean intent extra that onStartCommand reads; the getter exposes it so
         * callers can build matching start intents.
         */
        private val overrideTrackingKey = "overrideTrackingServiceOn"
        fun getOverrideTrackingKey(): String {
            return overrideTrackingKey
        }
    }

    @Inject
    lateinit var positionCore: LocationService
    @Inject
    lateinit var driverStatusCore: DriverStatusPoller
    @Inject
    lateinit var driverViolationCore: DriverViolationCore
    @Inject
    lateinit var malfunctionCore: MalfunctionComplianceService
    @Inject
    lateinit var userPrefs: IUserPreferenceUtil

    /**
     * Net count with no lower bound: each start intent whose extra is true adds one, and each
     * whose extra is false subtracts one, so it can go negative.
     */
    private var overrideCount = 0

    private var wakeLock: PowerManager.WakeLock? = null
    private var destroyed = false
    /**
     * Compared with the level/scale fraction, so 0.05 means five percent.
     */
    private val lowBatteryThreshold = 0.05 // Release wake lock at 5% battery remaining
    private val notificationId = 177171
    private val binder = LocalBinder()

    /**
     * Fraction from 0 to 1 taken from the latest battery broadcast; it stays NaN until the first
     * broadcast or when the extras are missing or invalid.
     */
    var batteryLevel = Double.NaN
        private set

    // Listen for changes to shared preferences and quickly turn on and off the polling service.
    private val preferenceListener = PreferenceListener()
    // Listen for changes in battery level
    private val batteryReceiver = BatteryReceiver()

    lateinit var workerThread: HandlerThread

    private inner class BatteryReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, batteryIntent: Intent) {
            val level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            // Reset first so that a broadcast without valid extras does not leave a stale level
            // behind.
            batteryLevel = Double.NaN
            if (level >= 0 && scale > 0) {
                batteryLevel = level.toDouble() / scale
            }
            // Any comparison with NaN is false, so an unknown level acquires the lock. For
            // example, level 4 on scale 100 gives 0.04 and releases it, while level 6 gives 0.06
            // and acquires it.
            if (batteryLevel <= lowBatteryThreshold) {
                releaseWakeLock()
            } else {
                acquireWakeLock()
            }
        }
    }

    private inner class LocalBinder : Binder() {
    }

    /**
     * The returned binder has no methods, so a bound client gets a connection but no API.
     */
    override fun onBind(intent: Intent): IBinder? {
        return binder
    }

    override fun onCreate() {
        super.onCreate()

        // Dependency Injection
        VtApplication.instance.appComponent.serviceComponentBuilder().build().inject(this)

        // Sets the first lock state from the sync flag. ACTION_BATTERY_CHANGED is a sticky
        // broadcast, so the receiver registered below gets the current level right away and can
        // override this state.
        this.updateWakeLock(userPrefs.isSynced)

        userPrefs.addListener(preferenceListener)
        registerReceiver(batteryReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))

        if (!PermissionHelper.hasPermission(this, Permission.Location)) {
            // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK because
            // there is no calling task.
            Handler(Looper.getMainLooper()).post {
                val intent = Intent(this, NoLocationPermissionActivityDialog::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            }
        }


        startForegroundNotification()
        startCores()

    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // The intent is null when the system restarts this sticky service.
        if (intent != null && intent.hasExtra(overrideTrackingKey)) {
            if (intent.getBooleanExtra(overrideTrackingKey, false)) {
                overrideCount++
            } else {
                overrideCount--
            }
        }

        // START_STICKY makes the system recreate the service after it is killed, redelivering a
        // null intent.
        return Service.START_STICKY
    }

    override fun onDestroy() {
        // Set first so that preference callbacks arriving during teardown return early and do not
        // restart the cores.
        destroyed = true
        stopCores()
        releaseWakeLock()
        userPrefs.removeListener(preferenceListener)

        stopForeground(true)
        unregisterReceiver(batteryReceiver)

        workerThread.quit()
    }



    /**
     * Acquires the wake lock when [acquire] is true, releases it otherwise.
     */
    private fun updateWakeLock(acquire: Boolean) {
        if (acquire) {
            acquireWakeLock()
        } else {
            releaseWakeLock()
        }
    }

    private fun releaseWakeLock() {
        // Clearing the field makes repeated calls no-ops.
        wakeLock?.release()
        wakeLock = null
    }

    private fun acquireWakeLock() {
        // The null check keeps at most one lock; acquire() has no timeout, so the lock is held
        // until releaseWakeLock runs.
        if (wakeLock == null) {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SolnoNia Location Service")
            wakeLock?.acquire()
        }
    }

    private fun startForegroundNotification() {
        val intent = Intent(this, StartMainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0.
        val pendingIntent = PendingIntent.getActivity(
                this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT)

        val builder = NotificationCompat.Builder(this, VtApplication.serviceChannelId())
        builder.setWhen(System.currentTimeMillis())
                .setContentTitle(getString(R.string.app_name) as CharSequence)
                .setSmallIcon(VbusServiceManager.selectByApiLevel(
                        R.drawable.ic_logo,
                        R.drawable.ic_stat_action_logo_white))
                .setContentText(getString(R.string.app_name) + " " +
                        getString(R.string.service_running_format))
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setTicker("VtService")

        // A fixed id means each call replaces the same notification instead of adding another.
        startForeground(notificationId, builder.build())
    }

    private fun startCores() {
        // The cores start only when isShowHelp is true, which is the same test the preference
        // listener applies.
        if (userPrefs.isShowHelp) {
            driverStatusCore.start()
            driverViolationCore.start()
            positionCore.start()
            malfunctionCore.start()
        }
    }

    private fun stopCores() {
        driverStatusCore.stop()
        driverViolationCore.stop()
        positionCore.stop()
        malfunctionCore.stop()
    }

    private inner class PreferenceListener : OnUserPreferenceChangeListener {

        override fun onUserPreferenceReinitialized() {
        }

        override fun onUserPreferenceChanged(key: String) {

            if (destroyed) {
                return
            }

            // Other keys are ignored. Each change of this key with the flag true calls start()
            // again, so the cores may be started while they are already running.
            if (key == getString(R.string.preference_show_driverlogs_key)) {
                if (userPrefs.isShowHelp) {
                    driverStatusCore.start()
                    driverViolationCore.start()
                    positionCore.start()
                    malfunctionCore.start()
                } else {
                    driverStatusCore.stop()
                    driverViolationCore.stop()
                    positionCore.stop()
                    malfunctionCore.stop()
                }

            }
        }
    }
}
