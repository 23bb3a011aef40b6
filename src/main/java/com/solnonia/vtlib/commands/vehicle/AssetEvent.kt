package com.solnonia.vtlib.commands.vehicle

import com.solnonia.hos.model.impl.EventType
import com.solnonia.hos.model.impl.RecordOrigin
import com.solnonia.vtlib.commands.DriverHistoryFactory
import com.solnonia.vtlib.model.IUserSession
import com.solnonia.vtlib.model.impl.DriverHistory
import com.solnonia.vtlib.model.impl.VbusData
import org.joda.time.DateTime
import com.solnonia.vtlib.provider.asset.AssetTable

/** Engine power-off of the selected vehicle. */
class AssetEvent(userSession: IUserSession, vbusData: VbusData, assetDbHelper: AssetTable, eventTime: DateTime) : DriverHistoryFactory(userSession, vbusData, eventTime) {
    override fun getEventType() = EventType.PowerOff

    override fun createHistoryBuilder(eventType: EventType): DriverHistory.Builder =
        super.createHistoryBuilder(eventType).withRecordOrigin(RecordOrigin.Auto)

    /** The app's vehicle power state (read by the driver-status upload) follows the recorded event. */
    override fun execute() = super.execute()?.also { appState.setSessionSwitching(false) }
}
