package com.solnonia.vtlib.commands.malfunction

import com.solnonia.hos.model.impl.EventType
import com.solnonia.hos.model.impl.RecordOrigin
import com.solnonia.hos.model.impl.RestState
import com.solnonia.vtlib.commands.DriverHistoryFactory
import com.solnonia.vtlib.model.IUserSession
import com.solnonia.vtlib.model.impl.VbusData
import org.joda.time.DateTime
import com.solnonia.vtlib.model.impl.DriverHistory
import com.solnonia.vtlib.model.impl.EldMalfunction

/** A malfunction or data diagnostic event of the given type. */
class AddMalfunctionEvent @JvmOverloads constructor(userSession: IUserSession, vbusData: VbusData, private val type: EventType, private val note: String = "", eventTime: DateTime) : DriverHistoryFactory(userSession, vbusData, eventTime) {

    override fun getEventType() = type

    /**
     * The malfunction or diagnostic also stays open for the selected vehicle (malfunctions are kept
     * per vehicle), where the malfunction lists read it and ClearMalfunctionCommand ends it. It opens
     * before the event is built, so the event's own indicators show it. The ELD records the event itself.
     */
    override fun createHistoryBuilder(eventType: EventType): DriverHistory.Builder {
        appState.selectedAssetId?.let { assetId ->
            eldMalfunctionDbHelper.insert2(EldMalfunction.Builder().beginTimestamp(eventTime).eventType(type)
                .description(type.description).assetId(assetId)
                .userId(userPreferenceUtil.userServerId).restState(RestState.DIRTY).build())
        }
        return super.createHistoryBuilder(eventType).withNote(note).withRecordOrigin(RecordOrigin.Auto)
    }
}
