package com.solnonia.hos.model

import org.joda.time.Days
import org.joda.time.Duration

/**
 * Hours-of-service limits of one cycle and cargo. The functions taking a daily adjust the limit
 * for that day's exceptions.
 */
interface IDriveLimits {

    /** Length of the required rest break (30 minutes). */
    val breakDuration: Duration

    val cycleDays: Days

    /** On-duty hours allowed in the cycle. */
    val cycleDutyLimit: Duration

    /** Off-duty time that resets a shift (US 10 h). */
    val shiftResetLimit: Duration

    /** Driving allowed before the rest break is owed (US 8 h). */
    val shiftBreakLimit: Duration

    /** Daily off-duty time that may be deferred to the next day (Canada 2 h). */
    val canDailyBreakLimit: Duration

    /** On-duty hours after which 24 hours off duty are owed (Canada cycle 2). */
    val canDailyCycleLimit: Duration

    /** Consecutive off-duty time that resets a Canadian shift (8 h). */
    val canShiftResetLimit: Duration

    /** A sleeper period that counts on its own in a split rest (US 8 h). */
    val sleeperBerthDuration: Duration

    /** The shorter rest period of a split rest (US 2 h). */
    val shortRestDuration: Duration

    /** Off-duty time that resets the cycle. */
    fun getCycleResetLimitFor(daily: IDriverDaily): Duration

    fun getShiftDriveLimitFor(daily: IDriverDaily): Duration

    fun getShiftElapsedLimitFor(daily: IDriverDaily): Duration

    fun getCanDailyDriveLimitFor(daily: IDriverDaily): Duration

    fun getCanDailyDutyLimitFor(daily: IDriverDaily): Duration

    fun getCanDailyOffDutyLimitFor(daily: IDriverDaily): Duration

    fun getShiftDriveLimitAdjusted(daily: IDriverDaily): Duration

    fun getShiftDutyLimitFor(daily: IDriverDaily): Duration
}
