package com.solnonia.geo

import com.solnonia.hos.model.impl.State

/**
 * An address found for a position: the full address, the text shown as an event's location, and
 * its parts for forms that fill street, city and state separately.
 */
data class GeocodeResult(
    val address: String,
    val locationDescription: String,
    val streetAddress: String,
    val city: String,
    val state: State?
)
