/*
 * Defines the hours-of-service exceptions, each with display text and a cited regulation, and
 * groups them into fixed sets per jurisdiction. exceptionsForCycle picks the set allowed for a
 * Cycle. filterUsa, filterCanada, removeCanExceptions and removeUsaExceptions narrow a selection
 * to one side of the border. toCsv and parse store and restore a selection as comma-separated
 * constant names, and each reverses the other. All sets are EnumSets, so they iterate in
 * declaration order no matter how entries were added.
 */
package com.solnonia.hos.model.impl

import java.util.EnumSet

/**
 * summary and description are display text. regulation holds the cited rule or section reference,
 * and some entries leave it empty.
 */
enum class HosException(val summary: String, val regulation: String, val description: String) {

    //USA
    StateOfEmergencies("State of Emergency", "390.23", "Relief from Driving rules for State of Emergency"),
    AdverseDrivingConditions("Adverse Driving Conditions", "395.1(b)(1)", "2 Hour Driving Extension for Adverse Driving Conditions"),
    EmergencyConditions("Emergency Conditions", "395.1(b)(2)", "Relief from All Driving Rules for Emergency Conditions"),
    DriverSalesPerson("Driver-Salesperson","395.1(c)", "Driver-salesperson whose total driving time does not exceed 40 hours in any period of 7 consecutive days"),
    OilFieldOperations("Oilfield Operations","395.1(d)", "Oilfield Operations with 24 hour restart"),
    ShortHaulNoBreak("Short-haul No Break","395.1(e)(1)", "30 Minute Break Exemption for Short-haul Drivers"),
    ShortHaulNoLog("Short-haul CDL No Logs","395.1(e)(1)", "No Logs for CDL Short-haul Drivers operating within 100 air miles (12 hour shift)"),
    ShortHaulReadyMixed("Short-haul Non CDL/Ready-Mixed Concrete","395.1(e)(2)", "No Logs for Short-haul Asphalt, Ready-Mixed Concrete Drivers,  or Non-CDL-Drivers operating within 150 air miles (14 hour shift)"),
    Agricultural("Agricultural Operations","395.1(k)", "No logs for Agricultural Operations"),
    TwentyFourHourRestart("24 Hour Restart","395.1(l,m)", "24 Hour Restart for Construction, Groundwater well-drilling"),
    UtilityServiceVehicle("Utility Service Vehicle","395.1(n)", "Relief from All Driving Rules for Utility Service Vehicles"),
    DrivingWindow16Hour("16 Hour Driving Window","395.1(o)", "16 Hour Driving Window Once Per Week"),
    HazMatInAttendanceBreak("HazMat In-attendance Break","395.1(q)", "30 Minute in-attendance break for HazMat drivers"),
    TransportOfBeesOrLivestock("Transport of Commercial Bees, Livestock","395.1(u,v)", "30 Minute Break Exemption for Commercial Bees and Livestock haulers"),
    Asphalt30MinOnDutyBreak("30 Minute OnDuty Break","FR Vol83No18", "30 Minute OnDuty break for Asphalt drivers"),
    HiRail("Hi-rail Vehicle","395.1(w)", "Hi-rail 2 hour travel exclusion"),
    OversizeLoads("Oversize/Overweight Loads","395.3(a)(3)(ii)", "30 Minute Break Exemption for Oversize/Overweight Loads"),
    PetroleumNoBreak("Petroleum Haulers No Break","FR Vol83No68", "30 Minute Break Exemption for Petroleum Tank Drivers"),
    CycleReset2RestPeriods1amTo5am("395.3(c)(1)", "", "Include Two 1am to 5am Rest Periods for 34-hour Restart"),
    CycleReset168HourRule("395.3(d)", "", "Use 168 Hour Rule for 34-hour Restart"),
    CaliforniaTankDriver("California Tank Drivers","13 CCR 1212.5(a)", "California flammable tank drivers may drive 10 hours within a work shift"),
    MichiganSeasonalConstruction("Michigan Seasonal Construction","", "Michigan seasonal construction 70/80 and may drive 12 hours within a 16 hour shift"),
    MinnesotaSnowExemption("Minnesota 2 Hour Snow Rule","", "Two additional driving hours for weekend snow days with 6 or more inches of accumulation on weekends between Nov 15 and Mar 31"),
    NotCmv("Not-CMV","", "No Logs for Non Commercial Motor Vehicle"),

    //CAN
    CanSpecialPermit("2 Hour Driving Extension Permit","62", "2 Hour Driving Extension Special Permit"),
    CanOilWellServicePermit("Oil Well Service Permit","63", "Oil Well Service Permit"),
    CanEmergencyConditions("Emergency Conditions","76(1)", "Relief from All Driving Rules for Emergency Conditions"),
    CanAdverseDrivingConditions("Adverse Conditions","76(2,3)", "2 Hour Driving Extension for Adverse Driving Conditions"),
    CanLocalNoLog("No Logs","81", "No logs for drivers operating within 160km of home terminal");

    /**
     * The resource keys come from the constant name, so ShortHaulNoLog gives
     * "ShortHaulNoLog_summary" and "ShortHaulNoLog_desc". Renaming a constant changes these keys
     * and also invalidates stored CSV text, which parse reads by name.
     */
    val summaryKey get() = "${name}_summary"
    val descriptionKey get() = "${name}_desc"

    companion object {

        /**
         * This is the base US set. californiaExceptions and michiganExceptions repeat it and add
         * one state entry each, so any entry added here must also be added to both of them.
         */
        private val usaExceptions = EnumSet.of(
            Asphalt30MinOnDutyBreak,
            AdverseDrivingConditions, Agricultural, DriverSalesPerson,
            DrivingWindow16Hour, EmergencyConditions,
            HazMatInAttendanceBreak, HiRail, NotCmv, OilFieldOperations,
            OversizeLoads, PetroleumNoBreak, StateOfEmergencies,
            ShortHaulNoBreak, ShortHaulNoLog, ShortHaulReadyMixed,
            TransportOfBeesOrLivestock, TwentyFourHourRestart,
            UtilityServiceVehicle
        )

        private val californiaExceptions = EnumSet.of(
            Asphalt30MinOnDutyBreak,
            AdverseDrivingConditions, Agricultural, DriverSalesPerson,
            DrivingWindow16Hour, EmergencyConditions,
            HazMatInAttendanceBreak, HiRail, NotCmv, OilFieldOperations,
            OversizeLoads, PetroleumNoBreak, StateOfEmergencies,
            ShortHaulNoBreak, ShortHaulNoLog, ShortHaulReadyMixed,
            TransportOfBeesOrLivestock, TwentyFourHourRestart,
            UtilityServiceVehicle, CaliforniaTankDriver
        )

        private val michiganExceptions = EnumSet.of(
            Asphalt30MinOnDutyBreak,
            AdverseDrivingConditions, Agricultural, DriverSalesPerson,
            DrivingWindow16Hour, EmergencyConditions,
            HazMatInAttendanceBreak, HiRail, NotCmv, OilFieldOperations,
            OversizeLoads, PetroleumNoBreak, StateOfEmergencies,
            ShortHaulNoBreak, ShortHaulNoLog, ShortHaulReadyMixed,
            TransportOfBeesOrLivestock, TwentyFourHourRestart,
            UtilityServiceVehicle, MichiganSeasonalConstruction
        )

        /**
         * Canadian cycles south and north of the line share this set. Alberta's set is a subset of
         * it.
         */
        private val canExceptions = EnumSet.of(
            CanAdverseDrivingConditions, CanEmergencyConditions,
            CanLocalNoLog, CanOilWellServicePermit,
            CanSpecialPermit
        )

        private val canAlbertaExceptions = EnumSet.of(
            CanAdverseDrivingConditions, CanEmergencyConditions
        )

        /**
         * Keeps only members of the base US set, in the input's iteration order.
         * CaliforniaTankDriver and MichiganSeasonalConstruction are not in that set, so they are
         * dropped even for those states.
         */
        fun filterUsa(exceptions: Set<HosException>): List<HosException> = exceptions.filter { it in usaExceptions }

        fun filterCanada(exceptions: Set<HosException>): List<HosException> = exceptions.filter { it in canExceptions }

        /**
         * Builds a set from comma-separated constant names. Names are case-sensitive and are not
         * trimmed, so "HiRail, NotCmv" keeps HiRail and loses " NotCmv".
         */
        fun parse(str: String): EnumSet<HosException> {
            // dropLastWhile strips trailing empty pieces, so "" (which splits to [""]) and
            // "HiRail," parse cleanly. An empty piece in the middle still reaches valueOf and is
            // skipped there.
            return str.split(",")
                .dropLastWhile { it.isEmpty() }
                .toTypedArray()
                .mapNotNull {
                    // valueOf throws IllegalArgumentException for an unknown name, and that piece
                    // becomes null, which mapNotNull discards. For example, "HiRail,Bogus,NotCmv"
                    // yields {HiRail, NotCmv}, and repeated names collapse into one entry.
                    try {
                        valueOf(it)
                    } catch (e: IllegalArgumentException) {
                        null
                    }
                }
                .toCollection(EnumSet.noneOf(HosException::class.java))
        }

        /**
         * Writes names joined by commas with no spaces, in declaration order rather than the order
         * the set was filled. {NotCmv, HiRail} gives "HiRail,NotCmv", and an empty set gives "".
         * parse reads this format back.
         */
        fun toCsv(exceptions: EnumSet<HosException>): String {
            val sb = StringBuilder()
            var first = true
            for (exception in exceptions) {
                if (first)
                    first = false
                else
                    sb.append(",")
                // Appending the enum uses its toString, which here is the constant name that
                // valueOf expects.
                sb.append(exception)
            }
            return sb.toString()
        }

        /**
         * The when is used as an expression without an else, so it must cover every Cycle value. A
         * new cycle must be mapped here before this compiles. Each call returns the same shared
         * set instance, so a change made by one caller appears in later results.
         */
        fun exceptionsForCycle(cycle: Cycle): EnumSet<HosException> {
            return when (cycle) {
                Cycle.US60hr7days,
                Cycle.US70hr8days,
                Cycle.Alaska70hr7days,
                Cycle.Alaska80hr8days,
                Cycle.Alabama60hr7days,
                Cycle.Alabama70hr8days,
                Cycle.Florida70hr7days,
                Cycle.Florida80hr8days,
                Cycle.Illinois60hr7days,
                Cycle.Illinois70hr8days,
                Cycle.Maryland70hr7days,
                Cycle.Maryland80hr8days,
                Cycle.Massachusetts60hr7days,
                Cycle.Massachusetts70hr8days,
                Cycle.NewHampshire60hr7days,
                Cycle.NewHampshire70hr8days,
                Cycle.NewYork60hr7days,
                Cycle.NewYork70hr8days,
                Cycle.NorthCarolina70hr7days,
                Cycle.NorthCarolina80hr8days,
                Cycle.NorthDakota70hr7days,
                Cycle.Pennsylvania60hr7days,
                Cycle.Pennsylvania70hr8days,
                Cycle.SouthCarolina70hr7days,
                Cycle.SouthCarolina80hr8days,
                Cycle.Tennessee60hr7days,
                Cycle.Tennessee70hr8days,
                Cycle.Texas70hr7days,
                Cycle.Vermont60hr7days,
                Cycle.Vermont70hr8days,
                Cycle.Virginia70hr7days,
                Cycle.Virginia80hr8days,
                Cycle.Wisconsin70hr7days,
                Cycle.Wisconsin80hr8days -> usaExceptions
                // California gets the base US set plus CaliforniaTankDriver.
                Cycle.California80hr8days -> californiaExceptions
                Cycle.Michigan60hr7days,
                Cycle.Michigan70hr8days -> michiganExceptions
                Cycle.Can70hr7daysSouth,
                Cycle.Can120hr14daysSouth,
                Cycle.Can80hr7daysNorth,
                Cycle.Can120hr14daysNorth -> canExceptions
                // Alberta gets only the two Canadian condition-based exceptions.
                Cycle.Alberta -> canAlbertaExceptions
            }
        }

        /**
         * clone copies the input, so the caller's set is left unchanged. Because Alberta's entries
         * are all in canExceptions, this removes every Canadian entry.
         */
        fun removeCanExceptions(exceptions: EnumSet<HosException>): EnumSet<HosException> {
            val result = exceptions.clone()
            result.removeAll(canExceptions)
            return result
        }

        /**
         * Only the base US set is removed, so state entries survive. {HiRail,
         * CaliforniaTankDriver, CanLocalNoLog} becomes {CaliforniaTankDriver, CanLocalNoLog}.
         */
        fun removeUsaExceptions(exceptions: EnumSet<HosException>): EnumSet<HosException> {
            val result = exceptions.clone()
            result.removeAll(usaExceptions)
            return result
        }
    }
}
