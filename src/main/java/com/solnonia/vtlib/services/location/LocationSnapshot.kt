package com.solnonia.vtlib.services.location

import com.solnonia.geo.CityGeoLookup
import com.solnonia.hos.model.impl.GpsSource
import com.solnonia.hos.model.impl.OdometerUnits
import org.joda.time.DateTime

/**
 * The current position as the app knows it: the last fix, the distance in km driven since the
 * previous fix, and whether it is only the placeholder used before any fix arrived.
 */
data class LocationSnapshot(
    val location: GpsLocation,
    val distanceKm: Double,
    val isPlaceholder: Boolean
) {
    val latitude: Double get() = location.latitude
    val longitude: Double get() = location.longitude
    val heading: Int get() = location.heading
    val gpsSource: GpsSource get() = location.gpsSource
    val time: DateTime get() = location.time

    /** The position relative to the nearest known city, e.g. "12mi NE Springfield, IL". */
    fun getLocationName(unused: Boolean, units: OdometerUnits): String =
        CityGeoLookup.describeLocation(latitude, longitude, units)

    fun formatLocation(unused: Boolean, units: OdometerUnits): String = getLocationName(unused, units)
}
