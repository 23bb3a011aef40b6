package com.solnonia.vtlib.commands.malfunction

import com.solnonia.hos.model.impl.EventType
import com.solnonia.vtlib.commands.DriverHistoryFactory
import com.solnonia.vtlib.model.IUserSession
import com.solnonia.vtlib.model.impl.VbusData
import org.joda.time.DateTime
import com.solnonia.vtlib.model.impl.DriverHistory

/** A malfunction or data diagnostic event of the given type. */
class AddMalfunctionEvent @JvmOverloads constructor(userSession: IUserSession, vbusData: VbusData, private val type: EventType, private val note: String = "", eventTime: DateTime) : DriverHistoryFactory(userSession, vbusData, eventTime) {

    override fun getEventType() = type

    override fun createHistoryBuilder(eventType: EventType): DriverHistory.Builder =
        super.createHistoryBuilder(eventType).withNote(note)
}
