package com.solnonia.geo

import com.solnonia.hos.model.impl.Country
import com.solnonia.hos.model.impl.State

/** The state or province a position lies in. */
class StateBoundaries(val state: State) {
    val country: Country get() = state.country

    val stateCode: String get() = state.stateCode

    override fun toString(): String = state.stateName
}
