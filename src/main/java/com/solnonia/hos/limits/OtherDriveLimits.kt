package com.solnonia.hos.limits

import com.solnonia.hos.model.impl.Cycle

/**
 * Canadian limits: the federal cycles south and north of 60°, and Alberta.
 */
object OtherDriveLimits {

    fun cycleLimits(): List<DriveLimits> = listOf(
        canada(Cycle.Can70hr7daysSouth, 70, 7, 36, 13, 14, 16),
        canada(Cycle.Can120hr14daysSouth, 120, 14, 72, 13, 14, 16).canDailyCycleLimit(70),
        canada(Cycle.Can80hr7daysNorth, 80, 7, 36, 15, 18, 20),
        canada(Cycle.Can120hr14daysNorth, 120, 14, 72, 15, 18, 20).canDailyCycleLimit(80)
    ).map { it.build() }

    /** Alberta has no cycle of its own; the 7-day, 70-hour values only fill the required fields. */
    fun extraCycleLimits(): List<DriveLimits> = listOf(
        DriveLimits.Builder().cycle(Cycle.Alberta).cycleDays(7).cycleDutyLimit(70).cycleResetLimit(36)
            .shiftDriveLimit(13).shiftElapsedLimit(15).shiftResetLimit(8).canShiftResetLimit(8)
            .canShiftDutyLimit(15).canDailyDriveLimit(13).canDailyDutyLimit(15).canDailyOffDutyLimit(8)
            .build()
    )

    private fun canada(c: Cycle, hours: Int, days: Int, reset: Int, drive: Int, duty: Int, elapsed: Int) =
        DriveLimits.Builder().cycle(c).cycleDays(days).cycleDutyLimit(hours).cycleResetLimit(reset)
            .shiftDriveLimit(drive).shiftElapsedLimit(elapsed).shiftResetLimit(8).canShiftResetLimit(8)
            .canDailyDriveLimit(drive).canDailyDutyLimit(duty).canDailyOffDutyLimit(10).canShiftDutyLimit(duty)
}
