package com.solnonia.vtlib.commands.history

import com.solnonia.hos.model.IDriverHistory
import com.solnonia.hos.model.impl.EventType
import com.solnonia.vtlib.commands.DriverHistoryFactory
import com.solnonia.vtlib.model.IUserSession
import com.solnonia.vtlib.model.impl.VbusData
import org.joda.time.DateTime
import org.joda.time.LocalDate

/**
 * A record of the driver's current duty status at this moment, built but not saved; a report
 * closes the list of the day (date) with it.
 */
class HistoryCommand(userSession: IUserSession, vbusData: VbusData, date: LocalDate, eventTime: DateTime) :
    DriverHistoryFactory(userSession, vbusData, eventTime) {
    override fun getEventType(): EventType = hosAlgorithm.currentHistory.eventType

    fun build(): IDriverHistory = createHistoryBuilder(eventType).build()
}
