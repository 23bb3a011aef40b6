/*
 * Holds the editable state of one duty status change: the chosen and previous event types,
 * location text, note, odometer reading and its source, coordinates, distance from the last GPS
 * fix, GPS source and timestamp. The presenter reads these values when saving and rewrites the
 * event type and timestamp along the way, so the instance is shared, mutable state rather than a
 * snapshot. The no-argument constructor marks every unknown numeric reading as NaN instead of
 * zero. equals and hashCode cover all eleven fields, so two models match only when every value
 * agrees.
 */
package com.solnonia.drivertraq.dialogs.dutystatus;

import com.solnonia.hos.model.impl.EventType;
import com.solnonia.hos.model.impl.GpsSource;
import com.solnonia.hos.model.impl.OdometerSource;

import kotlin.jvm.internal.DoubleCompanionObject;
import kotlin.jvm.internal.Intrinsics;

import org.joda.time.DateTime;

public final class DutyStatusChangeModel {

    private EventType eventType;
    private String location;
    private String note;
    /**
     * Kilometres; NaN means no reading was entered, which the presenter rejects for driving and
     * otherwise sends as 0.0.
     */
    private double odometerKm;
    private OdometerSource odometerSource;
    private double latitude;
    private double longitude;
    private double distLastGpsFixKm;
    private GpsSource gpsSource;
    /**
     * Event type in effect before this change; the presenter writes a location event only when the
     * final event type differs from it.
     */
    private EventType previousEventType;
    /**
     * Overwritten with the current time by the presenter once validation passes, so the value set
     * here is only provisional.
     */
    private DateTime timestamp;

    public DutyStatusChangeModel(EventType eventType, String location, String note, double odometerKm, OdometerSource odometerSource, double latitude, double longitude, double distLastGpsFixKm, GpsSource gpsSource, EventType previousEventType, DateTime timestamp) {
        this.eventType = eventType;
        this.location = location;
        this.note = note;
        this.odometerKm = odometerKm;
        this.odometerSource = odometerSource;
        this.latitude = latitude;
        this.longitude = longitude;
        this.distLastGpsFixKm = distLastGpsFixKm;
        this.gpsSource = gpsSource;
        this.previousEventType = previousEventType;
        this.timestamp = timestamp;
    }

    public final EventType getEventType() {
        return eventType;
    }

    public final void setEventType(EventType eventType) {
        this.eventType = eventType;
    }

    public final void setLocation(String location) {
        this.location = location;
    }

    public final String getLocation() {
        return this.location;
    }

    public final void setNote(String note) {
        this.note = note;
    }

    public final String getNote() {
        return this.note;
    }

    public final void setOdometerKm(double odometerKm) {
        this.odometerKm = odometerKm;
    }

    public final double getOdometerKm() {
        return odometerKm;
    }

    public final void setOdometerSource(OdometerSource odometerSource) {
        this.odometerSource = odometerSource;
    }

    public final OdometerSource getOdometerSource() {
        return odometerSource;
    }

    public final void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public final double getLatitude() {
        return this.latitude;
    }

    public final void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public final double getLongitude() {
        return this.longitude;
    }

    public final void setDistLastGpsFixKm(double distLastGpsFixKm) {
        this.distLastGpsFixKm = distLastGpsFixKm;
    }

    public final double getDistLastGpsFixKm() {
        return this.distLastGpsFixKm;
    }

    public final void setGpsSource(GpsSource gpsSource) {
        this.gpsSource = gpsSource;
    }

    public final void setPreviousEventType(EventType eventType) {
        this.previousEventType = eventType;
    }

    public final EventType getPreviousEventType() {
        return previousEventType;
    }

    public final void setTimestamp(DateTime timestamp) {
        this.timestamp = timestamp;
    }

    public final DateTime getTimestamp() {
        return timestamp;
    }

    //public constructor

    public DutyStatusChangeModel() {
        // NaN defaults let validateOdometer tell a missing reading apart from a real 0.0 km; a
        // zero default would let a driving event through without an odometer value. The null
        // previous type means any chosen non-null type counts as a change.
        this(null, "", "", Double.NaN, OdometerSource.ECU, Double.NaN, Double.NaN, Double.NaN, GpsSource.EITHER_DEVICE, null, DateTime.now());
    }

    //general methods

    @Override
    public boolean equals(Object o) {
        // Identity returns true at once; otherwise the argument must be a DutyStatusChangeModel
        // whose every field matches.
        if (this != o) {
            if (o instanceof DutyStatusChangeModel) {
                DutyStatusChangeModel other = (DutyStatusChangeModel) o;

                // Reference fields compare null-safely through Intrinsics.areEqual. Doubles use
                // Double.compare rather than ==, so two NaN readings count as equal and 0.0
                // differs from -0.0, which keeps equals consistent with hashCode hashing the same
                // bit patterns.
                if (Intrinsics.areEqual(eventType, other.eventType) && Intrinsics.areEqual(location, other.location) && Intrinsics
                        .areEqual(note, other.note) && Double.compare(odometerKm, other.odometerKm) == 0 && Intrinsics
                        .areEqual(odometerSource, other.odometerSource) && Double.compare(latitude, other.latitude) == 0 &&
                        Double.compare(longitude, other.longitude) == 0 && Double.compare(distLastGpsFixKm,
                        other
                        .distLastGpsFixKm) == 0 && Intrinsics.areEqual(gpsSource, other.gpsSource) && Intrinsics.areEqual(previousEventType, other
                        .previousEventType) && Intrinsics.areEqual(timestamp, other.timestamp)) {

                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        EventType eventType = this.eventType;

        // Starts from the event type's hash, or 0 when null, then folds in each later field as
        // result * 31 + fieldHash in declaration order, wrapping silently on int overflow.
        int result = eventType != null ? eventType.hashCode() : 0;
        String location = this.location;

        result = result * 31 + (location != null ? location.hashCode() : 0);
        String note = this.note;

        result = result * 31 + (note != null ? note.hashCode() : 0);
        // A double hashes like Double.hashCode: its 64 bits XORed with their upper 32 bits, cut to
        // int; e.g. bits 0x0000000100000002 give 0x0000000100000003, which becomes 3.
        // doubleToLongBits gives every NaN the same bits, so NaN fields hash alike.
        long bits = Double.doubleToLongBits(this.odometerKm);
        result = result * 31 + (int) (bits ^ bits >>> 32);

        OdometerSource odometerSource = this.odometerSource;

        result = result * 31 + (odometerSource != null ? odometerSource.hashCode() : 0);
        bits = Double.doubleToLongBits(this.latitude);
        result = result * 31 + (int) (bits ^ bits >>> 32);
        bits = Double.doubleToLongBits(this.longitude);
        result = result * 31 + (int) (bits ^ bits >>> 32);
        bits = Double.doubleToLongBits(this.distLastGpsFixKm);
        result = result * 31 + (int) (bits ^ bits >>> 32);

        GpsSource gpsSource = this.gpsSource;

        result = result * 31 + (gpsSource != null ? gpsSource.hashCode() : 0);

        EventType previousEventType = this.previousEventType;

        result = result * 31 + (previousEventType != null ? previousEventType.hashCode() : 0);
        DateTime timestamp = this.timestamp;

        result = result * 31 + (timestamp != null ? timestamp.hashCode() : 0);

        return result;
    }

    @Override
    public String toString() {
        // Prints every field in declaration order; null references appear as "null" and unread
        // numeric values as "NaN".
        return "DutyStatusChangeModel(eventType=" + this.eventType + ", location=" + this.location + ", note=" +
                this.note + ", odometerKm=" + this.odometerKm + ", odometerSource=" + this.odometerSource + ", " +
                "latitude=" + this.latitude + ", longitude=" + this.longitude + ", distLastGpsFixKm=" + this
                .distLastGpsFixKm + ", gpsSource=" + this.gpsSource + ", previousEventType=" + this
                .previousEventType + ", timestamp=" + this.timestamp + ")";
    }
}
