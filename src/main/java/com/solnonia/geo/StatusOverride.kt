package com.solnonia.geo

/**
 * A GPS status set by hand in place of the one the location service reports. The session manager
 * only keeps it; nothing in the app sets one yet.
 */
class StatusOverride
