package com.solnonia.geo

import android.content.res.Resources
import com.solnonia.hos.model.impl.Country
import com.solnonia.hos.model.impl.State
import com.solnonia.vtlib.analytics.Analytics

/**
 * Finds the state or province of a position: that of the nearest city in the lists that
 * CityGeoLookup loads (the app loads them at start).
 */
class StateBoundariesUtil(private val analytics: Analytics, private val resources: Resources) {

    /** Null while no city is loaded, at 0,0 (no fix yet) or when the nearest city's state is unknown. */
    fun findStateBoundaries(latitude: Double, longitude: Double): StateBoundaries? {
        if (latitude == 0.0 && longitude == 0.0) return null
        val city = CityGeoLookup.findNearestCity(latitude, longitude) ?: return null
        val country = if (city.country == "CA") Country.Canada else Country.USA
        val state = State.values().firstOrNull { it.stateCode == city.state && it.country == country }
            ?: return null
        return StateBoundaries(state)
    }
}
