package com.solnonia.vtlib.commands.driver

import com.solnonia.hos.model.impl.EventType
import com.solnonia.vtlib.commands.DriverHistoryFactory
import com.solnonia.vtlib.model.IUserSession
import com.solnonia.vtlib.model.impl.VbusData
import org.joda.time.DateTime

/** ELD log-in of the driver, once the vehicle link is up. */
class DriverBreakEvent(userSession: IUserSession, vbusData: VbusData, eventTime: DateTime) : DriverHistoryFactory(userSession, vbusData, eventTime) {
    override fun getEventType() = EventType.Login
}
