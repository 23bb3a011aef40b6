/*
 * Lists the hours-of-service cycles, each pairing a short label with a Country. The US group holds
 * the two federal cycles plus state variants, and the Canada group holds four federal cycles and
 * Alberta. A caller can filter cycles by ruleset through getCountry and read the short form
 * through getLabel.
 */
package com.solnonia.hos.model.impl;

import kotlin.jvm.internal.Intrinsics;

public enum Cycle {

    /**
     * Labels use a two-letter prefix, US or a state code, then hours and days; Illinois60hr7days
     * becomes IL60hr7days.
     */
    US60hr7days("US60hr7days", Country.USA),
    US70hr8days("US70hr8days", Country.USA),

    Alaska70hr7days("AK70hr7days", Country.USA),
    Alaska80hr8days("AK80hr8days", Country.USA),
    Alabama60hr7days("AL60hr7days", Country.USA),
    Alabama70hr8days("AL70hr8days", Country.USA),
    California80hr8days("CA80hr8days", Country.USA),
    Florida70hr7days("FL70hr7days", Country.USA),
    Florida80hr8days("FL80hr8days", Country.USA),
    Illinois60hr7days("IL60hr7days", Country.USA),
    Illinois70hr8days("IL70hr8days", Country.USA),
    Maryland70hr7days("MD70hr7days", Country.USA),
    Maryland80hr8days("MD80hr8days", Country.USA),
    Massachusetts60hr7days("MA60hr7days", Country.USA),
    Massachusetts70hr8days("MA70hr8days", Country.USA),
    Michigan60hr7days("MI60hr7days", Country.USA),
    Michigan70hr8days("MI70hr8days", Country.USA),
    NewHampshire60hr7days("NH60hr7days", Country.USA),
    NewHampshire70hr8days("NH70hr8days", Country.USA),
    NewYork60hr7days("NY60hr7days", Country.USA),
    NewYork70hr8days("NY70hr8days", Country.USA),
    NorthCarolina70hr7days("NC70hr7days", Country.USA),
    NorthCarolina80hr8days("NC80hr8days", Country.USA),
    NorthDakota70hr7days("ND70hr7days", Country.USA),
    Pennsylvania60hr7days("PA60hr7days", Country.USA),
    Pennsylvania70hr8days("PA70hr8days", Country.USA),
    SouthCarolina70hr7days("SC70hr7days", Country.USA),
    SouthCarolina80hr8days("SC80hr8days", Country.USA),
    Tennessee60hr7days("TN60hr7days", Country.USA),
    Tennessee70hr8days("TN70hr8days", Country.USA),
    Texas70hr7days("TX70hr7days", Country.USA),
    Vermont60hr7days("VT60hr7days", Country.USA),
    Vermont70hr8days("VT70hr8days", Country.USA),
    Virginia70hr7days("VA70hr7days", Country.USA),
    Virginia80hr8days("VA80hr8days", Country.USA),
    Wisconsin70hr7days("WI70hr7days", Country.USA),
    Wisconsin80hr8days("WI80hr8days", Country.USA),

    //Canada
    Can70hr7daysSouth("CanS70hr7days", Country.Canada),
    Can120hr14daysSouth("CanS120hr14days", Country.Canada),
    Can80hr7daysNorth("CanN80hr7days", Country.Canada),
    Can120hr14daysNorth("CanN120hr14days", Country.Canada),

    //Canada - Alberta
    Alberta("Alberta", Country.Canada);

    /**
     * Differs from the constant name, so matching a stored label must go through getLabel; name()
     * and valueOf would not match, for example, CanS70hr7days.
     */
    private final String label;
    /**
     * Alberta is tagged Canada like the federal Canadian cycles, so the country alone cannot
     * separate it from them.
     */
    private final Country country;

    /**
     * Label comes first, then country, the reverse of DrivingRuleType's constructor; both
     * arguments are checked, and null throws.
     */
    Cycle(String label, Country country) {
        Intrinsics.checkParameterIsNotNull(label, "label");
        Intrinsics.checkParameterIsNotNull(country, "country");
        this.label = label;
        this.country = country;
    }

    public final String getLabel() {
        return label;
    }

    public final Country getCountry() {
        return country;
    }

}
