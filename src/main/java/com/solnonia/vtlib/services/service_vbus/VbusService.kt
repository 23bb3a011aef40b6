/*
 * Runs a foreground service that starts a vehicle-bus controller for one vehicle and, when a
 * driver starts it, waits for a bus connection and then for bus data so that it can record a login
 * event. onStartCommand takes the vehicle from the intent or the session and builds a controller
 * from the factory. It stops the service with an error dialog when there is no vehicle or no
 * supported device. EventBus events feed two PublishSubjects: a connected status completes
 * connectionSubject first, and bus data then completes loginSubject, while a merged chain applies
 * timeouts and reports failures. Companion helpers build the ongoing notification, play sounds and
 * stop the service through the application component.
 */
package com.solnonia.vtlib.services.service_vbus

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Binder
import android.os.HandlerThread
import android.os.IBinder
import android.os.PowerManager
import android.support.v4.app.NotificationCompat
import android.util.Log
import com.solnonia.hos.model.IAsset
import com.solnonia.hos_integration.receivers.AbstractReceiver
import com.solnonia.vtlib.R
import com.solnonia.vtlib.app.UserSessionManager
import com.solnonia.vtlib.app.VtApplication
import com.solnonia.vtlib.commands.ConnectionEventWriter
import com.solnonia.vtlib.commands.EventFactory
import com.solnonia.vtlib.crashreports.AppLogger
import com.solnonia.vtlib.events.ConnectionStatusHolder
import com.solnonia.vtlib.events.VbusDataHolder
import com.solnonia.vtlib.model.IUserSession
import com.solnonia.vtlib.model.impl.ConnectionStatus
import com.solnonia.vtlib.preferences.VtDevicePreferences
import com.solnonia.vtlib.util.AssetManager
import com.solnonia.vtlib.util.BaseDialogActivity
import com.solnonia.vtlib.util.UserPermissionChecker
import com.solnonia.vtlib.util.VbusErrorDialogActivity
import com.solnonia.vtlib.util.VbusProgressDialogActivity
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import javax.inject.Inject
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.joda.time.DateTime
import java.io.IOException
import java.util.concurrent.TimeUnit

class VbusService : Service() {

    //region Injected Fields
    @Inject lateinit var vbusCoreFactory: VbusServiceFactory
    @Inject lateinit var appState: UserSessionManager
    @Inject lateinit var backgroundSession: IUserSession
    @Inject lateinit var devicePrefs: VtDevicePreferences
    @Inject lateinit var userUtils: UserPermissionChecker
    @Inject lateinit var equipmentUtil: AssetManager
    @Inject lateinit var eventFactory: EventFactory
    @Inject lateinit var workerThread: HandlerThread
    //endregion

    //region Private Fields
    private var vbusCore: VbusServiceController? = null
    private val binder = ServiceBinder()
    /**
     * Replaced for each connection chain. It carries at most one connected status and then
     * completes, and completion drops its observers, which is how onEvent(VbusDataHolder) tells
     * that the link is up.
     */
    private var connectionSubject = PublishSubject.create<ConnectionStatusHolder>()
    /**
     * Also replaced for each chain; it carries the first bus data that arrives after the link is
     * up, and then completes.
     */
    private var loginSubject = PublishSubject.create<VbusDataHolder>()
    /**
     * Subscription to the merged chain; it is disposed before a new chain is built and again in
     * onDestroy.
     */
    private var connectionDisposable: Disposable? = null

    /**
     * Partial wake lock, held only while the stored flag says the bus was started before; null
     * when nothing is held.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    //endregion

    override fun onCreate() {
        super.onCreate()
        // Injection must run before any injected field is read, so it comes straight after
        // super.onCreate.
        VtApplication.instance.appComponent.getVbusServiceComponent().build().inject(this)
        if (devicePrefs.isDebugMode) { AppLogger.debug(TAG, "VbusService.onCreate starting") }
        updateWakeLock(devicePrefs.isVbusPreviouslyStarted)
        EventBus.getDefault().register(this)
        // The same NOTIFICATION_ID is used by showNotification and cancelNotification, so later
        // posts replace this notification instead of adding new ones.
        startForeground(NOTIFICATION_ID, buildNotification(this, "Not Connected", ConnectionStatus.DISCONNECTED))
    }

    override fun onBind(intent: Intent): IBinder? {
        return binder
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (devicePrefs.isDebugMode) { AppLogger.debug(TAG, "VbusService.onStartCommand starting") }
        // The previous controller is stopped before the new vehicle is checked; if the checks then
        // fail, the service is stopped as well.
        vbusCore?.onStop()

        var driverStartsVbus = false
        var vehicle: IAsset?
        var showProgressDialog = true

        // When the system restarts a sticky service it passes a null intent. In that case the
        // vehicle comes from the session and driverStartsVbus stays false, so no connection chain
        // is set up.
        if (intent != null) {
            driverStartsVbus = intent.getBooleanExtra("EXTRA_DRIVER_STARTS_VBUS_SERVICE", false)
            // The safe cast yields null when the extra is missing or is not an IAsset, and that
            // null leads into the no-vehicle branch.
            vehicle = intent.getSerializableExtra("EXTRA_SELECTED_VEHICLE") as? IAsset
            showProgressDialog = intent.getBooleanExtra("EXTRA_SHOW_VBUS_PROGRESS_DIALOG", true)
        } else {
            vehicle = appState.selectedAsset
        }

        if (vehicle == null) {
            if (devicePrefs.isDebugMode) { AppLogger.debug(TAG, "VbusService.onStartCommand vehicle==null") }
            stopVbusService()
            val title = getString(R.string.error_vbus)
            val msg = getString(R.string.error_vbus_started_without_equipment)
            showErrorDialog(this, title, msg)
            // START_NOT_STICKY stops the system from recreating a service that has just asked to
            // be stopped.
            return START_NOT_STICKY
        }

        val vbusVehicle = VbusVehicle.companion.fromAsset(vehicle)

        if (vbusVehicle.vbusDeviceInfo.vbusDevice == EldDeviceType.NONE) {
            if (devicePrefs.isDebugMode) { AppLogger.debug(TAG, "VbusService.onStartCommand eldDevice==NONE") }
            stopVbusService()
            val title = getString(R.string.error_vbus)
            val msg = getString(R.string.error_vbus_started_with_unsupported_eld_device)
            showErrorDialog(this, title, msg)
            return START_NOT_STICKY
        }

        vbusCore = vbusCoreFactory.createService(vbusVehicle)
        vbusCore?.onStart()

        if (driverStartsVbus) {
            setupVbusConnectionChain(showProgressDialog)
        }

        if (devicePrefs.isDebugMode) { AppLogger.debug(TAG, "VbusService.onStartCommand finished") }
        // START_STICKY lets the system recreate the service after it is killed, and that restart
        // takes the null-intent path above.
        return START_STICKY
    }

    override fun onDestroy() {
        if (devicePrefs.isDebugMode) { AppLogger.debug(TAG, "VbusService.onDestroy starting") }

        // Shutdown order: stop the controller, release the wake lock, remove the notification,
        // quit the worker thread, and unregister from EventBus so no more events reach the
        // subjects. Then the chain is disposed and a connection event is written with the current
        // time.
        vbusCore?.onStop()
        releaseWakeLock()
        stopForeground(true)
        cancelNotification()
        workerThread.quit()
        EventBus.getDefault().unregister(this)
        connectionDisposable?.dispose()
        ConnectionEventWriter(backgroundSession).write(DateTime.now())

        if (devicePrefs.isDebugMode) { AppLogger.debug(TAG, "VbusService.onDestroy finishing") }
    }

    /**
     * MAIN delivery means the subjects emit on the main thread, so the doOnNext steps of the login
     * chain, with their dialogs and event writes, run there too.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: VbusDataHolder) {
        // Forwards data only once the link is up (the connection subject has completed) and while
        // the login chain waits; after onComplete a PublishSubject ignores further onNext, so later
        // data events do not reach the login chain.
        if (!connectionSubject.hasObservers() && loginSubject.hasObservers()) {
            loginSubject.onNext(event)
            loginSubject.onComplete()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ConnectionStatusHolder) {
        // Only a connected status is forwarded, while the connection chain waits, and the subject
        // then completes, so later status changes never reach the connection chain.
        if (connectionSubject.hasObservers() && event.connectionStatus.isConnected) {
            connectionSubject.onNext(event)
            connectionSubject.onComplete()
        }
    }

    /**
     * Merge subscribes to both sources at once, so the 60-second login timer starts here and not
     * when the link comes up. For example, if the first 30-second connection window expires and
     * the link then comes up at 40 s in the retried window, bus data must arrive by 60 s, which
     * leaves 20 s.
     */
    private fun setupVbusConnectionChain(showProgressDialog: Boolean) {
        // Disposing the old chain keeps its timeouts from firing and stopping the service after
        // the subjects below have been replaced.
        if (connectionDisposable != null && connectionDisposable?.isDisposed == false) {
            connectionDisposable?.dispose()
        }
        // A completed subject cannot emit again, so each chain needs new subjects.
        connectionSubject = PublishSubject.create()
        loginSubject = PublishSubject.create()

        // The same flag is later passed to showError, where it also decides whether error dialogs
        // appear.
        if (showProgressDialog) showProgressDialog()

        val selectedEquipmentChainFailsIfNoEquipment = loginSubject
                .timeout(60, TimeUnit.SECONDS)
                .doOnNext {
                    // This local appState shadows the injected field; the session manager is
                    // fetched again from the application.
                    val appState = VtApplication.userSessionManager(applicationContext)
                    val selectedVehicle = appState.selectedAsset

                    if (selectedVehicle == null) {
                        val msg = getString(R.string.error_vbus_connection_failed_due_no_selected_vehicle)
                        // showError stops the service, but it does not end this chain, so the next
                        // step checks the vehicle again and the disconnect step still runs.
                        showError(this, msg, showProgressDialog, true)
                    } else {
                        val vin = it.vbusData.vin

                        // The VIN from the bus data overwrites the vehicle's VIN when they differ.
                        // updateEquipment runs only if the user can manage assets; otherwise only
                        // the object returned by selectedAsset is changed.
                        if (selectedVehicle.vin != vin) {
                            selectedVehicle.vin = vin
                            if (userUtils.canManageAssets(backgroundSession.userPreferenceUtil.userServerId)) {
                                equipmentUtil.updateEquipment(selectedVehicle)
                            }
                        }
                    }
                }.doOnNext {
                    if (VtApplication.userSessionManager(applicationContext).selectedAsset == null) return@doOnNext
                    val eventTime = DateTime.now()
                    val loginEvent = eventFactory.createDriverBreakEvent(backgroundSession, it.vbusData, eventTime)
                    loginEvent.execute()
                    Log.v(TAG, "ELD Login event added")
                    sendEldLoginBroadcast()
                }.doOnNext {
                    // The controller is disconnected only after the login event has been executed
                    // and broadcast.
                    vbusCore?.disconnect()
                }.doOnError {
                    if (devicePrefs.isDebugMode) { AppLogger.debug(TAG, "VbusService.setupVbusConnectionChain.doOnError login success with diagnostic event") }
                    val error = EventBus.getDefault().getStickyEvent(VbusDataHolder::class.java)
                    val eventTime = DateTime.now()
                    val loginEvent = eventFactory.createDriverBreakEvent(backgroundSession, error.vbusData, eventTime)
                    loginEvent.execute()
                    Log.v(TAG, "ELD Login event added with a diagnostic event")
                    sendEldLoginBroadcast()
                }

        // Each 30-second window that passes without a connected status errors, and retry(2)
        // subscribes again to the same subject, so the chain waits for up to three windows, about
        // 90 s.
        val timeoutAfterConnection = connectionSubject
                .timeout(30, TimeUnit.SECONDS)
                .retry(2)
                .doOnError {
                    val msg = getString(R.string.error_vbus_connection_failed_due_timeout)
                    showError(this, msg, showProgressDialog, true)
                }

        // Emitted items are ignored. An error from either source ends the merged subscription and
        // disposes the other source, so a login timeout also cancels any connection windows still
        // running.
        connectionDisposable = Observable.merge(timeoutAfterConnection, selectedEquipmentChainFailsIfNoEquipment)
                .subscribe({  }, {
                    if (devicePrefs.isDebugMode) { AppLogger.debug(TAG, "VbusService.setupVbusConnectionChainsetup Connection timed out") }
                    Log.e(TAG, "Vbus Error encountered: $it")
                })

        // A connection may already have been established before the chain was set up
        val sticky = EventBus.getDefault().getStickyEvent(ConnectionStatusHolder::class.java)

        // onEvent only sees statuses posted after this point, so without this check a link that
        // came up earlier would run into the timeout.
        if (sticky?.connectionStatus?.isConnected == true) {
            connectionSubject.onNext(sticky)
            connectionSubject.onComplete()
        }
    }

    /**
     * Sends the login action as a success; both the normal login path and the fallback login path
     * call it.
     */
    private fun sendEldLoginBroadcast() {
        (AbstractReceiver::Companion).get().broadcastSuccess(this, -1, "com.solnonia.intent.action.HOS_ELD_LOGIN")
    }

    private fun showProgressDialog() {
        val intent = Intent(this, VbusProgressDialogActivity::class.java)
        // NEW_TASK is required because the activity is started from a service context and not from
        // an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    private fun updateWakeLock(vbusPreviouslyStarted: Boolean) {
        if (vbusPreviouslyStarted) acquireWakeLock() else releaseWakeLock()
    }

    /**
     * Clearing the field lets acquireWakeLock create a new lock later.
     */
    private fun releaseWakeLock() {
        wakeLock?.release()
        wakeLock = null
    }

    private fun acquireWakeLock() {
        // The null check stops a second acquire on a new lock while one is already held; the lock
        // is held with no timeout until releaseWakeLock.
        if (wakeLock == null) {
            val mgr = getSystemService(Service.POWER_SERVICE) as PowerManager
            wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SolnoNia Location Service")
            wakeLock?.acquire()
        }
    }

    //region ServiceBinder Class
    private inner class ServiceBinder : Binder()
    //endregion

    private fun cancelNotification() {
        val mgr = getSystemService(Service.NOTIFICATION_SERVICE) as NotificationManager
        mgr.cancel(NOTIFICATION_ID)
    }

    companion object {
        private val TAG = VbusService::class.java.simpleName
        /**
         * Shared across the whole process; showNotification releases and replaces it each time it
         * plays a sound.
         */
        private var mediaPlayer = MediaPlayer()
        private val NOTIFICATION_ID = 171717

        /**
         * The companion has no service instance, so it reads preferences and the context through
         * the application component. Clearing the flag means the next onCreate does not take the
         * wake lock, and stopService leads to onDestroy.
         */
        private fun stopVbusService() {
            val appComponent = VtApplication.instance.appComponent

            if (appComponent.devicePrefs.isDebugMode) { AppLogger.debug(TAG, "VbusService.stopVbusService") }

            appComponent.devicePrefs.isVbusPreviouslyStarted = false
            val ctx = appComponent.applicationContext
            ctx.stopService(Intent(ctx, VbusService::class.java))
        }

        private fun sendEldLoginFailed(context: Context) {
            (AbstractReceiver::Companion).get().broadcastResult(context, -1, "com.solnonia.intent.action.HOS_ELD_LOGIN", 6, "Eld login failed")
        }

        /**
         * Steps in order: log, optional dialog, failure broadcast, stop the service. The
         * showErrorDialog argument receives the caller's progress-dialog flag.
         */
        fun showError(context: Context, msg: String, showErrorDialog: Boolean, showRetry: Boolean = true) {
            Log.e(TAG, msg)
            if (VtApplication.instance.appComponent.devicePrefs.isDebugMode) { AppLogger.debug(TAG, "VbusService.processSubscriptionError $msg") }
            if (showErrorDialog) showErrorDialog(context, context.getString(R.string.error_title_vbus_data_error), msg, showRetry)
            sendEldLoginFailed(context)
            stopVbusService()
        }

        /**
         * Retry is off by default, which is how the onStartCommand failures call it; showError
         * passes its own showRetry value.
         */
        private fun showErrorDialog(context: Context, title: String, message: String, showRetryButton: Boolean = false) {
            val intent = Intent(context, VbusErrorDialogActivity::class.java)
            intent.putExtra(BaseDialogActivity.getTitleKey(), title)
            intent.putExtra(BaseDialogActivity.getMessageKey(), message)
            intent.putExtra("ARG_SHOW_RETRY_BUTTON", showRetryButton)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        private fun buildNotification(context: Context, msg: String, status: ConnectionStatus): Notification {
            val ctx = context.applicationContext
            val i = Intent(ctx, VbusServiceDebugActivity::class.java)
            i.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS

            // The request code is the millisecond of the day, and FLAG_CANCEL_CURRENT replaces an
            // earlier PendingIntent only when the code and the intent match it.
            val pi = PendingIntent.getActivity(ctx, DateTime.now().millisOfDay, i, PendingIntent.FLAG_CANCEL_CURRENT)

            // Statuses not listed fall back to the disconnected icon.
            val statusIcon = when(status) {
                ConnectionStatus.CONNECTED -> R.drawable.ic_vbus_connected_white_36dp
                ConnectionStatus.CONNECTING -> R.drawable.vbus_connecting_progress
                ConnectionStatus.DISCONNECTED -> R.drawable.ic_vbus_disconnected_white_36dp
                else -> R.drawable.ic_vbus_disconnected_white_36dp
            }

            // The notification is built on the service channel and marked ongoing, so the user
            // cannot swipe it away while the service runs.
            return NotificationCompat.Builder(ctx, VtApplication.serviceChannelId())
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(ctx.getString(R.string.app_name))
                    .setSmallIcon(statusIcon)
                    .setContentText(msg)
                    .setContentIntent(pi)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(msg))
                    .setOngoing(true)
                    .setTicker("VbusService")
                    .build()
        }

        /*
        * Posts the service notification; plays the given sound when the vbus is not running
         */
        fun showNotification(context: Context, message: String, soundUri: Uri?, connectionStatus: ConnectionStatus) {
            val ctx = context.applicationContext
            val notification = buildNotification(ctx, message, connectionStatus)

            try {
                val appComponent = VtApplication.instance.appComponent

                if (!(appComponent.devicePrefs.isVbusPreviouslyStarted) && soundUri != null) {
                    // The old player is released and replaced on each sound, so only the newest sound
                    // keeps a player; each player resets itself when playback completes.
                    mediaPlayer.release()
                    mediaPlayer = MediaPlayer()
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION)
                    mediaPlayer.setDataSource(ctx, soundUri)
                    // prepare() loads the source synchronously on the calling thread. An
                    // IOException is logged below, and the notification is still posted.
                    mediaPlayer.prepare()
                    mediaPlayer.setOnCompletionListener { it.reset() }
                    mediaPlayer.start()
                }
            } catch (ex: IOException) {
                Log.e(TAG, "Error playing sound", ex)
            }

            val mgr = ctx.getSystemService(Service.NOTIFICATION_SERVICE) as NotificationManager
            // Posting with the shared ID updates the foreground notification in place.
            mgr.notify(NOTIFICATION_ID, notification)
        }
    }
}
