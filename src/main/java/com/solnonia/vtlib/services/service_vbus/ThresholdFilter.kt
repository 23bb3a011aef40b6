package com.solnonia.vtlib.services.service_vbus

/**
 * Smooths a stream of readings against a threshold: the reading counts as above (or below) only
 * when the last [window] readings all are, and a crossing is reported once, on the reading that
 * completes the change.
 */
class ThresholdFilter(private var threshold: Double, private val window: Int) {
    private val values = ArrayDeque<Double>()
    private var above = false
    private var crossedAbove = false
    private var crossedBelow = false

    fun setThreshold(threshold: Double) {
        this.threshold = threshold
    }

    fun addValue(value: Double) {
        values.addLast(value)
        while (values.size > window) values.removeFirst()
        crossedAbove = !above && isAboveThreshold()
        crossedBelow = above && isBelowThreshold()
        if (crossedAbove) above = true
        if (crossedBelow) above = false
    }

    fun isAboveThreshold(): Boolean = values.size >= window && values.all { it > threshold }

    fun isBelowThreshold(): Boolean = values.size >= window && values.all { it <= threshold }

    fun crossedAboveThreshold(): Boolean = crossedAbove

    fun crossedBelowThreshold(): Boolean = crossedBelow
}
