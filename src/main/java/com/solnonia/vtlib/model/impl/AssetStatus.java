/*
 * Holds one reading for an asset: event time, latitude and longitude, total engine hours, total
 * odometer in kilometres, and the user and asset server ids. The SerializedName annotations make
 * Gson map those two ids to the JSON names "userId" and "assetId".
 */
package com.solnonia.vtlib.model.impl;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public final class AssetStatus extends Model {

    /**
     * Public and starts null: getEventTime throws until setEventTime or deserialisation fills it.
     */
    public DateTime eventTime;

    private double latitude;

    private double longitude;

    /**
     * Starts as a zero-length Duration, so the getter returns a value even before any reading is
     * applied.
     */
    private Duration totalEngineHours = new Duration(0L);

    private double totalOdometerKm;

    /**
     * Gson reads and writes the JSON key "userId" into this field, so that key must be used in
     * place of the field's own name.
     */
    @SerializedName("userId")
    private long userServerId;

    @SerializedName("assetId")
    private long vehicleAssetId;

    public final DateTime getEventTime() {
        DateTime eventTime = this.eventTime;
        if (eventTime == null) {
            Intrinsics.throwUninitializedPropertyAccessException("eventTime");
        }
        return eventTime;
    }

    public final void setEventTime(DateTime dateTime) {
        // Rejects null, so once set through here eventTime stays non-null.
        Intrinsics.checkParameterIsNotNull(dateTime, "<set-?>");
        this.eventTime = dateTime;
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

    public final void setTotalEngineHours(Duration duration) {
        Intrinsics.checkParameterIsNotNull(duration, "<set-?>");
        this.totalEngineHours = duration;
    }

    public final Duration getTotalEngineHours() {
        return this.totalEngineHours;
    }

    public final void setTotalOdometerKm(double totalOdometerKm) {
        this.totalOdometerKm = totalOdometerKm;
    }

    public final double getTotalOdometerKm() {
        return this.totalOdometerKm;
    }

    public final void setUserServerId(long userServerId) {
        this.userServerId = userServerId;
    }

    public final long getUserServerId() {
        return this.userServerId;
    }

    public final void setVehicleAssetId(long vehicleAssetId) {
        this.vehicleAssetId = vehicleAssetId;
    }

    public final long getVehicleAssetId() {
        return this.vehicleAssetId;
    }
}
