package com.solnonia.vtlib.commands

import com.solnonia.hos.model.IDriverDaily
import com.solnonia.hos.model.IDriverHistory
import com.solnonia.hos.model.impl.EventType
import com.solnonia.hos.model.impl.ModelChanges
import com.solnonia.hos.model.impl.RecordOrigin
import com.solnonia.hos.model.impl.RecordStatus
import com.solnonia.hos.model.impl.RestState
import com.solnonia.vtlib.app.VtApplication
import com.solnonia.vtlib.model.IUserSession
import com.solnonia.vtlib.sync.model.ObjectType
import com.solnonia.vtlib.sync.model.SyncType
import org.joda.time.DateTime

/**
 * Writes one session's driver-history and daily changes: each change is stored, handed to the
 * session's HOS engine and followed by a sync request. Records are never removed; deleting or
 * deactivating marks them inactive.
 */
class ConnectionEventWriter(private val userSession: IUserSession) : EldEventActions {
    private val component = VtApplication.instance.appComponent
    private val driverHistoryDao = component.driverHistoryDbHelper
    private val syncHelper = component.syncHelper

    /** Numbers the record from the device's event sequence counter, which runs 0 to FFFF and then starts again. */
    override fun handleHistory(history: IDriverHistory) {
        val devicePrefs = component.devicePrefs
        val sequenceId = devicePrefs.eventSequenceIdentifier
        history.eventSequenceIdentifier = sequenceId
        devicePrefs.eventSequenceIdentifier = (sequenceId + 1) % 0x10000
    }

    override fun handleTime(time: DateTime) = userSession.hosAlgUpdateManager.refreshForDate(time)

    /**
     * Stores a record. An Active edited copy of a stored record (an annotation, a note on automatic
     * driving) is stored as its new version: the record it was built from, whose id the copy still
     * holds, becomes InactiveChanged and the copy is saved as a new record under the same uuid.
     */
    override fun saveHistory(history: IDriverHistory) {
        if (history.recordStatus == RecordStatus.Active) {
            (driverHistoryDao.findById(history.localId) as IDriverHistory?)?.let { deactivate(it); history.remoteId = 0L }
        }
        if (history.isActiveDutyStatus) endAutomaticDriving(history)
        history.restState = RestState.DIRTY
        driverHistoryDao.insert2(history)
        apply(ModelChanges.Builder<IDriverHistory>().addCreate(history).build())
    }

    /** The driver's next duty status after the truck's automatic driving ends it: the driving keeps that end. */
    private fun endAutomaticDriving(next: IDriverHistory) {
        val previous = driverHistoryDao.findByUserId(next.driverRefId)
            .filter { it.isActiveDutyStatus && it.eventTime < next.eventTime }.maxByOrNull { it.eventTime } ?: return
        if (previous.eventType == EventType.Driving && previous.recordOrigin == RecordOrigin.Auto && previous.autoEventEndTimestamp == null) {
            previous.autoEventEndTimestamp = next.eventTime
            update(previous)
        }
    }

    fun write(history: IDriverHistory) = saveHistory(history)

    fun write(time: DateTime) = handleTime(time)

    fun write(daily: IDriverDaily) {
        component.driverDailyUtil.updateDaily(userSession, daily)
        syncHelper.enqueueForAccount(userSession.account, ObjectType.DRIVER_DAILY, SyncType.INCREMENTAL_SYNC)
    }

    fun update(history: IDriverHistory) {
        history.restState = RestState.DIRTY
        driverHistoryDao.update2(history)
        apply(ModelChanges.Builder<IDriverHistory>().addUpdate(history).build())
    }

    fun modifyEvent(history: IDriverHistory) = update(history)

    fun delete(id: Long) {
        (driverHistoryDao.findById(id) as IDriverHistory?)?.let { deactivate(it) }
    }

    fun deactivate(history: IDriverHistory) = setStatus(history, RecordStatus.InactiveChanged)

    fun deactivateEvent(history: IDriverHistory) = deactivate(history)

    fun reactivate(history: IDriverHistory) = setStatus(history, RecordStatus.Active)

    fun activateEvent(history: IDriverHistory) = reactivate(history)

    /**
     * An accepted record is the driver's own, so unidentified driving that is accepted is claimed, with
     * that origin. An accepted change request is the new version of its record: the Active record of
     * the same uuid, the driver's own or that of the co-driver whose driving was reassigned, becomes
     * InactiveChanged.
     */
    fun acceptHistory(history: IDriverHistory) {
        if (history.driverRefId == userSession.userPreferenceUtil.unidentifiedDriverId) {
            history.recordOrigin = RecordOrigin.FromUnidentifiedDriver
        }
        if (history.recordStatus == RecordStatus.InactiveChangeRequested) {
            for (driverId in history.coDriverUserIds + history.driverRefId) {
                val owner = component.applicationState.loggedInSessions
                    .firstOrNull { it.userPreferenceUtil.userServerId == driverId } ?: userSession
                driverHistoryDao.findByUserId(driverId)
                    .filter { it.uuid == history.uuid && it.recordStatus == RecordStatus.Active && it.localId != history.localId }
                    .forEach { ConnectionEventWriter(owner).deactivate(it) }
            }
        }
        history.driverRefId = userSession.userPreferenceUtil.userServerId
        history.username = userSession.getAccountName()
        setStatus(history, RecordStatus.Active)
    }

    /**
     * A rejected request of the driver's own is marked rejected; another driver's record (unidentified
     * driving) stays theirs, with this driver among those who rejected it, so it is no longer offered.
     */
    fun rejectHistory(history: IDriverHistory) {
        val driverId = userSession.userPreferenceUtil.userServerId
        if (history.driverRefId == driverId) return setStatus(history, RecordStatus.InactiveChangeRejected)
        history.rejectedByUserServerIds.add(driverId)
        update(history)
    }

    private fun setStatus(history: IDriverHistory, status: RecordStatus) {
        history.recordStatus = status
        update(history)
    }

    private fun apply(changes: ModelChanges<IDriverHistory>) {
        userSession.hosAlgUpdateManager.applyHistoryChanges(changes)
        syncHelper.enqueueForAccount(userSession.account, ObjectType.DRIVER_HISTORY, SyncType.INCREMENTAL_SYNC)
    }
}
