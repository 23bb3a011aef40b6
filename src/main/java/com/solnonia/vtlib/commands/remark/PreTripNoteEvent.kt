/*
 * Builds a Remark entry whose note is exactly the comment passed in.
 */
package com.solnonia.vtlib.commands.remark

import com.solnonia.hos.model.impl.EventType
import com.solnonia.vtlib.commands.DriverHistoryFactory
import com.solnonia.vtlib.model.IUserSession
import com.solnonia.vtlib.model.impl.VbusData
import org.joda.time.DateTime
import com.solnonia.vtlib.model.impl.DriverHistory

/** Remark that a pre-trip inspection was not performed. */
class PreTripNoteEvent(userSession: IUserSession, vbusData: VbusData, private val comment: String, eventTime: DateTime) : DriverHistoryFactory(userSession, vbusData, eventTime) {
    override fun getEventType() = EventType.Remark

    /**
     * The comment goes in unchanged, with no prefix or trimming, so an empty comment gives an
     * empty note. The rest of the entry is what the base builder sets.
     */
    override fun createHistoryBuilder(eventType: EventType): DriverHistory.Builder =
        super.createHistoryBuilder(eventType).withNote(comment)
}
