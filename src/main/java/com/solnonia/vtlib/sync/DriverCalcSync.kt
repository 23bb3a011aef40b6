/*
 * Syncs driver calc records for an account on top of BaseSyncAdapter. Downloads are limited to a
 * window that starts at midnight sync-days ago and ends one minute past now. The window is sent as
 * driver-history event-time query parameters. A server record is matched locally by remote id,
 * then by driver history id. getCalcsWithHistory checks each dirty unlinked calc against
 * DriverHistoryDao and keeps only those whose history is missing locally or already has a remote
 * id.
 */
package com.solnonia.vtlib.sync

import android.accounts.Account
import android.content.Context
import com.solnonia.vtlib.api.DriverCalcApi
import com.solnonia.vtlib.authentication.account.AccountGeneral
import com.solnonia.vtlib.model.IDriverCalc
import com.solnonia.vtlib.provider.asset.DriverCalcDbHelper
import com.solnonia.vtlib.provider.asset.DriverHistoryDao
import com.solnonia.vtlib.provider.asset.RequestMetricProvider
import com.solnonia.vtlib.sync.model.ObjectType
import com.solnonia.vtlib.sync.model.SyncType
import com.solnonia.vtlib.util.AccountPropertyReader
import com.solnonia.vtlib.util.DateTimeParser
import org.joda.time.DateTime

class DriverCalcSync(
    context: Context,
    accountGeneral: AccountGeneral,
    accountPropertyUtil: AccountPropertyReader,
    driverCalcApiRequest: DriverCalcApi,
    driverCalcDbHelper: DriverCalcDbHelper,
    private val driverHistoryDbHelper: DriverHistoryDao,
    requestMetricDbHelper: RequestMetricProvider
) : BaseSyncAdapter<IDriverCalc>(
    context, accountGeneral, accountPropertyUtil,
    ObjectType.DRIVER_CALC, driverCalcApiRequest, driverCalcDbHelper, requestMetricDbHelper
) {

    override fun getDataRetentionDate(account: Account): DateTime {
        val dataRetentionDays = accountPropertyUtil.getSyncDays()
        // With 7 sync days at 15:30, the result is midnight seven days earlier, so the whole of
        // that first day falls inside the window.
        return DateTime.now().withTimeAtStartOfDay().minusDays(dataRetentionDays)
    }

    override fun addQueryParams(
        account: Account,
        queryStringParams: MutableMap<String, String>,
        type: SyncType
    ) {
        val firstDate = DateTimeParser.isoDateTimeMillisZ.print(getDataRetentionDate(account))
        queryStringParams["driver-history.from-event-time"] = firstDate

        // The upper bound is one minute past now, so records with event times up to a minute ahead
        // of this device clock are still included.
        val lastDate = DateTimeParser.isoDateTimeMillisZ.print(DateTime.now().plusMinutes(1))
        queryStringParams["driver-history.to-event-time"] = lastDate

        // The base parameters are added after the two date bounds, so a base value under either
        // key would replace it.
        super.addQueryParams(account, queryStringParams, type)
    }

    override fun findExisting(serverModel: IDriverCalc): IDriverCalc? {
        // Match on remote id first, then fall back to the linked driver history id.
        return findByRemoteId(serverModel.remoteId)
            ?: (dbHelper as DriverCalcDbHelper).findByDriverHistoryId(serverModel.driverHistoryId)
    }

    /**
     * Returns dirty unlinked calcs whose history is not found locally or has a non-zero remote id;
     * a calc whose history has remote id 0 is held back.
     */
    override fun getCalcsWithHistory(account: Account): List<IDriverCalc> {

        // Only dirty unlinked calcs belonging to this account's id from AccountGeneral are
        // checked.
        val unlinkedModels = (dbHelper as DriverCalcDbHelper).findDirtyUnlinked(
            accountGeneral.getAccountId(account))

        val linkedModels = mutableListOf<IDriverCalc>()

        for (calc in unlinkedModels) {
            val hist = driverHistoryDbHelper.findById(calc.driverHistoryId)
            // A null history (not found locally) also passes, so that calc is returned as well.
            if (hist == null || hist.remoteId != 0L) {
                linkedModels.add(calc)
            }
        }

        return linkedModels
    }
}
