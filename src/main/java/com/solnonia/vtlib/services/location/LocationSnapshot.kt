package com.solnonia.vtlib.services.location

import com.solnonia.geo.CityGeoLookup
import com.solnonia.geo.GeocodeResult
import com.solnonia.hos.model.impl.Country
import com.solnonia.hos.model.impl.GpsSource
import com.solnonia.hos.model.impl.OdometerUnits
import com.solnonia.hos.model.impl.State
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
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

    /**
     * The position relative to the nearest known city, e.g. "12mi NE Springfield, IL". In personal
     * use it is worked out from the position at one decimal, the precision its coordinates are
     * shown with then. Empty while no fix has arrived: the location is unknown.
     */
    fun getLocationName(personalUse: Boolean, units: OdometerUnits): String =
        if (isPlaceholder) "" else if (personalUse) CityGeoLookup.describeLocation(Math.round(latitude * 10) / 10.0, Math.round(longitude * 10) / 10.0, units)
        else CityGeoLookup.describeLocation(latitude, longitude, units)

    fun formatLocation(personalUse: Boolean, units: OdometerUnits): String = getLocationName(personalUse, units)

    /** The address of the position, from the nearest known city, worked out off the main thread. */
    fun reverseGeocode(units: OdometerUnits): Observable<GeocodeResult> = Observable.fromCallable {
        val description = getLocationName(false, units)
        val city = if (isPlaceholder) null else CityGeoLookup.findNearestCity(latitude, longitude)
        val country = if (city?.country == "CA") Country.Canada else Country.USA
        val state = State.values().firstOrNull { it.stateCode == city?.state && it.country == country }
        GeocodeResult(description, description, "", city?.name ?: "", state)
    }.subscribeOn(Schedulers.io())

    fun observeAddress(units: OdometerUnits): Observable<GeocodeResult> = reverseGeocode(units)
}
