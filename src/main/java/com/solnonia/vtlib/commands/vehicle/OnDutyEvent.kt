/*
 * Builds an EventType.Inter entry marked as automatic, using the builder the base factory makes.
 */
package com.solnonia.vtlib.commands.vehicle

import com.solnonia.hos.model.impl.EventType
import com.solnonia.hos.model.impl.RecordOrigin
import com.solnonia.vtlib.commands.DriverHistoryFactory
import com.solnonia.vtlib.model.IUserSession
import com.solnonia.vtlib.model.impl.DriverHistory
import com.solnonia.vtlib.model.impl.VbusData
import org.joda.time.DateTime

/** Intermediate log: the periodic location record while driving. */
class OnDutyEvent(userSession: IUserSession, vbusData: VbusData, eventTime: DateTime) : DriverHistoryFactory(userSession, vbusData, eventTime) {
    override fun getEventType() = EventType.Inter

    /**
     * Only the record origin is set here. There is no note, so the entry's content is what the
     * base builder takes from the session, vehicle data and time.
     */
    override fun createHistoryBuilder(eventType: EventType): DriverHistory.Builder =
        super.createHistoryBuilder(eventType).withRecordOrigin(RecordOrigin.Auto)
}
