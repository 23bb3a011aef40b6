/*
 * Keeps the app-wide services that a session's HOS update manager needs beyond what
 * LoginController supplies. LoginController builds the session first and then calls
 * createHosAlgUpdateManager with it, because the manager takes the finished session. The session
 * then stores the manager it gets back.
 */
package com.solnonia.vtlib.di.login

import android.content.Context
import com.solnonia.hos.alerts.HosAlgUpdateManagerImpl
import com.solnonia.hos_integration.util.IntegrationPointsPublisher
import com.solnonia.vtlib.model.IHosAlgUpdateManager
import com.solnonia.vtlib.model.IUserSession
import com.solnonia.vtlib.preferences.VtDevicePreferences
import com.solnonia.vtlib.provider.asset.DriverCalcDbHelper
import com.solnonia.vtlib.provider.asset.DriverDailyAdapter
import com.solnonia.vtlib.provider.asset.DriverHistoryDao
import com.solnonia.vtlib.services.driverstatus.DriverStatusUploader
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager
import com.solnonia.vtlib.util.AccountPropertyReader
import com.solnonia.vtlib.util.DriverDailyManager
import com.solnonia.vtlib.util.VbusServiceManager

/**
 * Holds what a logged-in session needs besides its account and preferences, and builds the
 * session's HOS update manager from it.
 */
class LoginState(
    private val context: Context,
    private val syncRequestManager: SyncRequestManager,
    private val accountPropertyReader: AccountPropertyReader,
    private val vbusServiceManager: VbusServiceManager,
    private val devicePreferences: VtDevicePreferences,
    private val driverDailyManager: DriverDailyManager,
    private val driverDailyAdapter: DriverDailyAdapter,
    private val driverHistoryDao: DriverHistoryDao,
    private val driverCalcDbHelper: DriverCalcDbHelper,
    private val driverStatusUploader: DriverStatusUploader,
    private val integrationPointsPublisher: IntegrationPointsPublisher
) {
    /**
     * Every call builds a new SessionDailyCache, so each manager gets its own per-session daily
     * map, which reads the database on first use. All the other arguments are the same instances
     * for every session this LoginState serves.
     */
    fun createHosAlgUpdateManager(session: IUserSession): IHosAlgUpdateManager =
        HosAlgUpdateManagerImpl(context, session, accountPropertyReader, vbusServiceManager, driverDailyManager,
            SessionDailyCache(session, driverDailyAdapter, driverDailyManager), driverStatusUploader, integrationPointsPublisher, devicePreferences,
            driverCalcDbHelper, driverHistoryDao)
}
