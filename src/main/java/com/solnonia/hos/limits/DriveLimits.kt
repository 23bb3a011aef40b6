/*
 * Holds one set of hours-of-service limits, built through Builder, and keeps a registry of
 * prebuilt sets keyed by cycle name or by cycle name plus cargo name. The companion init fills
 * that registry from the table sources, and lookup and toCycle read from it or from the state
 * table. Fixed limits are exposed as plain values. Each per-day method builds a DailyHosRules from
 * the daily record and the cycle's country, then returns the base limit, a base limit plus or
 * minus two hours, or a fixed number of hours, depending on which rules apply. The instance is not
 * changed after construction, so the same object can serve any number of dailies.
 */
package com.solnonia.hos.limits

import com.solnonia.hos.calculation.DailyHosRules
import com.solnonia.hos.model.IDriveLimits
import com.solnonia.hos.model.IDriverDaily
import com.solnonia.hos.model.impl.Cargo
import com.solnonia.hos.model.impl.Cycle
import com.solnonia.hos.model.impl.State
import org.joda.time.Days
import org.joda.time.Duration

/**
 * The constructor is private, so instances come only from Builder.build, which copies the
 * builder's fields once.
 */
class DriveLimits private constructor(b: Builder) : IDriveLimits {

    /**
     * When the builder leaves cycle or cargo unset, these defaults are used.
     */
    val cycle: Cycle = b.cycle ?: Cycle.US70hr8days
    val cargo: Cargo = b.cargo ?: Cargo.PROPERTY
    override val breakDuration: Duration = b.breakDuration
    /**
     * These come from lateinit builder fields; reading one that was never set throws
     * UninitializedPropertyAccessException during construction.
     */
    override val cycleDays: Days = b.cycleDays
    override val cycleDutyLimit: Duration = b.cycleDutyLimit
    private val cycleResetLimit: Duration = b.cycleResetLimit
    private val shiftDriveLimit: Duration = b.shiftDriveLimit
    private val shiftElapsedLimit: Duration = b.shiftElapsedLimit
    override val shiftResetLimit: Duration = b.shiftResetLimit
    override val shiftBreakLimit: Duration = b.shiftBreakLimit
    override val canDailyBreakLimit: Duration = b.canDailyBreakLimit
    override val canDailyCycleLimit: Duration = b.canDailyCycleLimit
    /**
     * Optional can* limits left unset on the builder become zero.
     */
    override val canShiftResetLimit: Duration = b.canShiftResetLimit ?: Duration.ZERO
    /**
     * These two durations are the same for every instance and cannot be set through the builder.
     */
    override val sleeperBerthDuration: Duration = Duration.standardHours(8)
    override val shortRestDuration: Duration = Duration.standardHours(2)

    private val canDailyDriveLimit: Duration = b.canDailyDriveLimit ?: Duration.ZERO
    private val canDailyOffDutyLimit: Duration = b.canDailyOffDutyLimit ?: Duration.ZERO
    private val canDailyDutyLimit: Duration = b.canDailyDutyLimit ?: Duration.ZERO
    private val canShiftDutyLimit: Duration = b.canShiftDutyLimit ?: Duration.ZERO

    companion object {
        /**
         * The keys are plain strings: either cycle.name alone, or cycle.name followed directly by
         * cargo.name.
         */
        private val cache = HashMap<String, IDriveLimits>()

        // Limits that depend on cargo are keyed by cycle and cargo, the others by cycle only
        init {
            DriveLimitsTable.byCargo().forEach {
                cache[it.cycle.name + it.cargo.name] = it
            }
            // These sources all write under the cycle name alone, so when two of them share a
            // cycle name, the one read later overwrites the earlier entry.
            DriveLimitsTable.byState().forEach {
                cache[it.cycle.name] = it
            }
            OtherDriveLimits.cycleLimits().forEach {
                cache[it.cycle.name] = it
            }
            OtherDriveLimits.extraCycleLimits().forEach {
                cache[it.cycle.name] = it
            }
        }

        // Looks up limits taking into account cargo
        fun lookup(cycle: Cycle, cargo: Cargo): IDriveLimits {
            // The cycle-only key is checked first, so a cycle stored without cargo is returned
            // whatever cargo is passed. Otherwise, for cycle X and cargo PROPERTY, the key tried
            // is "XPROPERTY". If neither key exists, a RuntimeException is thrown.
            val key = cycle.name
            if (cache.containsKey(key)) {
                return cache[key]!!
            }

            val key2 = cycle.name + cargo.name
            if (cache.containsKey(key2)) {
                return cache[key2]!!
            }

            throw RuntimeException("Illegal value")
        }

        // Finds the state cycle for the given state and number of cycle days
        fun toCycle(state: State, cycleDays: Int): Cycle? {
            // Whitespace is removed and the name is lowercased so it can be compared with the
            // lowercased cycle names. For "New York" and 7 days, the method looks for a name
            // starting with "newyork" and ending with "7days". The first match in table order is
            // returned, or null when none matches.
            val stateName = Regex("\\s+").replace(state.stateName, "").lowercase()
            val days = "${cycleDays}days"

            DriveLimitsTable.byState().forEach {
                val cycle = it.cycle
                val label = cycle.name.lowercase()
                if (label.startsWith(stateName) && label.endsWith(days)) return cycle
            }

            return null
        }
    }

    override fun getCycleResetLimitFor(daily: IDriverDaily): Duration {
        val rules = DailyHosRules(daily, cycle.country)
        // A full 24-hour reset applies when either restart rule holds for that daily; otherwise
        // the configured cycleResetLimit is used.
        return if (rules.hasTwentyFourHourRestart() || rules.hasCycleResetRestPeriods()) Duration.standardHours(24) else cycleResetLimit
    }

    override fun getShiftDriveLimitFor(daily: IDriverDaily): Duration {
        val rules = DailyHosRules(daily, cycle.country)
        // The branches are tried in order and the first match wins. With an 11-hour base and
        // adverse driving conditions, the result is 13 hours, even if a later rule would also
        // match.
        return when {
            rules.hasAdverseDrivingConditions() -> shiftDriveLimit.plus(Duration.standardHours(2))
            rules.isMichiganSeasonalConstruction() -> Duration.standardHours(12)
            rules.isCaliforniaTankDriver() -> Duration.standardHours(10)
            else -> shiftDriveLimit
        }
    }

    override fun getShiftElapsedLimitFor(daily: IDriverDaily): Duration {
        val rules = DailyHosRules(daily, cycle.country)
        return when {
            // Each of these three rules stretches the window to 16 hours; short-haul no-log,
            // checked only after them, gives 12.
            rules.hasEmergencyConditions() || rules.isMichiganSeasonalConstruction() || rules.isHiRail() ->
                Duration.standardHours(16)
            rules.isShortHaulNoLog() -> Duration.standardHours(12)
            else -> shiftElapsedLimit
        }
    }

    override fun getCanDailyDriveLimitFor(daily: IDriverDaily): Duration {
        val rules = DailyHosRules(daily, cycle.country)
        // Any of the three rules adds two hours: a 13-hour base becomes 15.
        return if (rules.hasCanOilWellPermit() || rules.hasCanSpecialPermit() || rules.hasCanAdverseDrivingConditions())
            canDailyDriveLimit.plus(Duration.standardHours(2))
        else
            canDailyDriveLimit
    }

    override fun getCanDailyDutyLimitFor(daily: IDriverDaily): Duration {
        val rules = DailyHosRules(daily, cycle.country)
        return if (rules.hasCanOilWellPermit() || rules.hasCanSpecialPermit() || rules.hasCanAdverseDrivingConditions())
            canDailyDutyLimit.plus(Duration.standardHours(2))
        else
            canDailyDutyLimit
    }

    override fun getCanDailyOffDutyLimitFor(daily: IDriverDaily): Duration {
        val rules = DailyHosRules(daily, cycle.country)
        // Unlike the drive and duty methods, the oil well permit does not affect this one, and the
        // limit drops by two hours: 10 becomes 8.
        return if (rules.hasCanSpecialPermit() || rules.hasCanAdverseDrivingConditions())
            canDailyOffDutyLimit.minus(Duration.standardHours(2))
        else
            canDailyOffDutyLimit
    }

    override fun getShiftDriveLimitAdjusted(daily: IDriverDaily): Duration {
        val rules = DailyHosRules(daily, cycle.country)
        // This adjusts shiftDriveLimit, not the can* drive limit, by two hours under the same two
        // rules that getShiftDutyLimitFor uses.
        return if (rules.hasCanSpecialPermit() || rules.hasCanAdverseDrivingConditions())
            shiftDriveLimit.plus(Duration.standardHours(2))
        else
            shiftDriveLimit
    }

    override fun getShiftDutyLimitFor(daily: IDriverDaily): Duration {
        val rules = DailyHosRules(daily, cycle.country)
        // The base here is canShiftDutyLimit, which is zero when the builder left it unset.
        return if (rules.hasCanSpecialPermit() || rules.hasCanAdverseDrivingConditions())
            canShiftDutyLimit.plus(Duration.standardHours(2))
        else
            canShiftDutyLimit
    }

    /**
     * The fluent setters take whole hours (cycleDays takes days) and return the builder so calls
     * can be chained. All six lateinit fields must be set before build.
     */
    class Builder {
        lateinit var cycleDays: Days
        lateinit var cycleDutyLimit: Duration
        lateinit var cycleResetLimit: Duration
        lateinit var shiftDriveLimit: Duration
        lateinit var shiftElapsedLimit: Duration
        lateinit var shiftResetLimit: Duration

        /**
         * The private setters mean these values can change only through the fluent methods below.
         */
        var cycle: Cycle? = null
            private set
        var cargo: Cargo? = null
            private set
        var canShiftResetLimit: Duration? = null
            private set
        var canDailyDriveLimit: Duration? = null
            private set
        var canDailyOffDutyLimit: Duration? = null
            private set
        var canDailyDutyLimit: Duration? = null
            private set
        var canShiftDutyLimit: Duration? = null
            private set
        /**
         * This value has no setter, so every built instance gets 30 minutes.
         */
        val breakDuration: Duration = Duration.standardMinutes(30)
        var shiftBreakLimit: Duration = Duration.standardHours(8)
            private set
        var canDailyBreakLimit: Duration = Duration.standardHours(2)
            private set
        var canDailyCycleLimit: Duration = Duration.ZERO
            private set

        fun cycle(v: Cycle): Builder {
            cycle = v
            return this
        }

        fun cargo(v: Cargo): Builder {
            cargo = v
            return this
        }

        fun cycleDays(v: Int): Builder {
            cycleDays = Days.days(v)
            return this
        }

        fun cycleDutyLimit(v: Int): Builder {
            cycleDutyLimit = Duration.standardHours(v.toLong())
            return this
        }
        fun cycleResetLimit(v: Int): Builder {
            cycleResetLimit = Duration.standardHours(v.toLong())
            return this
        }
        fun shiftDriveLimit(v: Int): Builder {
            shiftDriveLimit = Duration.standardHours(v.toLong())
            return this
        }

        fun shiftElapsedLimit(v: Int): Builder {
            shiftElapsedLimit = Duration.standardHours(v.toLong())
            return this
        }

        fun shiftResetLimit(v: Int): Builder {
            shiftResetLimit = Duration.standardHours(v.toLong())
            return this
        }

        fun shiftBreakLimit(v: Int): Builder {
            shiftBreakLimit = Duration.standardHours(v.toLong())
            return this
        }

        fun canDailyBreakLimit(v: Int): Builder {
            canDailyBreakLimit = Duration.standardHours(v.toLong())
            return this
        }

        fun canDailyCycleLimit(v: Int): Builder {
            canDailyCycleLimit = Duration.standardHours(v.toLong())
            return this
        }

        fun canShiftResetLimit(v: Int): Builder {
            canShiftResetLimit = Duration.standardHours(v.toLong())
            return this
        }

        fun canDailyOffDutyLimit(v: Int): Builder {
            canDailyOffDutyLimit = Duration.standardHours(v.toLong())
            return this
        }

        fun canDailyDutyLimit(v: Int): Builder {
            canDailyDutyLimit = Duration.standardHours(v.toLong())
            return this
        }

        fun canShiftDutyLimit(v: Int): Builder {
            canShiftDutyLimit = Duration.standardHours(v.toLong())
            return this
        }

        fun canDailyDriveLimit(v: Int): Builder {
            canDailyDriveLimit = Duration.standardHours(v.toLong())
            return this
        }

        /**
         * Reads every field, so any lateinit field left unset makes this call throw.
         */
        fun build(): DriveLimits {
            return DriveLimits(this)
        }
    }   // end of builder
}
