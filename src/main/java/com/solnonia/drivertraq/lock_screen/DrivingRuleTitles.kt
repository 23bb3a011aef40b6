/*
 * A map from driving rule types to lock screen title string resources. The init block fills it in
 * groups, one title per group. Any rule type not listed has no entry, so get returns null for it.
 */
package com.solnonia.drivertraq.lock_screen

import com.solnonia.hos.model.impl.DrivingRuleType
import com.solnonia.hos.model.impl.DrivingRuleType.*
import com.solnonia.vtlib.R

/**
 * The lock screen's title for the time left before each kind of violation.
 */
class DrivingRuleTitles : HashMap<DrivingRuleType, Int>() {
    /**
     * If a type were listed in two groups, the later put would win.
     */
    init {
        for (t in listOf(SHIFT_DRIVE_HOURS, CAN_DAILY_DRIVE_HOURS, CAN_SHIFT_DRIVE_HOURS, ALBERTA_SHIFT_DRIVE_HOURS)) put(t, R.string.lsw_title_drive)
        for (t in listOf(CAN_DAILY_DUTY_HOURS, CAN_SHIFT_DUTY_HOURS, ALBERTA_SHIFT_DUTY_HOURS, CAN_OIL_WELL_SERVICE)) put(t, R.string.lsw_title_duty)
        for (t in listOf(SHIFT_ELAPSED_HOURS, CAN_SHIFT_ELAPSED_HOURS)) put(t, R.string.lsw_title_elapsed)
        for (t in listOf(BREAK_DRIVE_HOURS, ALBERTA_BREAK_HOURS)) put(t, R.string.lsw_title_break)
        for (t in listOf(CAN_DAILY_OFF_DUTY_HOURS, CAN_24MAN_OFF_DUTY_HOURS, CAN_CYCLE2_24OFF_DUTY_HOURS)) put(t, R.string.lsw_title_off_duty)
        for (t in listOf(CYCLE_DUTY_HOURS, CAN_CYCLE1_DUTY_HOURS, CAN_CYCLE2_DUTY_HOURS)) put(t, R.string.lsw_title_cycle)
    }
}
