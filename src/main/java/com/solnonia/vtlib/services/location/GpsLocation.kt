package com.solnonia.vtlib.services.location

import com.solnonia.hos.model.impl.GpsSource
import org.joda.time.DateTime

/**
 * One position fix: coordinates in degrees, heading in degrees, the source and the fix time.
 */
data class GpsLocation(
    val latitude: Double,
    val longitude: Double,
    val heading: Int,
    val gpsSource: GpsSource,
    val time: DateTime
)
