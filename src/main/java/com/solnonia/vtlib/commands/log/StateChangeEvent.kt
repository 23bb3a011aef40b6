/*
 * Builds a Remark entry for a crossing between two StateBoundaries values. The new one is named
 * first and the previous one second.
 */
package com.solnonia.vtlib.commands.log

import com.solnonia.hos.model.impl.EventType
import com.solnonia.vtlib.commands.DriverHistoryFactory
import com.solnonia.vtlib.model.IUserSession
import com.solnonia.vtlib.model.impl.VbusData
import org.joda.time.DateTime
import com.solnonia.vtlib.model.impl.DriverHistory
import com.solnonia.geo.StateBoundaries

/** Remark recording that the vehicle crossed into another state or province. */
class StateChangeEvent(userSession: IUserSession, vbusData: VbusData, eventTime: DateTime, private val newStateCounty: StateBoundaries, private val previousStateCountry: StateBoundaries) : DriverHistoryFactory(userSession, vbusData, eventTime) {
    override fun getEventType() = EventType.Remark

    /**
     * The note concatenates both objects, so it shows their string forms: for forms X and Y it
     * reads "Crossed into X from Y". Both arguments share one type, so swapping them at the call
     * site swaps the wording without any error.
     */
    override fun createHistoryBuilder(eventType: EventType): DriverHistory.Builder =
        super.createHistoryBuilder(eventType).withNote("Crossed into " + newStateCounty + " from " + previousStateCountry)
}
