package com.solnonia.hos.alerts

import com.solnonia.hos.model.IDriverHistory
import com.solnonia.vtlib.model.IUserSession
import com.solnonia.vtlib.model.impl.DriverCalc
import com.solnonia.vtlib.provider.asset.DriverCalcDbHelper
import org.joda.time.DateTime

/**
 * Stores the calculation results of the records a recalculation from a change time covered, and
 * has them synced.
 */
internal class ShiftCalcHelper(private val calcDb: DriverCalcDbHelper, private val userSession: IUserSession) {

    /**
     * Writes the calc of each closed record that ends at or after firstChangeTs, unless the stored
     * row already holds the same result.
     */
    fun applyShifts(history: List<IDriverHistory>, firstChangeTs: DateTime) {
        for (h in history) {
            if (!h.isActiveDutyStatus || h.localId == 0L || h.endTimestamp < firstChangeTs) continue
            val calc = DriverCalc(h.calc, h.localId)
            val stored = calcDb.findByDriverHistoryId(h.localId)
            if (stored != null) {
                if (stored.breakResetTimestamp == calc.breakResetTimestamp && stored.cycleResetTimestamp == calc.cycleResetTimestamp
                    && stored.shiftResetTimestamp == calc.shiftResetTimestamp && stored.violations == calc.violations) continue
                calc.remoteId = stored.remoteId
                calc.localId = stored.localId
                calc.version = stored.version
            }
            calcDb.updateAndSync(calc, userSession)
        }
    }
}
