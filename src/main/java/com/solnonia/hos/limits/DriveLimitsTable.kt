/*
 * Builds the US DriveLimits lists from the Cycle enum. Each cycle's duty hours and cycle days are
 * parsed from the end of its name. The shift limits are fixed values per cargo for the two federal
 * cycles, or per state for the others. Every entry has a 34-hour cycle reset.
 */
package com.solnonia.hos.limits

import com.solnonia.hos.model.impl.Cargo
import com.solnonia.hos.model.impl.Country
import com.solnonia.hos.model.impl.Cycle

/**
 * US limits: the federal cycles per cargo, and the intrastate cycles of the states.
 */
object DriveLimitsTable {

    /**
     * Anchored at the end of the name, so US70hr8days gives 70 hours and 8 days.
     */
    private val hoursAndDays = Regex("(\\d+)hr(\\d+)days$")

    fun byCargo(): List<DriveLimits> = listOf(Cycle.US60hr7days, Cycle.US70hr8days).flatMap { c ->
        val (hours, days) = hoursAndDays(c)
        listOf(
            DriveLimits.Builder().cycle(c).cargo(Cargo.PROPERTY).cycleDays(days).cycleDutyLimit(hours)
                .cycleResetLimit(34).shiftDriveLimit(11).shiftElapsedLimit(14).shiftResetLimit(10).build(),
            DriveLimits.Builder().cycle(c).cargo(Cargo.PASSENGER).cycleDays(days).cycleDutyLimit(hours)
                .cycleResetLimit(34).shiftDriveLimit(10).shiftElapsedLimit(15).shiftResetLimit(8).build()
        )
    }

    /**
     * Covers every USA cycle except the two federal ones, and sets no cargo on them.
     */
    fun byState(): List<DriveLimits> = Cycle.values()
        .filter { it.country == Country.USA && it != Cycle.US60hr7days && it != Cycle.US70hr8days }
        .map { c ->
            val (hours, days) = hoursAndDays(c)
            val (drive, elapsed) = when (c) {
                Cycle.Alaska70hr7days, Cycle.Alaska80hr8days -> 15 to 20
                Cycle.Texas70hr7days -> 12 to 15
                else -> 12 to 16
            }
            DriveLimits.Builder().cycle(c).cycleDays(days).cycleDutyLimit(hours).cycleResetLimit(34)
                .shiftDriveLimit(drive).shiftElapsedLimit(elapsed).shiftResetLimit(10).build()
        }

    private fun hoursAndDays(c: Cycle): Pair<Int, Int> {
        // Throws when a cycle name does not end in the hours-and-days pattern.
        val m = hoursAndDays.find(c.name)!!
        return m.groupValues[1].toInt() to m.groupValues[2].toInt()
    }
}
