package com.solnonia.vtlib.commands.malfunction

import com.solnonia.hos.model.IDriverHistory
import com.solnonia.hos.model.impl.EventType
import com.solnonia.hos.model.impl.RecordOrigin
import com.solnonia.hos.model.impl.RestState
import com.solnonia.vtlib.commands.DriverHistoryFactory
import com.solnonia.vtlib.model.IUserSession
import com.solnonia.vtlib.model.impl.DriverHistory
import com.solnonia.vtlib.model.impl.EldMalfunction
import com.solnonia.vtlib.model.impl.VbusData
import org.joda.time.DateTime

/**
 * Records that a malfunction or diagnostic was cleared: MalPower gives MalPowerClear, DiagSync
 * gives DiagSyncClear, and so on; the malfunction itself ends at the event time. A clearing the
 * app makes by itself is RecordOrigin.Auto; one the driver asks for keeps the default, Driver.
 */
class ClearMalfunctionCommand @JvmOverloads constructor(
    userSession: IUserSession,
    vbusData: VbusData,
    private val eldMalfunction: EldMalfunction,
    eventTime: DateTime,
    private val recordOrigin: RecordOrigin = RecordOrigin.Driver
) : DriverHistoryFactory(userSession, vbusData, eventTime) {
    override fun getEventType(): EventType = EventType.valueOf(eldMalfunction.eventType.name + "Clear")

    override fun createHistoryBuilder(eventType: EventType): DriverHistory.Builder =
        super.createHistoryBuilder(eventType).withNote(eldMalfunction.description ?: "").withRecordOrigin(recordOrigin)

    /**
     * The cleared malfunction also ends, which takes it off the open malfunction lists. It ends
     * before the clearing is built, so the clearing's indicators no longer show it.
     */
    override fun execute(): IDriverHistory? {
        eldMalfunctionDbHelper.update2(EldMalfunction.Builder(eldMalfunction).endTimestamp(eventTime).restState(RestState.DIRTY).build())
        return super.execute()
    }
}
