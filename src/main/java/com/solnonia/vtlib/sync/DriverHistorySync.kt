/*
 * Syncs driver history events for an account through BaseSyncAdapter and also registers the driver
 * calc and vbus data object types. Downloads start at midnight sync-days ago, sent as an ISO
 * event-time parameter. processServerHistories turns each server history into content provider
 * operations and applies them in batches through VbusServiceManager. It also records every create
 * and update in the ModelChanges builder. fetchDeletedHistory sends the server copies of the given
 * ids through this same path. After a sync, notifyChanges fills in missing local ids on created
 * records and passes the changes to the session's HOS algorithm update manager.
 */
package com.solnonia.vtlib.sync

import android.accounts.Account
import android.content.ContentProviderOperation
import android.content.Context
import com.solnonia.hos.model.IDriverHistory
import com.solnonia.hos.model.impl.ModelChanges
import com.solnonia.vtlib.api.DriverHistoryFetcher
import com.solnonia.vtlib.app.UserSessionManager
import com.solnonia.vtlib.authentication.account.AccountGeneral
import com.solnonia.vtlib.provider.asset.DriverHistoryDao
import com.solnonia.vtlib.provider.asset.RequestMetricProvider
import com.solnonia.vtlib.sync.model.ObjectType
import com.solnonia.vtlib.sync.model.SyncType
import com.solnonia.vtlib.util.AccountPropertyReader
import com.solnonia.vtlib.util.DateTimeParser
import com.solnonia.vtlib.util.VbusServiceManager
import org.joda.time.DateTime

class DriverHistorySync(
    context: Context,
    private val appState: UserSessionManager,
    accountGeneral: AccountGeneral,
    accountPropertyUtil: AccountPropertyReader,
    driverHistoryApiRequest: DriverHistoryFetcher,
    driverHistoryDbHelper: DriverHistoryDao,
    requestMetricDbHelper: RequestMetricProvider
) : BaseSyncAdapter<IDriverHistory>(
    context,
    accountGeneral,
    accountPropertyUtil,
    ObjectType.DRIVER_HISTORY,
    driverHistoryApiRequest,
    driverHistoryDbHelper,
    requestMetricDbHelper
) {

    init {
        addObjectType(ObjectType.DRIVER_CALC)
        addObjectType(ObjectType.VBUS_DATA)
    }

    override fun getDataRetentionDate(account: Account): DateTime {
        val dataRetentionDays = accountPropertyUtil.getSyncDays()
        return DateTime.now().withTimeAtStartOfDay().minusDays(dataRetentionDays)
    }

    override fun fetchDeletedHistory(
        account: Account,
        modelIds: List<Long>,
        updateBuilder: ModelChanges.Builder<IDriverHistory>
    ): List<IDriverHistory> {

        val queryStringParams = mutableMapOf<String, String>()
        // A wildcard from-deleted-at bound is sent along with the id list.
        queryStringParams["from-deleted-at"] = "*"

        // A null response body is treated as an empty list, so nothing is processed and an empty
        // list is returned.
        val histories = apiRequest.fetchListByIds(account, queryStringParams,
            modelIds).body ?: listOf()

        processServerHistories(account, histories, updateBuilder)

        return histories
    }

    override fun addQueryParams(account: Account, queryStringParams: MutableMap<String, String>, type: SyncType) {
        val startDate = DateTimeParser.isoDateTimeMillisZ.print(getDataRetentionDate(account))
        // Set before the base parameters, so a base value under this key would replace it.
        queryStringParams["from-event-time"] = startDate
        super.addQueryParams(account, queryStringParams, type)
    }

    override fun addUpdateOperations(account: Account, operations: MutableList<ContentProviderOperation>,
                                     existingModel: IDriverHistory, serverModel: IDriverHistory) {

        // keep the existing model's related Ids
        serverModel.rejectedByUserServerIds.addAll(existingModel.rejectedByUserServerIds)
        // Runs after the merge above, so the update it builds carries the existing
        // rejected-by-user ids as well as the server's ids.
        super.addUpdateOperations(account, operations, existingModel, serverModel)
    }

    override fun processServerHistories(account: Account, serverModels: List<IDriverHistory>,
                                        updateBuilder: ModelChanges.Builder<IDriverHistory>) {
        val serverCount = serverModels.size
        // The server count is only a capacity hint, since the list is cleared after each flushed
        // batch.
        val operations = ArrayList<ContentProviderOperation>(serverCount)

        for (model in serverModels) {
            // findExisting is tried first; a uuid match under the same driver reference is tried
            // only when it finds nothing.
            var existingModel = findExisting(model)
            val currentModel = model

            if (existingModel == null) {
                existingModel = (dbHelper as DriverHistoryDao).findByUuid(model.driverRefId,
                    model.getUuid())
                // A uuid match with remote id 0, while the server copy has no record time, gets
                // validEndTime set to now and is written back as an update of itself.
                if (existingModel != null && existingModel.remoteId == 0L && model.validEndTime == null) {
                    // Closes the local record off at the current time; passing it as both the
                    // existing and the server model writes its own fields back.
                    existingModel.validEndTime = DateTime.now()

                    addUpdateOperations(account, operations, existingModel, existingModel)

                    updateBuilder.addUpdate(existingModel)
                }

                // In this branch the server model is always inserted as a new record, whether or
                // not a uuid match was closed off above.
                addToOperations(account, operations, currentModel)
                updateBuilder.addCreate(currentModel)
            } else if (model.getModifiedAt().compareTo(existingModel.getModifiedAt()) > 0) {
                addUpdateOperations(account, operations, existingModel, model)
                updateBuilder.addUpdate(currentModel)
            }

            // Flushes once more operations are pending than batchSize allows; with a batchSize of
            // 100, the first flush happens above 100, which keeps long lists from piling up in
            // memory.
            if (operations.size > batchSize) {
                VbusServiceManager.applyContentBatch(contentResolver, operations)
                operations.clear()
            }
        }

        // Applies whatever remains after the loop; the call is made even when the list is empty.
        VbusServiceManager.applyContentBatch(contentResolver, operations)
    }

    override fun notifyChanges(account: Account, changes: ModelChanges<IDriverHistory>) {

        // Update create list with local ids
        for (history in changes.createList) {
            // A created record still without a local id gets one looked up by its remote id; it
            // stays 0 if none is found.
            if (history.localId == 0L) {
                findLocalId(history.remoteId)?.let {
                    history.localId = it
                }
            }
        }

        // Local ids are filled in before this point, so the update manager receives them; with no
        // session for the account, nothing is applied.
        val userSession = appState.findSessionByAccountName(account.name)

        userSession?.hosAlgUpdateManager?.applyHistoryChanges(changes)
    }
}
