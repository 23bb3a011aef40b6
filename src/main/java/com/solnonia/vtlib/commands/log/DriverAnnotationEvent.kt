/*
 * Builds a Remark entry whose note reports the odometer reading from the vehicle data given to the
 * constructor.
 */
package com.solnonia.vtlib.commands.log

import com.solnonia.hos.model.impl.EventType
import com.solnonia.vtlib.commands.DriverHistoryFactory
import com.solnonia.vtlib.model.IUserSession
import com.solnonia.vtlib.model.impl.VbusData
import org.joda.time.DateTime
import com.solnonia.vtlib.model.impl.DriverHistory

/** Remark with the odometer at the start of the driver's day. */
class DriverAnnotationEvent(userSession: IUserSession, vbusData: VbusData, eventTime: DateTime) : DriverHistoryFactory(userSession, vbusData, eventTime) {
    override fun getEventType() = EventType.Remark

    /**
     * A missing odometer prints as 0.0, so the note never reads "null". A reading of 1234.5 gives
     * "Start of day odometer: 1234.5".
     */
    override fun createHistoryBuilder(eventType: EventType): DriverHistory.Builder =
        super.createHistoryBuilder(eventType).withNote("Start of day odometer: " + (vbusData.odometerKm ?: 0.0))
}
