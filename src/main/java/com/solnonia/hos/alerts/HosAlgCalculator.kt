package com.solnonia.hos.alerts

import com.solnonia.hos.calc.CanadaHosCalculator
import com.solnonia.hos.calc.UsaHosCalculator
import com.solnonia.hos.calculation.DriverHistoryIntervals
import com.solnonia.hos.clock.TimeFormatter
import com.solnonia.hos.model.IDriverDaily
import com.solnonia.hos.model.IDriverHistory
import com.solnonia.hos.model.impl.Country
import com.solnonia.hos.model.impl.EventType
import com.solnonia.hos.model.impl.RecordStatus
import com.solnonia.vtlib.model.IDriverCalc
import com.solnonia.vtlib.model.IDriverDailyCache
import com.solnonia.vtlib.model.IHosAlgorithm
import com.solnonia.vtlib.model.IUserSession
import com.solnonia.vtlib.model.impl.Calc
import com.solnonia.vtlib.model.impl.DriverHistory
import com.solnonia.vtlib.preferences.VtDevicePreferences
import com.solnonia.vtlib.provider.asset.DriverCalcDbHelper
import com.solnonia.vtlib.util.DriverDailyManager
import org.joda.time.DateTime
import org.joda.time.Interval
import org.joda.time.LocalDate

/**
 * Builds the calculator of a country over a driver's history and runs it from a change time.
 * Dates without a stored daily get one built by DriverDailyManager, and records never calculated
 * in memory start from their stored calculation.
 */
internal class HosAlgCalculator(private val calcDb: DriverCalcDbHelper,
                                private val dailyCache: IDriverDailyCache,
                                private val driverDailyUtil: DriverDailyManager,
                                private val userSession: IUserSession,
                                @Suppress("UNUSED_PARAMETER") vtDevicePrefs: VtDevicePreferences) {

    private val dailies = object : IDriverDailyCache by dailyCache {
        override fun getDaily(date: LocalDate): IDriverDaily = synchronized(dailyCache) {
            dailyCache.getDaily(date) ?: driverDailyUtil.buildDaily(userSession, date).also { dailyCache.store(listOf(it)) }
        }
    }

    fun calculate(country: Country, historyList: List<IDriverHistory>, firstChangeTs: DateTime): IHosAlgorithm {
        val history = prepare(historyList)
        for (h in history) {
            if (h.calc.remoteId == 0L && h.localId != 0L) {
                calcDb.findByDriverHistoryId(h.localId)?.let { h.calc = toCalc(it) }
            }
        }
        val prefs = userSession.userPreferenceUtil
        val alg = if (country == Country.Canada) CanadaHosCalculator(prefs, dailies, history)
        else UsaHosCalculator(prefs, dailies, history)
        alg.resetFrom(firstChangeTs)
        return alg
    }

    companion object {

        fun toCalc(stored: IDriverCalc): Calc = Calc.Builder().remoteId(stored.driverHistoryId)
            .driverRefId(stored.userServerId).weekResetTime(stored.breakResetTimestamp)
            .dayResetTime(stored.cycleResetTimestamp).weekOnDutyTime(stored.shiftResetTimestamp)
            .violations(stored.violations).build()

        /**
         * Orders the history by start time and works out what the records do not store: each
         * duty status ends where the next one starts (the last runs to the max date), and every
         * other record ends where it starts; records of any type from a PersonalUse to its ClearPU
         * are personal conveyance, those from a YardMoves to its ClearYM yard moves; records
         * overlapping the agricultural exemption remarks carry those intervals. A driver's history
         * begins with an off-duty record at the epoch, which the alerts, the edit button and the
         * ELD file skip; it is put in front when the stored history lacks it, so every day before
         * the driver's first record has a status.
         */
        fun prepare(historyList: List<IDriverHistory>): List<IDriverHistory> {
            var sorted = historyList.sortedBy { it.eventTime }
            if (sorted.firstOrNull()?.let { it.isActiveDutyStatus && it.eventTime.millis == 0L } != true) {
                sorted = listOf<IDriverHistory>(DriverHistory.Builder().withEventTime(DateTime(0L)).withEventType(EventType.OffDuty).build()) + sorted
            }
            var end = TimeFormatter.maxDate
            for (h in sorted.asReversed()) {
                h.endTimestamp = if (h.eventType.isDutyStatus) end else h.eventTime
                if (h.isActiveDutyStatus) end = h.eventTime
            }
            val agriculture = DriverHistoryIntervals.INSTANCE.remarkIntervals(sorted)
            val personalUse = markedIntervals(sorted, EventType.PersonalUse, EventType.ClearPU)
            val yardMoves = markedIntervals(sorted, EventType.YardMoves, EventType.ClearYM)
            for (h in sorted) {
                h.isPersonalConveyance = personalUse.any { it.contains(h.eventTime) }
                h.isYardMoves = yardMoves.any { it.contains(h.eventTime) }
                val farming = agriculture.any { it.start < h.endTimestamp && it.end > h.eventTime }
                h.setAgricultureException(farming)
                h.agricultureSpans = if (farming) agriculture else emptyList()
            }
            return sorted
        }

        /** From each active begin event to the next active clear event, or on to the max date. */
        private fun markedIntervals(sorted: List<IDriverHistory>, begin: EventType, clear: EventType): List<Interval> {
            val intervals = ArrayList<Interval>()
            var start: DateTime? = null
            for (h in sorted) {
                if (h.recordStatus != RecordStatus.Active) continue
                if (h.eventType == begin && start == null) {
                    start = h.eventTime
                } else if (h.eventType == clear && start != null) {
                    intervals.add(Interval(start, h.eventTime))
                    start = null
                }
            }
            start?.let { intervals.add(Interval(it, TimeFormatter.maxDate)) }
            return intervals
        }
    }
}
