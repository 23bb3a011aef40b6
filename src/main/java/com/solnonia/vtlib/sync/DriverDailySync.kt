/*
 * Syncs driver daily logs for an account through BaseSyncAdapter and also registers the daily
 * document object type. Downloads start at the log date of midnight sync-days ago. Server dailies
 * are matched locally by calendar id and date. When an update changes the manifest number or
 * shipper commodity, the new values are copied to the dailies of co-driver sessions linked to the
 * account's session, and then the base update runs. After a sync, the change set goes to that
 * session's HOS algorithm update manager.
 */
package com.solnonia.vtlib.sync

import android.accounts.Account
import android.content.ContentProviderOperation
import android.content.Context
import com.solnonia.hos.model.IDriverDaily
import com.solnonia.hos.model.impl.ModelChanges
import com.solnonia.vtlib.api.DriverDailyUploader
import com.solnonia.vtlib.app.UserSessionManager
import com.solnonia.vtlib.authentication.account.AccountGeneral
import com.solnonia.vtlib.model.IUserSession
import com.solnonia.vtlib.provider.asset.DriverDailyAdapter
import com.solnonia.vtlib.provider.asset.RequestMetricProvider
import com.solnonia.vtlib.sync.model.ObjectType
import com.solnonia.vtlib.sync.model.SyncType
import com.solnonia.vtlib.util.AccountPropertyReader
import com.solnonia.vtlib.util.DateTimeParser
import com.solnonia.vtlib.util.DriverDailyManager
import org.joda.time.DateTime

class DriverDailySync(
        context: Context,
        private val appState: UserSessionManager,
        accountGeneral: AccountGeneral,
        accountPropertyUtil: AccountPropertyReader,
        driverDailyApiRequest: DriverDailyUploader,
        driverDailyDbHelper: DriverDailyAdapter,
        requestMetricDbHelper: RequestMetricProvider,
        private val driverDailyUtil: DriverDailyManager
) : BaseSyncAdapter<IDriverDaily>(context, accountGeneral, accountPropertyUtil,
        ObjectType.DRIVER_DAILY, driverDailyApiRequest, driverDailyDbHelper, requestMetricDbHelper) {

    init {
        // Registers a second object type with the base, so this adapter also covers daily
        // documents.
        addObjectType(ObjectType.DRIVER_DAILY_DOCUMENT)
    }

    override fun getDataRetentionDate(account: Account): DateTime {
        val dataRetentionDays = accountPropertyUtil.getSyncDays()
        // Midnight minus the sync days; with 14 days, any time today gives the start of the day 14
        // days back.
        return DateTime.now().withTimeAtStartOfDay().minusDays(dataRetentionDays)
    }

    override fun addUpdateOperations(
        account: Account,
        operations: MutableList<ContentProviderOperation>,
        existingModel: IDriverDaily,
        serverModel: IDriverDaily
    ) {
        //if the manifest number or shipper commodity have changed, update any linked siblings
        if (existingModel.manifestNumber != serverModel.manifestNumber || existingModel.shipperCommodity != serverModel.shipperCommodity) {
            // With no session for the synced account no co-driver daily is touched.
            appState.findSessionByAccountName(account.name)?.let {
                updateSessionDailies(it, serverModel)
            }
        }

        // The base update always runs, whether or not any co-driver dailies were touched.
        super.addUpdateOperations(account, operations, existingModel, serverModel)
    }

    override fun addQueryParams(
            account: Account,
            queryStringParams: MutableMap<String, String>,
            type: SyncType
    ) {
        // Here the base parameters go first, so from-log-date overwrites any base value under the
        // same key.
        super.addQueryParams(account, queryStringParams, type)

        // Printed in the date-only format, so the time of day is dropped.
        val beginDate = DateTimeParser.dateOnlyFormat.print(getDataRetentionDate(account))
        queryStringParams["from-log-date"] = beginDate
    }

    override fun findExisting(serverModel: IDriverDaily): IDriverDaily? {
        // Looks up the single local daily for the same calendar id and date, not for the same
        // remote id.
        return (dbHelper as DriverDailyAdapter).findByUserAndDate(
                serverModel.calendarId, serverModel.date)
    }

    override fun notifyChanges(account: Account, changes: ModelChanges<IDriverDaily>) {
        val userSession = appState.findSessionByAccountName(account.name)
        // With no session for the account, or no update manager, nothing is applied.
        userSession?.hosAlgUpdateManager?.applyDailyChanges(changes)
    }

    private fun updateSessionDailies(userSession: IUserSession, daily: IDriverDaily) {
        // Each linked co-driver session has its daily updated from the server model; an empty list
        // does nothing.
        for (coDriverSession in userSession.linkedSessions) {
            driverDailyUtil.updateCoDriverDaily(coDriverSession, daily)
        }
    }
}
