/*
 * Builds a Remark entry that carries a free-text note and a location, both set on the builder the
 * base factory makes.
 */
package com.solnonia.vtlib.commands.log

import com.solnonia.hos.model.impl.EventType
import com.solnonia.vtlib.commands.DriverHistoryFactory
import com.solnonia.vtlib.model.IUserSession
import com.solnonia.vtlib.model.impl.VbusData
import org.joda.time.DateTime
import com.solnonia.vtlib.model.impl.DriverHistory

/** A remark the driver or the app adds to the day, with an optional location. */
class DailyRemarkSubmitter @JvmOverloads constructor(userSession: IUserSession, vbusData: VbusData, private val note: String = "", private val location: String? = "", time: DateTime) : DriverHistoryFactory(userSession, vbusData, time) {
    override fun getEventType() = EventType.Remark

    override fun createHistoryBuilder(eventType: EventType): DriverHistory.Builder =
        super.createHistoryBuilder(eventType).withNote(note).withLocation(location ?: "")
}
