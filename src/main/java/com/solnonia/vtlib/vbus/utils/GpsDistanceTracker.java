package com.solnonia.vtlib.vbus.utils;

import android.location.Location;

import com.solnonia.vtlib.services.location.LocationSnapshot;

/**
 * Keeps track of the last latitude and longitude.  When a new position is given,
 * the tracker returns the distance in kilometres from the previous position, or 0
 * when the coordinates are unreasonable or it moved less than 100 metres.
 */
public final class GpsDistanceTracker {

    public static final Companion Companion = new Companion(null);
    /**
     * NaN marks "no position yet".
     */
    private double lastLatitude = Double.NaN;
    private double lastLongitude = Double.NaN;

    /**
     * Returns kilometres, e.g. 250 m gives 0.25 and 99 m gives 0.0. The stored position isn't
     * moved after a measurement; callers do that with setLastPosition.
     */
    public final double distanceFromLast(LocationSnapshot eldPos) {
        // Both coordinates are bounded by 180. A NaN fails the check, and an unchanged position
        // gives 0.
        if (Math.abs(eldPos.getLatitude()) <= 180 && Math.abs(eldPos.getLongitude()) <= 180 &&
                (lastLatitude != eldPos.getLatitude() || lastLongitude != eldPos.getLongitude())) {
            if (!Double.isNaN(lastLatitude) && !Double.isNaN(lastLongitude)) {
                float[] results = new float[1];
                Location.distanceBetween(this.lastLatitude, this.lastLongitude, eldPos.getLatitude(),
                        eldPos.getLongitude(), results);
                double distanceInM = results[0];
                return distanceInM >= 100 ? distanceInM / 1000 : 0.0d;
            }
            // The first valid fix only becomes the reference point.
            setLastPosition(eldPos);
            return 0.0d;
        }
        return 0.0d;
    }

    public final void setLastPosition(LocationSnapshot eldPos) {
        if (Math.abs(eldPos.getLatitude()) <= 180 && Math.abs(eldPos.getLongitude()) <= 180) {
            this.lastLatitude = eldPos.getLatitude();
            this.lastLongitude = eldPos.getLongitude();
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }
    }
}
