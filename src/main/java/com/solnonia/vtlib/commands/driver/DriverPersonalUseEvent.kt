package com.solnonia.vtlib.commands.driver

import com.solnonia.hos.model.impl.EventType
import com.solnonia.vtlib.commands.DriverHistoryFactory
import com.solnonia.vtlib.model.IUserSession
import com.solnonia.vtlib.model.impl.VbusData
import org.joda.time.DateTime
import com.solnonia.vtlib.model.impl.DriverHistory

/** On duty, not driving, with a note (e.g. a switch to on duty before a break or an inspection). */
class DriverPersonalUseEvent @JvmOverloads constructor(userSession: IUserSession, vbusData: VbusData, private val note: String = "", eventTime: DateTime) : DriverHistoryFactory(userSession, vbusData, eventTime) {
    override fun getEventType() = EventType.OnDuty

    override fun createHistoryBuilder(eventType: EventType): DriverHistory.Builder =
        super.createHistoryBuilder(eventType).withNote(note)
}
