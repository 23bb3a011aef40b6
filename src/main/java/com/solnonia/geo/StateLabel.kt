package com.solnonia.geo

/** The short state or province text shown for a position. */
class StateLabel(val label: String)
