/*
 * Holds fixed conversion factors. The private constructor leaves INSTANCE as the only object, and
 * each getter returns the matching static field unchanged.
 */
package com.solnonia.hos.calculation;

public final class UnitConversions {

    public static final UnitConversions INSTANCE = new UnitConversions();

    /**
     * The reciprocal of kilometersPerMile: 1 / 1.609344 ≈ 0.621371192, so 100 km × 0.621371192 ≈
     * 62.14 miles.
     */
    public static final double milesPerKilometer = 0.621371192;

    public static final double kilometersPerMile = 1.609344;

    public static final double litersPerGallon = 3.78541178;

    public static final double metersPerKilometer = 1000d;

    public static final double thousandOne = 1001d;

    public static final double thousandTwo = 1002d;

    private UnitConversions() {
    }

    public final double getMilesPerKilometer() {
        return milesPerKilometer;
    }

    public final double getKilometersPerMile() {
        return kilometersPerMile;
    }

    public final double getLitersPerGallon() {
        return litersPerGallon;
    }

    public final double getMetersPerKilometer() {
        return metersPerKilometer;
    }

    public final double getThousandOne() {
        return thousandOne;
    }

    public final double getThousandTwo() {
        return thousandTwo;
    }

}
