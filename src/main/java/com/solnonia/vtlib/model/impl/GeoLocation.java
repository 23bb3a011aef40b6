/*
 * Makes each city a JTS Point so a spatial index can store it, while keeping its name, state,
 * country, time zone and both coordinates as final fields. The point's x is the latitude and its y
 * the longitude, so getX() equals getLatitude() and getY() equals getLongitude().
 */
package com.solnonia.vtlib.model.impl;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import org.joda.time.DateTimeZone;

/**
 * A city of the city table, as a point (x = latitude, y = longitude, the order the city lookup
 * searches in) that a spatial index can hold.
 */
public final class GeoLocation extends Point {
    /**
     * One factory is shared by every instance; it builds the one-coordinate sequence and becomes
     * the point's factory.
     */
    private static final GeometryFactory FACTORY = new GeometryFactory();

    private final String name;
    private final String state;
    private final String country;
    private final DateTimeZone timeZone;
    private final double latitude;
    private final double longitude;

    public GeoLocation(String name, String state, String country, DateTimeZone timeZone, double latitude, double longitude) {
        super(FACTORY.getCoordinateSequenceFactory().create(new Coordinate[]{new Coordinate(latitude, longitude)}), FACTORY);
        this.name = name;
        this.state = state;
        this.country = country;
        this.timeZone = timeZone;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getName() {
        return name;
    }

    public String getCountry() {
        return country;
    }

    public String getState() {
        return state;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
