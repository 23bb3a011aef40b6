/*
 * Builds a Remark driver-history entry for a border crossing. It takes the builder the base
 * factory makes for the event type and adds one note, built from the Country given to the
 * constructor.
 */
package com.solnonia.vtlib.commands.log

import com.solnonia.hos.model.impl.EventType
import com.solnonia.vtlib.commands.DriverHistoryFactory
import com.solnonia.vtlib.model.IUserSession
import com.solnonia.vtlib.model.impl.VbusData
import org.joda.time.DateTime
import com.solnonia.vtlib.model.impl.DriverHistory
import com.solnonia.hos.model.impl.Country

/** Remark recording that the vehicle entered another country. */
class CountryChangeEvent(userSession: IUserSession, vbusData: VbusData, eventTime: DateTime, private val country: Country) : DriverHistoryFactory(userSession, vbusData, eventTime) {
    override fun getEventType() = EventType.Remark

    /**
     * Only the note is added on top of the base builder, so every other field is whatever the base
     * factory sets for EventType.Remark.
     */
    override fun createHistoryBuilder(eventType: EventType): DriverHistory.Builder =
        super.createHistoryBuilder(eventType).withNote("Crossed into " + country.name)
}
