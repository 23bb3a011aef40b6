/*
 * Builds a Remark entry whose note names each HOS exception in the given set by its summary text.
 */
package com.solnonia.vtlib.commands.log

import com.solnonia.hos.model.impl.EventType
import com.solnonia.vtlib.commands.DriverHistoryFactory
import com.solnonia.vtlib.model.IUserSession
import com.solnonia.vtlib.model.impl.VbusData
import org.joda.time.DateTime
import com.solnonia.vtlib.model.impl.DriverHistory
import com.solnonia.hos.model.impl.HosException
import java.util.EnumSet

/** Remark listing the HOS exceptions the driver dropped. */
class RemoveExceptionsEvent(userSession: IUserSession, vbusData: VbusData, eventTime: DateTime, private val removedExceptions: EnumSet<HosException>) : DriverHistoryFactory(userSession, vbusData, eventTime) {
    override fun getEventType() = EventType.Remark

    /**
     * Summaries are joined with ", " in the EnumSet's iteration order, which is the enum's
     * declaration order. Summaries A and B give "Exceptions removed: A, B". An empty set leaves
     * nothing after the colon and space.
     */
    override fun createHistoryBuilder(eventType: EventType): DriverHistory.Builder =
        super.createHistoryBuilder(eventType).withNote("Exceptions removed: " + removedExceptions.joinToString(", ") { it.summary })
}
