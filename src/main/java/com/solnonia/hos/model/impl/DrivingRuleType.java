/*
 * Names the hours-of-service rules that can be checked, each tagged with a Country and a short
 * label. The first four are US rules; the rest, Alberta's included, are tagged Canada.
 */
package com.solnonia.hos.model.impl;

import kotlin.jvm.internal.Intrinsics;

public enum DrivingRuleType {

    SHIFT_DRIVE_HOURS(Country.USA, "DriveHoursInShift"),
    SHIFT_ELAPSED_HOURS (Country.USA, "ElapsedHoursInShift"),
    CYCLE_DUTY_HOURS(Country.USA, "DutyHoursInCycle"),
    BREAK_DRIVE_HOURS(Country.USA, "DriveHours30MinBreak"),

    CAN_DAILY_DRIVE_HOURS(Country.Canada, "Can12_1DailyDriveHours"),
    CAN_DAILY_DUTY_HOURS(Country.Canada, "Can12_2DailyDutyHours"),
    CAN_SHIFT_DRIVE_HOURS(Country.Canada, "Can13_1ShiftDriveHours"),
    CAN_SHIFT_DUTY_HOURS(Country.Canada, "Can13_2ShiftDutyHours"),
    CAN_SHIFT_ELAPSED_HOURS(Country.Canada, "Can13_3ShiftElapsedHours"),
    CAN_DAILY_OFF_DUTY_HOURS(Country.Canada, "Can14DailyOffDuty"),
    CAN_24MAN_OFF_DUTY_HOURS(Country.Canada,"Can_24ManOffDutyHours"),
    CAN_CYCLE1_DUTY_HOURS(Country.Canada, "Can_DutyHoursInCycle1"),
    CAN_CYCLE2_DUTY_HOURS(Country.Canada, "Can_DutyHoursInCycle2"),
    CAN_CYCLE2_24OFF_DUTY_HOURS(Country.Canada, "Can_24OffDutyHoursInCycle2"),
    CAN_OIL_WELL_SERVICE(Country.Canada, "Can_OilWellService"),

    /**
     * Alberta rules carry Country.Canada, so filtering by country puts them with the federal
     * Canadian rules; tell them apart by constant or label.
     */
    ALBERTA_SHIFT_DRIVE_HOURS(Country.Canada, "AlbertaShiftDriveHours"),
    ALBERTA_SHIFT_DUTY_HOURS(Country.Canada, "AlbertaShiftDutyHours"),
    ALBERTA_BREAK_HOURS(Country.Canada, "AlbertaBreakHours");

    private final Country country;
    /**
     * Labels differ from the constant names, so code that stores or matches a label must use
     * getLabel rather than name().
     */
    private final String label;

    /**
     * Country comes first, then label, the reverse of Cycle's constructor, so new constants must
     * follow this order.
     */
    DrivingRuleType(Country country, String label) {
        Intrinsics.checkParameterIsNotNull(country, "country");
        Intrinsics.checkParameterIsNotNull(label, "label");
        this.country = country;
        this.label = label;
    }

    public final Country getCountry() {
        return country;
    }

    public final String getLabel() {
        return label;
    }

}
