/*
 * Tracks which driver sessions are logged in on the device and gives three roles to sessions: the
 * foreground one the screens show, the background one whose vehicle-bus service runs, and a
 * primary-account session that fills either role when no driver is logged in. Construction
 * restores sessions from the logged-in-user store, loads the selected vehicle and starts the
 * background service. Later, addSession, logoutAccount and logoutAccounts change the session set
 * and reassign roles, and refreshSessions then hands the set to every session. Role fields and the
 * set change under the shared LOCK monitor, while location, GPS status, asset and asset status sit
 * in volatile fields read without it. Account switches and logouts restart the app at
 * SplashActivity, and certificates for the foreground account are fetched on another thread when
 * they are missing.
 */
package com.solnonia.vtlib.app

import android.accounts.Account
import android.accounts.AccountManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.AsyncTask
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import com.crashlytics.android.Crashlytics
import com.solnonia.geo.StatusOverride
import com.solnonia.hos.model.IAsset
import com.solnonia.hos.model.impl.EventType
import com.solnonia.hos.model.impl.GpsSource
import com.solnonia.hos.model.impl.ModelChanges
import com.solnonia.hos_integration.util.IntegrationPointsPublisher
import com.solnonia.hvat.main_activity.SplashActivity
import com.solnonia.vtlib.R
import com.solnonia.vtlib.api.AccountPropertyApi
import com.solnonia.vtlib.authentication.StartMainActivity
import com.solnonia.vtlib.authentication.account.AccountGeneral
import com.solnonia.vtlib.commands.EventFactory
import com.solnonia.vtlib.commands.log.DailyLogEvent
import com.solnonia.vtlib.events.ConnectionStatusHolder
import com.solnonia.vtlib.events.VbusDataHolder
import com.solnonia.vtlib.events.VehicleUpdatedEvent
import com.solnonia.vtlib.exceptions.InvalidOperationException
import com.solnonia.vtlib.exceptions.VtReportErrorException
import com.solnonia.vtlib.model.IUserPreference
import com.solnonia.vtlib.model.IUserSession
import com.solnonia.vtlib.model.impl.AssetStatus
import com.solnonia.vtlib.model.impl.VtAccount
import com.solnonia.vtlib.preferences.VtDevicePreferences
import com.solnonia.vtlib.provider.asset.DriverHistoryDao
import com.solnonia.vtlib.provider.asset.LoggedInUserProvider
import com.solnonia.vtlib.services.VtJobService
import com.solnonia.vtlib.services.location.GpsLocation
import com.solnonia.vtlib.services.location.LocationSnapshot
import com.solnonia.vtlib.sync.SyncDialog
import com.solnonia.vtlib.sync.model.ObjectType
import com.solnonia.vtlib.sync.model.SyncType
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager
import com.solnonia.vtlib.util.AssetManager
import com.solnonia.vtlib.util.AssetStatusSyncer
import com.solnonia.vtlib.util.CertificateStore
import com.solnonia.vtlib.util.DriverDailyManager
import com.solnonia.vtlib.util.VbusServiceManager
import com.solnonia.vtlib.di.login.LoginController
import com.solnonia.vtlib.model.IVtAccount
import org.greenrobot.eventbus.EventBus
import org.joda.time.DateTime
import org.joda.time.LocalDate
import java.io.FileNotFoundException
import java.util.ArrayList
import java.util.Collections
import java.util.HashSet

/**
 * Constructing this class has side effects: the init block restores sessions, may start the
 * vehicle-bus service, posts a VehicleUpdatedEvent when a background session exists, and may start
 * a certificate download. The context parameter is used only to take the application context.
 */
class UserSessionManager(
    context: Context,
    private val accountPropertyApi: AccountPropertyApi,
    private val accountGeneral: AccountGeneral,
    private val appUtils: VbusServiceManager,
    private val assetStatusUtil: AssetStatusSyncer,
    private val driverDailyUtil: DriverDailyManager,
    private val driverHistoryDbHelper: DriverHistoryDao,
    private val equipmentUtil: AssetManager,
    private val eventFactory: EventFactory,
    private val integrationPointsPublisher: IntegrationPointsPublisher,
    private val loggedInUserDbHelper: LoggedInUserProvider,
    private val sharedPrefs: SharedPreferences,
    private val syncHelper: SyncRequestManager,
    private val userSessionFactory: LoginController,
    private val vtDevicePrefs: VtDevicePreferences
) {

    companion object {
        /**
         * One monitor shared by every instance and open to outside callers. JVM monitors are
         * reentrant, so methods here that hold LOCK can call each other, for example addSession
         * calling findSessionByAccountName and switchForegroundSession.
         */
        val LOCK = Object()
    }

    private val logTag = UserSessionManager::class.java.simpleName
    private val appContext = context.applicationContext

    /**
     * Holds only driver sessions created in restoreSessions or addSession; the primary-account
     * session is never added. An empty set means no driver is logged in, and that is what sends
     * the role fallbacks to accountSession.
     */
    private val loggedInSessionsCache = HashSet<IUserSession>()

    /**
     * The setter records the new session's server id as a crash key before storing it. Assigning
     * null records nothing, so the key keeps the last id that was set.
     */
    private var backgroundSession: IUserSession? = null
        private set(value) {
            value?.let {
                Crashlytics.setLong("background_session", it.getUserPreferenceUtil().getUserServerId())
            }
            field = value
        }
    private var foregroundSession: IUserSession? = null
        /**
         * As with the background setter, a non-null session has its server id recorded before the
         * field is stored; null skips the recording.
         */
        private set(value) {
            value?.let {
                Crashlytics.setLong("foreground_session", it.getUserPreferenceUtil().getUserServerId())
                Crashlytics.a(it.getUserPreferenceUtil().getUserServerId().toString())
            }
            field = value
        }
    /**
     * Created once by loadPrimaryAccount from the device's primary account. It is used as
     * foreground and background whenever the driver set is empty, and it stays null when there is
     * no primary account, in which case those fallbacks do nothing.
     */
    private var accountSession: IUserSession? = null

    /**
     * One cached status for a single vehicle; getAssetStatus replaces it whenever a different
     * vehicle id is asked for.
     */
    @Volatile private var assetStatus: AssetStatus? = null
    @Volatile private var statusOverride: StatusOverride? = null
    @Volatile private var asset: IAsset? = null
    /**
     * Read through isSessionSwitching. At start-up refreshPowerState sets it from the selected
     * vehicle's latest power event, and setSessionSwitching changes it later.
     */
    private var pendingLogout = false

    /**
     * Placeholder until the first real fix arrives through setLocation: zero coordinates stamped
     * at epoch millisecond 0.
     */
    @Volatile private var locationState: LocationSnapshot = LocationSnapshot(
        GpsLocation(
            0.0,
            0.0,
            0,
            GpsSource.EITHER_DEVICE,
            DateTime(0)
        ),
        0.0,
        true
    )

    /**
     * The order matters. loadSelectedVehicle reads backgroundSession, so sessions are restored
     * first. refreshPowerState reads the asset that loadSelectedVehicle loads, and
     * refreshAssetStatus needs both the foreground session and that asset.
     */
    init {
        restoreSessions()

        // When appUtils reports this flag, a job is scheduled through VtJobService at every start.
        if (appUtils.isKnoxEnabled) {
            VtJobService.companion.scheduleRemoveOldAccounts(appContext)
        }

        loadSelectedVehicle()
        refreshPowerState()

        // The debugging preference is hidden again at every start; logoutAccounts also hides it
        // when the last driver leaves.
        clearDebuggingPreference()
        refreshAssetStatus()

        // Start up services that should run in the background
        backgroundSession?.let {
            // When no driver is logged in, this may be the primary-account fallback session.
            appUtils.resumeVbusService(it)
        }

        // This runs last, after restoreSessions has chosen the foreground session whose
        // certificates are checked.
        ensureCertificates()
    }

    val location: LocationSnapshot
        get() = locationState

    /**
     * The whole snapshot is replaced by one volatile write, so readers of location see either the
     * old snapshot or the new one, never a mix of the two.
     */
    fun setLocation(location: LocationSnapshot) {
        locationState = location
    }

    fun setGpsStatus(gpsStatusOverride: StatusOverride?) {
        statusOverride = gpsStatusOverride
    }

    fun getGpsStatus(): StatusOverride? = statusOverride

    val selectedAsset: IAsset?
        get() = asset
    /**
     * The selected vehicle's local id, or null when no vehicle is loaded.
     */
    val selectedAssetId: Long?
        get() = asset?.getLocalId()

    fun setSessionSwitching(isPending: Boolean) {
        pendingLogout = isPending
    }

    fun isSessionSwitching() = pendingLogout

    val loggedInSessions: Set<IUserSession>
        get() {
            synchronized(LOCK) {
                // A read-only view of the live set, not a copy, so later logins and logouts show
                // through it.
                return Collections.unmodifiableSet(loggedInSessionsCache)
            }
        }

    val drivingSession: IUserSession?
        get() {
            synchronized(LOCK) {
                // Searches the foreground session's own logged-in set, which refreshSessions
                // supplies, for the first session whose latest history event is Driving. When
                // several sessions are driving, HashSet order decides which one is returned. The
                // result is null when there is no foreground session or nobody is driving.
                return getForegroundSession()?.let { foregroundSession ->
                    foregroundSession.getLoggedInSessions()?.firstOrNull { isDriving(it) }
                }
            }
        }

    /**
     * Rebuilds roles from the store: first the primary session, then one session per stored
     * account, then fallbacks for any role still empty.
     */
    private fun restoreSessions() {
        loadPrimaryAccount()

        // A stored row whose Android account no longer exists, for example one removed from system
        // settings, is deleted instead of restored.
        loggedInUserDbHelper.queryAll().map { it as IVtAccount }.forEach {
            if (accountGeneral.getAccount(it.getAccountName()) == null) {
                loggedInUserDbHelper.deleteAccount(it.getAccountName())
            } else {
                val session = userSessionFactory.createSession(it)
                loggedInSessionsCache.add(session)
                // Roles come from the row flags. If several rows carry the same flag, the last one
                // iterated wins.
                if (it.isPrimary()) {
                    foregroundSession = session
                }

                if (it.isBackgroundService()) {
                    backgroundSession = session
                }
            }
        }

        // This runs before the fallbacks so that every session already knows its co-drivers when
        // roles are switched.
        refreshSessions()

        // If drivers exist but no row was marked primary, the failure is reported and an arbitrary
        // driver is promoted, which also writes the primary flag back to the store. With no
        // drivers, the primary-account session is shown, and nothing is written to the store.
        if (getForegroundSession() == null) {
            if (!loggedInSessionsCache.isEmpty()) {
                Log.e(logTag, "foregroundSession not set even loggedInSessionsCache is not empty.")
                Crashlytics.logException(VtReportErrorException("foregroundSession not set even loggedInSessionsCache is not empty.", null))
                switchForegroundSession(loggedInSessionsCache.iterator().next())
            } else {
                accountSession?.let {
                    foregroundSession = it
                    it.setForeground(true)
                }
            }
        }

        // The same fallback as above, applied to the background role. switchBackgroundSession also
        // persists the choice, starts the service and publishes the change.
        if (getBackgroundSession() == null) {
            if (!loggedInSessionsCache.isEmpty()) {
                Log.e(logTag, "backgroundSession not set even loggedInSessionsCache is not empty.")
                Crashlytics.logException(VtReportErrorException("backgroundSession not set even loggedInSessionsCache is not empty.", null))
                switchBackgroundSession(loggedInSessionsCache.iterator().next())
            } else {
                accountSession?.let {
                    backgroundSession = it
                    it.setBackground(true)
                }
            }
        }
    }

    /**
     * A session is created only on the first call that finds a primary account. Later calls keep
     * the existing session even if the primary account changed, until clearSessions resets it to
     * null.
     */
    fun loadPrimaryAccount() {
        synchronized(LOCK) {
            accountGeneral.getPrimaryAccount()?.let { account ->
                if (accountSession == null) {
                    accountSession = userSessionFactory.createPrimarySession(account)
                }
            }
        }
    }

    /**
     * Get the session that should be running in the background.
     */
    fun requireBackgroundSession(): IUserSession {
        synchronized(LOCK) {
            // The !! throws a NullPointerException when there is neither a driver nor a
            // primary-account session in this role.
            return getBackgroundSession()!!
        }
    }

    /**
     * Get the session currently connected to the UI.
     */
    fun requireForegroundSession(): IUserSession {
        synchronized(LOCK) {
            return getForegroundSession()!!
        }
    }

    /**
     * Get the session currently connected to the UI.
     */
    fun getForegroundSession(): IUserSession? {
        synchronized(LOCK) {
            return foregroundSession
        }
    }

    /**
     * Get the session that should be running in the background.
     */
    fun getBackgroundSession(): IUserSession? {
        synchronized(LOCK) {
            return backgroundSession
        }
    }

    /**
     * The session the screens show, when there is one.
     */
    val userSession: IUserSession?
        get() = getForegroundSession()

    /**
     * Asks for an incremental sync of everything of the session's account.
     */
    @JvmOverloads
    fun requestSync(session: IUserSession? = getForegroundSession()) {
        // Nothing is queued when no session is given and no foreground session exists.
        session?.let { syncHelper.enqueueForAccount(it.getAccount(), ObjectType.ALL, SyncType.INCREMENTAL_SYNC) }
    }

    /**
     * Get the session for the primary account.
     */
    fun getPrimarySession(): IUserSession? {
        synchronized(LOCK) {
            return accountSession
        }
    }

    /** The session whose records on the selected truck wait for a driver: the primary (unidentified driver's). */
    fun getSelectedSession(): IUserSession? = getPrimarySession()

    /** The session the truck's records are kept for when no driver claims them: the primary (unidentified driver's). */
    val activeSession: IUserSession?
        get() = getPrimarySession()

    fun findSessionByAccountName(accountName: String): IUserSession? {
        synchronized(LOCK) {
            // Names are compared ignoring case, and only driver sessions are searched, so the
            // primary account's name matches only if it is also logged in as a driver.
            return loggedInSessionsCache.firstOrNull { accountName.equals(it.getAccountName(), true) }
        }
    }

    /**
     * Logs a new driver in: the new session becomes the foreground, becomes the background too if
     * it is the first driver, is paired as co-driver with the previous foreground, receives the
     * selected vehicle, and then authentication and break events are recorded for it.
     */
    fun addSession(accountName: String) {
        synchronized(LOCK) {
            // A duplicate login is rejected before any state changes.
            if (findSessionByAccountName(accountName) != null) {
                throw InvalidOperationException("Cannot add session for user already logged in: $accountName")
            }

            val session = userSessionFactory.createSession(
                VtAccount(
                    accountName,
                    true
                )
            )

            // Prior state is captured before switching, because switchForegroundSession replaces
            // foregroundSession. Both sticky holders are expected to have been posted already,
            // since their fields are read directly.
            val oldForegroundSession = foregroundSession
            val oldAsset = asset
            val oldVbusData = EventBus.getDefault().getStickyEvent(VbusDataHolder::class.java).vbusData
            val oldConnectionStatus = EventBus.getDefault().getStickyEvent(ConnectionStatusHolder::class.java).connectionStatus
            // "Driving" here means the vehicle connection was connected or connecting, not any
            // duty status.
            val oldDriving = oldConnectionStatus.isConnected() || oldConnectionStatus.isConnecting()
            switchForegroundSession(session)
            loggedInSessionsCache.add(session)

            // A set size of 1 after adding means this is the first driver. It then also takes the
            // background role from the primary fallback, whose service switchBackgroundSession
            // stops.
            if (loggedInSessionsCache.size == 1) {
                // First driver session.
                if (oldAsset != null && vtDevicePrefs.isVbusPreviouslyStarted) {
                    recordPreviousStatusEvent()
                    switchEquipment(session, oldAsset)
                }

                switchBackgroundSession(
                    session
                )
            }

            // Prepare co-driver's session.
            if (oldForegroundSession != null && !oldForegroundSession.isDemo()) {
                equipmentUtil.assignCoDriverSession(oldForegroundSession, session)

                val algorithm = oldForegroundSession.getHosAlgorithm()
                // LocalDate.now() uses the device's default time zone.
                val sessionDaily = algorithm.getDailyForDate(LocalDate.now())
                driverDailyUtil.updateCoDriverDaily(session, sessionDaily)
            }

            // Copies the background session's vehicle id to the new foreground session and reloads
            // the asset. This does nothing when the background session is a demo.
            applySelectedVehicle()
            refreshAssetStatus()
            refreshSessions()

            // Log auth event for new session
            eventFactory.createDailyLogEvent(session, oldVbusData, DailyLogEvent.DailyLogAction.DRIVER_AUTHENTICATE, false, driverDailyUtil, driverHistoryDbHelper).execute()

            // A break event is added only for real drivers who log in while the vehicle connection
            // was live.
            if (!session.isDemo() && oldDriving) {
                eventFactory.createDriverBreakEvent(session, oldVbusData, DateTime.now()).execute()
            }
            // The publisher is told only after roles, vehicle and events are all in place.
            integrationPointsPublisher.onSessionAdded(session)
        }
    }

    /**
     * Needs a primary session (!!). The duty-event lookup uses the selected vehicle id, or -1 when
     * none is selected. A missing event also counts as not OffDuty: if the latest event is Driving
     * or absent, an OffDuty event is written now; if it is already OffDuty, nothing is written.
     */
    private fun recordPreviousStatusEvent() {
        val accountSession = getPrimarySession()!!
        val logEvent = driverHistoryDbHelper.findLatestDutyEvent(accountSession.getUserPreferenceUtil().getUserServerId(), selectedAssetId ?: -1L)

        if (logEvent?.getEventType() != EventType.OffDuty) {
            val oldVbusData = EventBus.getDefault().getStickyEvent(VbusDataHolder::class.java).vbusData
            val offEvent = eventFactory.createDriverOffDutyEvent(
                accountSession, oldVbusData, "", DateTime.now()
            )
            offEvent.execute()
        }
    }

    /**
     * Vehicles are compared by local id, so reselecting the same vehicle does nothing. Otherwise
     * the new id is stored, a sync is queued, the daily is refreshed, and a remark is made from
     * the old name (empty when there was none) and the new name.
     */
    private fun switchEquipment(session: IUserSession, asset: IAsset) {
        val oldAsset = equipmentUtil.getAssetForSession(session)
        if (oldAsset?.getLocalId() != asset.getLocalId()) {
            session.getUserPreferenceUtil().setVehicleId(asset.getLocalId())
            syncHelper.enqueueForAccount(session.getAccount(), ObjectType.ALL, SyncType.INCREMENTAL_SYNC)
            driverDailyUtil.refreshDaily(session)

            val note = String.format(
                appContext.getString(R.string.switch_equipment_note_format),
                oldAsset?.getName() ?: "", asset.getName())

            val oldVbusData = EventBus.getDefault().getStickyEvent(VbusDataHolder::class.java).vbusData

            eventFactory
                .createRemarkEvent(
                    session,
                    oldVbusData,
                    note,
                    "",
                    DateTime.now()
                ).execute()
        }
    }

    private fun isDriving(session: IUserSession): Boolean {
        // Only the single latest history event is examined.
        return session.getHosAlgorithm().getLatestHistory().getEventType() == EventType.Driving
    }

    /**
     * Changes no roles itself; it relaunches the app at the splash screen with launch_type 1, the
     * account name and the restart flag. It returns false, and launches nothing, when the name is
     * not a logged-in driver.
     */
    fun switchActiveAccount(newActiveAccountName: String, restartServices: Boolean): Boolean {
        synchronized(LOCK) {
            if (findSessionByAccountName(newActiveAccountName) != null) {
                val splashIntent = Bundle()
                splashIntent.putInt("launch_type", 1)
                splashIntent.putString("account_name", newActiveAccountName)
                splashIntent.putBoolean("restart_services", restartServices)
                startSplashActivity(splashIntent)
                return true
            }
        }
        return false
    }

    /**
     * Logs out one account without the LAST_LOGOUT_TIME stamp, the unauthenticate event or the
     * sync that logoutAccounts adds. An unknown name returns quietly.
     */
    fun logoutAccount(accountName: String) {
        synchronized(LOCK) {
            val session = findSessionByAccountName(accountName) ?: return

            loggedInUserDbHelper.deleteAccount(accountName)
            loggedInSessionsCache.remove(session)

            // The old service is stopped first. The replacement is then another driver, or the
            // primary session, whose service is resumed directly because switchBackgroundSession
            // is not used for it.
            if (session === getBackgroundSession()) {
                backgroundSession?.let {
                    appUtils.stopVtService(it)
                    backgroundSession = null
                }

                if (!loggedInSessionsCache.isEmpty()) {
                    switchBackgroundSession(loggedInSessionsCache.iterator().next())
                } else {
                    accountSession?.let {
                        backgroundSession = it
                        it.setBackground(true)
                        appUtils.resumeVbusService(it)
                    }
                }
            }

            // When other drivers remain, the foreground stays null here and the splash screen is
            // relaunched for an arbitrary remaining driver. Otherwise notifications are cleared,
            // the primary session is shown and the main screen restarts.
            if (session === getForegroundSession()) {
                foregroundSession = null

                if (!loggedInSessionsCache.isEmpty()) {
                    switchActiveAccount(loggedInSessionsCache.iterator().next().getAccountName(), false)
                } else {
                    val notificationManager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    notificationManager.cancelAll()

                    accountSession?.let {
                        foregroundSession = it
                        it.setForeground(true)
                    }

                    startMainActivity()
                }
            }
            // Remaining sessions are given the reduced set so they drop the logged-out co-driver.
            refreshSessions()
        }
    }

    /**
     * Only the first updated entry is examined; any others in the list are ignored. Nothing
     * happens when the list is empty or no foreground session exists.
     */
    fun onPreferencesChanged(changes: ModelChanges<IUserPreference>) {
        if (changes.getUpdateList().isEmpty()) {
            return
        }

        synchronized(LOCK) {
            if (foregroundSession != null) {
                val changedPref = changes.getUpdateList()[0]

                // shortcut - see if the changed pref is the one for the foreground session
                val changedPrefOwner = changedPref.getUserId()
                // Matched by server id. The foreground session is checked first, which also covers
                // the primary session when it is shown. Then the first driver with that id is
                // reloaded; with no match, nothing is reloaded.
                if (getForegroundSession()?.getUserPreferenceUtil()?.let { it.getUserServerId() == changedPrefOwner } == true) {
                    getForegroundSession()?.getUserPreferenceUtil()?.reload()
                } else {
                    // see if the changed pref is for another logged-in user
                    val loggedInUserWithChangedPref = loggedInSessionsCache.firstOrNull {
                        changedPrefOwner == it.getUserPreferenceUtil().getUserServerId()
                    }
                    loggedInUserWithChangedPref?.getUserPreferenceUtil()?.reload()
                }
            }
        }
    }

    /**
     * Drops every role and the driver set, stops the background service and removes every key of
     * sharedPrefs. Stored logged-in rows are not touched, and accountSession becomes null, so a
     * later loadPrimaryAccount creates it again.
     */
    fun clearSessions() {
        synchronized(LOCK) {
            backgroundSession?.let {
                it.setBackground(false)
                appUtils.stopVtService(it)
            }

            backgroundSession = null
            accountSession = null
            foregroundSession = null
            loggedInSessionsCache.clear()
            sharedPrefs.edit().clear().apply()
        }
    }

    /**
     * The default id is the selected vehicle's. With a cached status for vehicle 7, asking for 9
     * fetches a new one, and asking for 7 again fetches again, because there is only one slot.
     * With no cache and a null id, null equals null, so null is returned without a fetch.
     */
    fun getAssetStatus(assetId: Long? = selectedAssetId): AssetStatus? {
        if (assetStatus?.getVehicleAssetId() != assetId) {
            assetStatus = assetStatusUtil.getAssetStatus(assetId)
        }
        return assetStatus
    }

    /**
     * Overwrites the single slot whatever vehicle the status belongs to.
     */
    fun setAssetStatus(assetStatus: AssetStatus) {
        this.assetStatus = assetStatus
    }

    /**
     * Needs both a foreground session and a selected vehicle, otherwise it does nothing. The fetch
     * result is not stored in assetStatus here.
     */
    fun refreshAssetStatus() {
        getForegroundSession()?.let { session ->
            selectedAsset?.let { asset ->
                assetStatusUtil.fetchAssetStatuses(session.getAccount(), asset.getLocalId())
            }
        }
    }

    /**
     * Order: the old session is stopped and unmarked, then the new one is marked, persisted as the
     * background account, stored, started and published. Passing the current session stops and
     * restarts its service.
     */
    fun switchBackgroundSession(newBackgroundSession: IUserSession) {
        synchronized(LOCK) {
            backgroundSession?.let {
                it.setBackground(false)
                appUtils.stopVtService(it)
            }

            newBackgroundSession.setBackground(true)
            loggedInUserDbHelper.setBackgroundAccount(newBackgroundSession.getVtAccount())
            backgroundSession = newBackgroundSession
            appUtils.resumeVbusService(newBackgroundSession)

            integrationPointsPublisher.onBackgroundSessionChanged(requireBackgroundSession())
        }
    }

    /**
     * No services change here; only the flags and the stored primary account do.
     */
    fun switchForegroundSession(newForegroundSession: IUserSession) {
        synchronized(LOCK) {
            foregroundSession?.setForeground(false)
            newForegroundSession.setForeground(true)

            loggedInUserDbHelper.setPrimaryAccount(newForegroundSession.getVtAccount())
            foregroundSession = newForegroundSession
        }
        // This is called after the lock is released, so the certificate lookup does not hold LOCK.
        ensureCertificates()
    }

    /**
     * Gives every driver session the set of all drivers, then updates dailies for that set. The
     * primary-account session receives nothing here.
     */
    private fun refreshSessions() {
        for (session in loggedInSessionsCache) {
            session.setLoggedInSessions(loggedInSessionsCache)
        }

        driverDailyUtil.updateDailiesForSessions(loggedInSessionsCache)
    }

    fun showLogoutDialog(
        accountsToLogout: ArrayList<Account>,
        activity: AppCompatActivity) {
        // Only shows the sync dialog under the logout tag, with an incremental sync, no cancel on
        // error, and a skip allowed on network errors.
        SyncDialog.newInstance(accountsToLogout, SyncType.INCREMENTAL_SYNC, null, true, cancelOnError = false, allowSkipOnNetworkError = true).show(activity.supportFragmentManager, SyncDialog.logoutTag)
    }

    /**
     * Log out the specified accounts. If there's a foreground or background session active in the list of accounts,
     * pick a new session to become foreground or background.
     *
     * @param accountsToLogout list of accounts
     *
     * @param createOffDuty - whether an OffDuty event should be added to each driver's history.
     */
    fun logoutAccounts(accountsToLogout: ArrayList<Account>, createOffDuty: Boolean) {
        // Order: sessions are removed and unauthenticate events recorded, stored rows are deleted,
        // the remaining sessions refreshed, empty roles refilled, and finally a sync is queued for
        // every logged-out account.
        synchronized(LOCK) {
            removeLoggedOutSessions(accountsToLogout, createOffDuty)

            loggedInUserDbHelper.deleteAccounts(accountsToLogout)

            refreshSessions()

            if (getForegroundSession() == null) {
                if (!loggedInSessionsCache.isEmpty()) {
                    // Unlike logoutAccount, the next driver becomes foreground directly, with no
                    // splash relaunch. With no drivers left, notifications are cleared, the
                    // debugging preference is hidden and the primary session is shown.
                    switchForegroundSession(loggedInSessionsCache.iterator().next())
                } else {
                    val notificationManager = appContext.getSystemService(
                        Context.NOTIFICATION_SERVICE
                    ) as NotificationManager
                    notificationManager.cancelAll()
                    clearDebuggingPreference()

                    accountSession?.let {
                        foregroundSession = it
                        it.setForeground(true)
                    }
                }
            }

            if (getBackgroundSession() == null) {
                if (!loggedInSessionsCache.isEmpty()) {
                    switchBackgroundSession(loggedInSessionsCache.iterator().next())
                } else {
                    accountSession?.let {
                        backgroundSession = it
                        it.setBackground(true)
                        appUtils.resumeVbusService(it)
                    }
                }
            }

            // A sync is queued for every listed account, even one that had no session.
            for (account in accountsToLogout) {
                syncHelper.enqueueForAccount(account, ObjectType.ALL, SyncType.INCREMENTAL_SYNC)
            }
        }
    }

    /**
     * Every listed account is stamped with LAST_LOGOUT_TIME as epoch milliseconds in text, even
     * when no session matches. Replacement roles are not chosen here; the caller does that.
     */
    private fun removeLoggedOutSessions(accountsToLogout: ArrayList<Account>, createOffDuty: Boolean) {
        val accountManager = AccountManager.get(appContext)
        val currentInstant = DateTime.now().millis.toString()

        for (account in accountsToLogout) {
            accountManager.setUserData(
                account,
                "LAST_LOGOUT_TIME",
                currentInstant
            )

            val iterator = loggedInSessionsCache.iterator()
            while (iterator.hasNext()) {
                val userSession = iterator.next()
                val userPrefs = userSession.getUserPreferenceUtil()
                if (account.name.equals(userSession.getAccountName(), ignoreCase = true)) {
                    // Removing through the iterator lets the loop keep going without a
                    // ConcurrentModificationException.
                    iterator.remove()
                    // Resets the user's vehicle-none-selected flag on the device.
                    vtDevicePrefs.setVehicleNoneSelected(userPrefs.getUserServerId(), false)
                    if (userPrefs.shouldLogAuthEvents()) {
                        val oldVbusData = EventBus.getDefault().getStickyEvent(VbusDataHolder::class.java).vbusData

                        eventFactory
                            .createDailyLogEvent(
                                userSession,
                                oldVbusData,
                                DailyLogEvent.DailyLogAction.DRIVER_UNAUTHENTICATE,
                                createOffDuty,
                                driverDailyUtil,
                                driverHistoryDbHelper).execute()
                    }

                    // Roles are cleared by direct field writes, so no persistence or switch logic
                    // runs; logoutAccounts refills them afterwards.
                    if (userSession === foregroundSession) {
                        foregroundSession = null
                    }


                    if (userSession === backgroundSession) {
                        backgroundSession?.let {
                            appUtils.stopVtService(it)
                            backgroundSession = null
                        }
                    }

                    integrationPointsPublisher.onSessionRemoved(userSession)
                }
            }
        }
    }

    /** Ends a logout on the next screen: the splash logs the accounts out and routes on. */
    fun finishLogoutAccounts(accountsToLogout: ArrayList<Account>, createOffDuty: Boolean) =
        launchSplashWithLogout(accountsToLogout, createOffDuty)

    /**
     * Changes no sessions; the splash screen receives the accounts, launch_type 2 and the off-duty
     * flag.
     */
    fun launchSplashWithLogout(
        accountsToLogout: ArrayList<Account>,
        createOffDuty: Boolean
    ) {
        val splashIntent = Bundle().apply {
            putParcelableArrayList("accounts_logged_out", accountsToLogout)
            putInt("launch_type", 2)
            putBoolean("create_off_duty_on_logout", createOffDuty)
        }

        startSplashActivity(splashIntent)
    }

    /**
     * NEW_TASK is needed because an application context is not an Activity, and CLEAR_TASK removes
     * the activities already on the task.
     */
    private fun startSplashActivity(extras: Bundle) {
        val splashIntent = Intent(appContext, SplashActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            .putExtras(extras)

        appContext.startActivity(splashIntent)
    }

    private fun startMainActivity() {
        val mainIntent = Intent(appContext, StartMainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)

        appContext.startActivity(mainIntent)
    }

    /**
     * A demo background session reads the vehicle from device preferences, and a driver session
     * reads it from its own preferences. The event is posted even when no asset is found. With no
     * background session, asset stays null.
     */
    private fun loadSelectedVehicle() {
        backgroundSession?.let {
            val assetId: Long? = if (it.isDemo()) vtDevicePrefs.getAssetIdFromSelectedVehicle() else it.getUserPreferenceUtil().getVehicleId()
            asset = equipmentUtil.getAssetById(assetId)
            EventBus.getDefault().post(VehicleUpdatedEvent(asset))
        }
    }

    /**
     * Does nothing without a background session or with a demo one. A null argument reuses the
     * background session's stored id. For example, applySelectedVehicle(42) with driver A in the
     * background and driver B in the foreground stores 42 for A, B and the device.
     */
    fun applySelectedVehicle(assetId: Long? = null) {
        backgroundSession?.let { backgroundSession ->
            if (backgroundSession.isDemo()) {
                return
            }

            val assetIdVal = assetId ?: backgroundSession.getUserPreferenceUtil().getVehicleId()
            backgroundSession.getUserPreferenceUtil().setVehicleId(assetIdVal)
            foregroundSession?.let {
                it.getUserPreferenceUtil().setVehicleId(assetIdVal)
                equipmentUtil.saveSelectedAsset(it)
            }
            asset = equipmentUtil.getAssetById(assetIdVal as Long?)
            vtDevicePrefs.setAssetIdFromSelectedVehicle(assetIdVal)
            EventBus.getDefault().post(VehicleUpdatedEvent(asset))
        }
    }

    /**
     * pendingLogout is set only when a power event exists: PowerOn and PowerOnRP give true, and
     * other types such as PowerOff give false. With no vehicle or no event, the field is left
     * unchanged.
     */
    private fun refreshPowerState() {
        asset?.let {
            driverHistoryDbHelper.findLatestPowerEvent(it.getLocalId())?.let { history ->
                pendingLogout =
                        history.getEventType() == EventType.PowerOn || history.getEventType() == EventType.PowerOnRP
            }
        }
    }

    /**
     * Demo sessions and a missing foreground session are skipped. A download starts when the store
     * returns null or throws FileNotFoundException.
     */
    private fun ensureCertificates() {
        val foregroundSession = getForegroundSession() ?: return
        if (foregroundSession.isDemo()) {
            return
        }

        val account = foregroundSession.getAccount()
        val identifier = accountGeneral.getUserId(account)
        val password = accountGeneral.getPassword(account)

        try {
            val certs = CertificateStore.retrieveCertificates(
                appContext,
                identifier,
                password
            )

            if (certs == null) {
                storeCertificatesAsync(account, identifier, password)
            }
        } catch (ex: FileNotFoundException) {
            storeCertificatesAsync(account, identifier, password)
        }
    }

    /**
     * Runs on AsyncTask's default executor, off the calling thread. Failures are logged and
     * reported but not retried here; the next ensureCertificates call checks again.
     */
    private fun storeCertificatesAsync(account: Account, identifier: Long, password: String) {
        AsyncTask.execute({
            try {
                val p12 = accountPropertyApi.fetchP12(account)
                val certBuffer = accountPropertyApi.fetchCertificate(account)

                CertificateStore
                    .storeCertificates(
                        appContext,
                        identifier,
                        password,
                        certBuffer,
                        p12
                    )
            } catch (ex: Exception) {
                val msg = "Unable to store certificates"
                Crashlytics.logException(VtReportErrorException(msg, ex))
                Log.e(logTag, msg, ex)
            }
        })
    }

    /**
     * Both start-up and the last driver's logout hide this preference.
     */
    private fun clearDebuggingPreference() {
        vtDevicePrefs.setShowDebuggingPreference(false)
    }
}
