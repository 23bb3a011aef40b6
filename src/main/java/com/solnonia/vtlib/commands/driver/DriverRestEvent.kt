package com.solnonia.vtlib.commands.driver

import com.solnonia.hos.model.impl.EventType
import com.solnonia.vtlib.commands.DriverHistoryFactory
import com.solnonia.vtlib.model.IUserSession
import com.solnonia.vtlib.model.impl.VbusData
import org.joda.time.DateTime

/** ELD log-out of a driver when the vehicle link is closed on log-out. */
class DriverRestEvent(userSession: IUserSession, vbusData: VbusData, eventTime: DateTime) : DriverHistoryFactory(userSession, vbusData, eventTime) {
    override fun getEventType() = EventType.Logout
}
