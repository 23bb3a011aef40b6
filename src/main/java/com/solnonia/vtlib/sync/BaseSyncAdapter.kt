package com.solnonia.vtlib.sync

import android.accounts.Account
import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.Context
import com.solnonia.hos.model.IModel
import com.solnonia.hos.model.impl.ModelChanges
import com.solnonia.hos.model.impl.RestState
import com.solnonia.vtlib.api.HttpMethod
import com.solnonia.vtlib.api.ModelRequest
import com.solnonia.vtlib.authentication.account.AccountGeneral
import com.solnonia.vtlib.provider.asset.ModelProvider
import com.solnonia.vtlib.provider.asset.RequestMetricProvider
import com.solnonia.vtlib.sync.model.ObjectType
import com.solnonia.vtlib.sync.model.SyncRequest
import com.solnonia.vtlib.sync.model.SyncType
import com.solnonia.vtlib.util.AccountPropertyReader
import com.solnonia.vtlib.util.VbusServiceManager
import org.joda.time.DateTime
import org.joda.time.format.ISODateTimeFormat

/**
 * Syncs one object type: pushes the account's new (no server id), changed (DIRTY) and deleted (DELETING) records, then
 * pulls the server's records, changed since the last pull for an incremental sync, and stores them.
 * A full sync also drops local records of the retention window that the server no longer has.
 * In a model, remoteId is the server id and localId the local row id, as in ModelProvider.
 */
abstract class BaseSyncAdapter<T : IModel>(
    context: Context,
    protected val accountGeneral: AccountGeneral,
    protected val accountPropertyUtil: AccountPropertyReader,
    final override val objectType: ObjectType,
    protected val apiRequest: ModelRequest<T>,
    dbHelper: ModelProvider<*>,
    private val requestMetricDbHelper: RequestMetricProvider
) : IDataSync, DataSync<T> {

    @Suppress("UNCHECKED_CAST")
    protected val dbHelper: ModelProvider<T> = dbHelper as ModelProvider<T>
    protected val contentResolver: ContentResolver = context.contentResolver
    protected val batchSize = 100
    protected var deletesEnabled = true
    private val objectTypes = mutableSetOf(objectType)

    /** A request for this object type also runs this sync. */
    protected fun addObjectType(type: ObjectType) {
        objectTypes.add(type)
    }

    override fun sync(account: Account, request: SyncRequest) {
        if (request.objectType != ObjectType.ALL && request.objectType !in objectTypes) return
        val userId = accountGeneral.getUserId(account)
        val updateBuilder = ModelChanges.Builder<T>()
        push(account, userId)
        val started = DateTime.now()
        val params = mutableMapOf<String, String>()
        addQueryParams(account, params, request.syncType)
        val response = apiRequest.fetchList(account, params)
        if (!response.rawResponse.isSuccessful) return
        val serverModels = response.body ?: return
        processServerHistories(account, serverModels, updateBuilder)
        if (request.syncType == SyncType.FULL_SYNC && deletesEnabled) {
            removeMissing(account, userId, serverModels, updateBuilder)
        }
        requestMetricDbHelper.replaceMetric(userId, objectType, HttpMethod.GET, started)
        val changes = updateBuilder.build()
        if (changes.hasChanges()) notifyChanges(account, changes)
    }

    override fun sync(account: Account, modelIds: List<Long>, updateBuilder: ModelChanges.Builder<T>): List<T> {
        val models = apiRequest.fetchListByIds(account, null, modelIds).body ?: listOf()
        processServerHistories(account, models, updateBuilder)
        return models
    }

    private fun push(account: Account, userId: Long) {
        val operations = ArrayList<ContentProviderOperation>()
        // upload sends a create or an update; uploaders with files (photos, signature, PDF) add them.
        for (model in getCalcsWithHistory(account)) {
            apiRequest.upload(account, model, null).body?.let { storePushed(account, operations, model, it) }
        }
        for (model in dbHelper.findDirtyLinked(userId)) {
            apiRequest.upload(account, model).body?.let { storePushed(account, operations, model, it) }
        }
        VbusServiceManager.applyContentBatch(contentResolver, operations)
        // Rows marked deleted go once the server has marked its copies deleted; rows it never had go at once.
        val deleting = dbHelper.findDeleting(userId)
        val serverIds = deleting.map { it.remoteId }.filter { it != 0L }
        if (serverIds.isEmpty() || apiRequest.delete(account, serverIds)) deleting.forEach { dbHelper.deleteById(it.localId) }
    }

    /**
     * The server's copy replaces the local row as a pulled update does, keeping what only the device holds;
     * the version stays, so copies the session holds can still be saved.
     */
    private fun storePushed(account: Account, operations: MutableList<ContentProviderOperation>, local: T, server: T) {
        server.version = local.version
        addUpdateOperations(account, operations, local, server)
    }

    private fun removeMissing(account: Account, userId: Long, serverModels: List<T>, updateBuilder: ModelChanges.Builder<T>) {
        val serverIds = serverModels.map { it.remoteId }.toSet()
        val retention = getDataRetentionDate(account)
        val missing = dbHelper.findByUserId(userId).filter {
            it.remoteId != 0L && it.remoteId !in serverIds && it.restState == RestState.NONE && !it.modifiedAt.isBefore(retention)
        }
        if (missing.isEmpty()) return
        val found = fetchDeletedHistory(account, missing.map { it.remoteId }, updateBuilder).map { it.remoteId }.toSet()
        for (model in missing.filter { it.remoteId !in found }) {
            dbHelper.deleteById(model.localId)
            updateBuilder.addDelete(model)
        }
    }

    protected fun findByRemoteId(remoteId: Long): T? = if (remoteId == 0L) null else dbHelper.findByRemoteId(remoteId)

    protected fun findLocalId(remoteId: Long): Long? = findByRemoteId(remoteId)?.localId

    /** Queues the insert of a server record; its local row id is known only once it is stored. */
    protected fun addToOperations(account: Account, operations: MutableList<ContentProviderOperation>, model: T) {
        model.localId = 0L
        model.restState = RestState.NONE
        dbHelper.addInsert(operations, model)
    }

    open fun getDataRetentionDate(account: Account): DateTime =
        DateTime.now().withTimeAtStartOfDay().minusDays(accountPropertyUtil.getSyncDays())

    open fun findExisting(serverModel: T): T? = findByRemoteId(serverModel.remoteId)

    /** An incremental sync asks only for what changed since the last pull. */
    open fun addQueryParams(account: Account, queryStringParams: MutableMap<String, String>, type: SyncType) {
        if (type != SyncType.INCREMENTAL_SYNC) return
        val last = requestMetricDbHelper.findLatest(accountGeneral.getUserId(account), objectType, HttpMethod.GET)
        last?.timestamp?.let { queryStringParams["from-modified-at"] = ISODateTimeFormat.dateTime().print(it) }
    }

    open fun addUpdateOperations(account: Account, operations: MutableList<ContentProviderOperation>, existingModel: T, serverModel: T) {
        serverModel.localId = existingModel.localId
        serverModel.restState = RestState.NONE
        dbHelper.addUpdateWithOptions(operations, serverModel, false, false)
    }

    open fun notifyChanges(account: Account, changes: ModelChanges<T>) {}

    /** Stores the server's records: new ones are inserted, newer ones replace the local copy. */
    open fun processServerHistories(account: Account, serverModels: List<T>, updateBuilder: ModelChanges.Builder<T>) {
        val operations = ArrayList<ContentProviderOperation>()
        for (model in serverModels) {
            val existing = findExisting(model)
            if (existing == null) {
                addToOperations(account, operations, model)
                updateBuilder.addCreate(model)
            } else if (existing.restState != RestState.DIRTY && model.modifiedAt.isAfter(existing.modifiedAt)) {
                addUpdateOperations(account, operations, existing, model)
                updateBuilder.addUpdate(model)
            }
            if (operations.size > batchSize) {
                VbusServiceManager.applyContentBatch(contentResolver, operations)
                operations.clear()
            }
        }
        VbusServiceManager.applyContentBatch(contentResolver, operations)
    }

    /** The given server ids as the server still has them, deleted ones included where it keeps them. */
    open fun fetchDeletedHistory(account: Account, modelIds: List<Long>, updateBuilder: ModelChanges.Builder<T>): List<T> = listOf()

    /** The account's records that the server has not yet seen. */
    open fun getCalcsWithHistory(account: Account): List<T> = dbHelper.findDirtyUnlinked(accountGeneral.getUserId(account))
}
