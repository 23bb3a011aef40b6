/*
 * Holds one snapshot of a driver's hours-of-service status together with vehicle telemetry, and it
 * can only be created through the nested Builder because the constructor is private. Callers fill
 * a Builder with either the void setters or the chained with-methods, then call build(), which
 * copies every Builder value into the final fields in one pass. The outer class declares only
 * getters, and Gson annotations give three fields a different name in the serialized form.
 * Anything never set keeps the Builder's default: zero, false, null, or the Builder's creation
 * time for eventTime.
 */
package com.solnonia.vtlib.model.impl;

import com.google.gson.annotations.SerializedName;
import com.solnonia.hos.model.impl.EventType;
import com.solnonia.hos.model.impl.GpsSource;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Extends Model, whose id is filled through the inherited setId in the constructor; every field
 * declared here is final and assigned exactly once, from the Builder.
 */
public final class DriverStatus extends Model {
    /**
     * The JSON key is userId while the Java field and getters say userServerId, so renaming the
     * field does not change the serialized form.
     */
    @SerializedName("userId")
    private final long userServerId;
    /**
     * Serialized as accountId, the same key Dvir uses for its account field.
     */
    @SerializedName("accountId")
    private final long accountServerId;
    private final EventType eventType;
    private final DateTime eventTime;
    /**
     * Defaults to 0.0, as does longitude, when the Builder never sets it, so an unset position
     * reads as 0,0 rather than as missing.
     */
    private final double latitude;
    private final double longitude;
    private final String location;
    private final Duration availableDrive;
    private final Duration availableShift;
    private final Duration availableCycle;
    /**
     * Serialized as availableBreak, which matches the getter getAvailableBreak and the Builder
     * methods rather than this shortened field name.
     */
    @SerializedName("availableBreak")
    private final Duration availableBrk;
    /**
     * Like the other next-violation and gain-time fields, this has no default in the Builder and
     * stays null unless a setter or with-method provides it.
     */
    private final DateTime nextViolationTimestamp;
    private final String nextViolation;
    private final Duration gainTimeHowMuch;
    private final Duration gainTimeHowMuchNextDay;
    private final DateTime gainTimeWhen;
    private final String gainTimeWhich;
    /**
     * Boxed, so it stays null when never set; speedKph and odometerKm are primitives and read 0
     * instead.
     */
    private final Integer fuelLevel;
    private final String mobileOSVersion;
    /**
     * Primitive; withSpeedKph maps a null argument to 0, so a missing speed cannot be told apart
     * from a speed of zero.
     */
    private final double speedKph;
    private final double odometerKm;
    /**
     * Plain int with no range check: whatever the Builder holds, negative or above 359, is copied
     * unchanged.
     */
    private final int heading;
    private final String softwareVersion;
    /**
     * Defaults to false, as does vehiclePowerOn, when the Builder never sets it.
     */
    private final boolean vbusConnected;
    private final boolean vehiclePowerOn;
    /**
     * Boxed like fuelLevel and null when unset; gpsSource below is likewise null unless given.
     */
    private final Long assetId;
    private final GpsSource gpsSource;

    /**
     * Reads each value through the Builder's getters at build time. The values are copied, so
     * later changes to the Builder do not reach an instance that has already been built, and the
     * same Builder can build again with updated values.
     */
    private DriverStatus(Builder builder) {
        // The id is not a field of this class; it goes through Model's setter, and it is 0 if the
        // Builder's setId was never called.
        setId(builder.getId());
        accountServerId = builder.getAccountServerId();
        assetId = builder.getAssetId();
        availableBrk = builder.getAvailableBreak();
        availableCycle = builder.getAvailableCycle();
        availableDrive = builder.getAvailableDrive();
        availableShift = builder.getAvailableShift();
        eventTime = builder.getEventTime();
        eventType = builder.getEventType();
        fuelLevel = builder.getFuelLevel();
        gainTimeHowMuch = builder.getGainTimeHowMuch();
        gainTimeHowMuchNextDay = builder.getGainTimeHowMuchNextDay();
        gainTimeWhen = builder.getGainTimeWhen();
        gainTimeWhich = builder.getGainTimeWhich();
        gpsSource = builder.getGpsSource();
        heading = builder.getHeading();
        latitude = builder.getLatitude();
        longitude = builder.getLongitude();
        location = builder.getLocation();
        mobileOSVersion = builder.getMobileOSVersion();
        nextViolation = builder.getNextViolation();
        nextViolationTimestamp = builder.getNextViolationTimestamp();
        odometerKm = builder.getOdometerKm();
        softwareVersion = builder.getSoftwareVersion();
        speedKph = builder.getSpeedKph();
        userServerId = builder.getUserServerId();
        vbusConnected = builder.getVbusConnected();
        vehiclePowerOn = builder.getVehiclePowerOn();
    }

    public final long getUserServerId() {
        return userServerId;
    }

    public final long getAccountServerId() {
        return accountServerId;
    }

    public final EventType getEventType() {
        return eventType;
    }

    public final DateTime getEventTime() {
        return eventTime;
    }

    public final double getLatitude() {
        return latitude;
    }

    public final double getLongitude() {
        return longitude;
    }

    public final String getLocation() {
        return location;
    }

    public final Duration getAvailableDrive() {
        return availableDrive;
    }

    public final Duration getAvailableShift() {
        return availableShift;
    }

    public final Duration getAvailableCycle() {
        return availableCycle;
    }

    public final Duration getAvailableBreak() {
        return availableBrk;
    }

    public final DateTime getNextViolationTimestamp() {
        return nextViolationTimestamp;
    }

    public final String getNextViolation() {
        return nextViolation;
    }

    public final Duration getGainTimeHowMuch() {
        return gainTimeHowMuch;
    }

    public final Duration getGainTimeHowMuchNextDay() {
        return gainTimeHowMuchNextDay;
    }

    public final DateTime getGainTimeWhen() {
        return gainTimeWhen;
    }

    public final String getGainTimeWhich() {
        return gainTimeWhich;
    }

    public final Integer getFuelLevel() {
        return fuelLevel;
    }

    public final String getMobileOSVersion() {
        return mobileOSVersion;
    }

    public final double getSpeedKph() {
        return speedKph;
    }

    public final double getOdometerKm() {
        return odometerKm;
    }

    public final int getHeading() {
        return heading;
    }

    /**
     * Boolean getters use the get prefix rather than is, both here and in the Builder.
     */
    public final boolean getVbusConnected() {
        return vbusConnected;
    }

    public final boolean getVehiclePowerOn() {
        return vehiclePowerOn;
    }

    public final String getSoftwareVersion() {
        return softwareVersion;
    }

    public final Long getAssetId() {
        return assetId;
    }

    public final GpsSource getGpsSource() {
        return gpsSource;
    }

    /**
     * Collects values before build(). Every field has a getter and a void setter, and all fields
     * except id, eventTime and location also have a chained with-method returning this. Both
     * setter styles write the same field, so they can be mixed freely.
     */
    public static final class Builder {

        private long id;
        private long accountServerId;
        private EventType eventType;
        /**
         * Set when the Builder is constructed, so a status built later without setEventTime
         * carries the Builder's creation time, not the build time. setEventTime(null) replaces
         * this default with null.
         */
        private DateTime eventTime = DateTime.now();
        private double latitude;
        private double longitude;
        private String location;
        private Duration availableDrive;
        private Duration availableShift;
        private Duration availableCycle;
        private Duration availableBrk;
        private DateTime nextViolationTimestamp;
        private String nextViolation;
        private Duration gainTimeHowMuch;
        private Duration gainTimeHowMuchNextDay;
        private DateTime gainTimeWhen;
        private String gainTimeWhich;
        private Integer fuelLevel;
        private String mobileOSVersion;
        private double speedKph;
        private double odometerKm;
        private int heading;
        private String softwareVersion;
        private long userServerId;
        private boolean vbusConnected;
        private boolean vehiclePowerOn;
        private Long assetId;
        private GpsSource gpsSource;

        public final long getId() {
            return id;
        }

        /**
         * The only way to give the built status an id, since there is no with-method for it;
         * without this call the constructor passes 0 to setId.
         */
        public final void setId(long id) {
            this.id = id;
        }

        public final long getAccountServerId() {
            return accountServerId;
        }

        public final void setAccountServerId(long accountServerId) {
            this.accountServerId = accountServerId;
        }

        public final void setMobileOSVersion(String mobileOSVersion) {
            this.mobileOSVersion = mobileOSVersion;
        }

        public final String getMobileOSVersion() {
            return mobileOSVersion;
        }

        public final void setAssetId(Long assetId) {
            this.assetId = assetId;
        }

        public final Long getAssetId() {
            return assetId;
        }

        public final void setAvailableBreak(Duration availableBrk) {
            this.availableBrk = availableBrk;
        }

        public final Duration getAvailableBreak() {
            return availableBrk;
        }

        public final void setAvailableCycle(Duration availableCycle) {
            this.availableCycle = availableCycle;
        }

        public final Duration getAvailableCycle() {
            return availableCycle;
        }

        public final void setAvailableDrive(Duration availableDrive) {
            this.availableDrive = availableDrive;
        }

        public final Duration getAvailableDrive() {
            return availableDrive;
        }

        public final void setAvailableShift(Duration availableShift) {
            this.availableShift = availableShift;
        }

        public final Duration getAvailableShift() {
            return availableShift;
        }

        public final void setEventTime(DateTime eventTime) {
            this.eventTime = eventTime;
        }

        public final DateTime getEventTime() {
            return eventTime;
        }

        public final void setEventType(EventType eventType) {
            this.eventType = eventType;
        }

        public final EventType getEventType() {
            return eventType;
        }

        public final void setFuelLevel(Integer fuelLevel) {
            this.fuelLevel = fuelLevel;
        }

        public final Integer getFuelLevel() {
            return fuelLevel;
        }

        public final void setGainTimeHowMuch(Duration gainTimeHowMuch) {
            this.gainTimeHowMuch = gainTimeHowMuch;
        }

        public final Duration getGainTimeHowMuch() {
            return gainTimeHowMuch;
        }

        public final void setGainTimeHowMuchNextDay(Duration gainTimeHowMuchNextDay) {
            this.gainTimeHowMuchNextDay = gainTimeHowMuchNextDay;
        }

        public final Duration getGainTimeHowMuchNextDay() {
            return gainTimeHowMuchNextDay;
        }

        public final void setGainTimeWhen(DateTime gainTimeWhen) {
            this.gainTimeWhen = gainTimeWhen;
        }

        public final DateTime getGainTimeWhen() {
            return gainTimeWhen;
        }

        public final void setGainTimeWhich(String gainTimeWhich) {
            this.gainTimeWhich = gainTimeWhich;
        }

        public final String getGainTimeWhich() {
            return gainTimeWhich;
        }

        public final void setGpsSource(GpsSource gpsSource) {
            this.gpsSource = gpsSource;
        }

        public final GpsSource getGpsSource() {
            return gpsSource;
        }

        public final void setHeading(int heading) {
            this.heading = heading;
        }

        public final int getHeading() {
            return heading;
        }

        public final void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public final double getLatitude() {
            return latitude;
        }

        public final void setLongitude(double longitude) {
            this.longitude = longitude;
        }

        public final double getLongitude() {
            return longitude;
        }

        /**
         * Location has no with-method, so in a chained build it has to be set with this call on
         * the Builder before build().
         */
        public final void setLocation(String location) {
            this.location = location;
        }

        public final String getLocation() {
            return location;
        }

        public final void setNextViolation(String nextViolation) {
            this.nextViolation = nextViolation;
        }

        public final String getNextViolation() {
            return nextViolation;
        }

        public final void setNextViolationTimestamp(DateTime nextViolationTimestamp) {
            this.nextViolationTimestamp = nextViolationTimestamp;
        }

        public final DateTime getNextViolationTimestamp() {
            return nextViolationTimestamp;
        }

        /**
         * Takes a primitive, unlike withOdometerKm, so no null fallback is needed here; the same
         * holds for setSpeedKph.
         */
        public final void setOdometerKm(double odometerKm) {
            this.odometerKm = odometerKm;
        }

        public final double getOdometerKm() {
            return odometerKm;
        }

        public final void setSoftwareVersion(String softwareVersion) {
            this.softwareVersion = softwareVersion;
        }

        public final String getSoftwareVersion() {
            return softwareVersion;
        }

        public final void setSpeedKph(double speedKph) {
            this.speedKph = speedKph;
        }

        public final double getSpeedKph() {
            return speedKph;
        }

        public final void setUserServerId(long userServerId) {
            this.userServerId = userServerId;
        }

        public final long getUserServerId() {
            return userServerId;
        }

        public final boolean getVbusConnected() {
            return vbusConnected;
        }

        public final void setVbusConnected(boolean vbusConnected) {
            this.vbusConnected = vbusConnected;
        }

        public final boolean getVehiclePowerOn() {
            return vehiclePowerOn;
        }

        public final void setVehiclePowerOn(boolean vehiclePowerOn) {
            this.vehiclePowerOn = vehiclePowerOn;
        }

        /**
         * Each with-method writes the same field as its matching setter and returns this Builder,
         * so calls can be chained and ended with build().
         */
        public final Builder withAccountServerId(long accountServerId) {
            this.accountServerId = accountServerId;
            return this;
        }

        public final Builder withAssetId(Long assetId) {
            this.assetId = assetId;
            return this;
        }

        /**
         * Stores into availableBrk, the field that getAvailableBreak reads and that is serialized
         * as availableBreak.
         */
        public final Builder withAvailableBreak(Duration availableBreak) {
            this.availableBrk = availableBreak;
            return this;
        }

        public final Builder withAvailableCycle(Duration availableCycle) {
            this.availableCycle = availableCycle;
            return this;
        }

        public final Builder withAvailableDrive(Duration availableDrive) {
            this.availableDrive = availableDrive;
            return this;
        }

        public final Builder withAvailableShift(Duration availableShift) {
            this.availableShift = availableShift;
            return this;
        }

        public final Builder withEventType(EventType eventType) {
            this.eventType = eventType;
            return this;
        }

        public final Builder withFuelLevel(Integer fuelLevel) {
            this.fuelLevel = fuelLevel;
            return this;
        }

        public final Builder withGainTimeHowMuch(Duration gainTimeHowMuch) {
            this.gainTimeHowMuch = gainTimeHowMuch;
            return this;
        }

        public final Builder withGainTimeHowMuchNextDay(Duration gainTimeHowMuchNextDay) {
            this.gainTimeHowMuchNextDay = gainTimeHowMuchNextDay;
            return this;
        }

        public final Builder withGainTimeWhen(DateTime gainTimeWhen) {
            this.gainTimeWhen = gainTimeWhen;
            return this;
        }

        public final Builder withGainTimeWhich(String gainTimeWhich) {
            this.gainTimeWhich = gainTimeWhich;
            return this;
        }

        public final Builder withGpsSource(GpsSource gpsSource) {
            this.gpsSource = gpsSource;
            return this;
        }

        public final Builder withHeading(int heading) {
            this.heading = heading;
            return this;
        }

        public final Builder withLatitude(double latitude) {
            this.latitude = latitude;
            return this;
        }

        public final Builder withLongitude(double longitude) {
            this.longitude = longitude;
            return this;
        }

        public final Builder withMobileOSVersion(String mobileOSVersion) {
            this.mobileOSVersion = mobileOSVersion;
            return this;
        }

        public final Builder withNextViolation(String nextViolation) {
            this.nextViolation = nextViolation;
            return this;
        }

        public final Builder withNextViolationTimestamp(DateTime nextViolationTimestamp) {
            this.nextViolationTimestamp = nextViolationTimestamp;
            return this;
        }

        /**
         * Accepts a boxed Double and stores 0 when it is null, because the field is a primitive
         * and unboxing null would throw NullPointerException. For example, withOdometerKm(null)
         * gives 0.0 and withOdometerKm(1234.5) gives 1234.5.
         */
        public final Builder withOdometerKm(Double odometerKm) {
            this.odometerKm = odometerKm != null ? odometerKm : 0;
            return this;
        }

        public final Builder withSoftwareVersion(String softwareVersion) {
            this.softwareVersion = softwareVersion;
            return this;
        }

        /**
         * Same null-to-0 fallback as withOdometerKm: withSpeedKph(null) gives a speed of 0.0.
         */
        public final Builder withSpeedKph(Double speedKph) {
            this.speedKph = speedKph != null ? speedKph : 0;
            return this;
        }

        public final Builder withUserServerId(long userServerId) {
            this.userServerId = userServerId;
            return this;
        }

        public final Builder withVbusConnected(boolean vbusConnected) {
            this.vbusConnected = vbusConnected;
            return this;
        }

        public final Builder withVehiclePowerOn(boolean vehiclePowerOn) {
            this.vehiclePowerOn = vehiclePowerOn;
            return this;
        }

        /**
         * Passes this Builder to the private constructor, which reads its current values. No field
         * is checked, so a status can be built with a null eventType, null durations or a null
         * gpsSource.
         */
        public final DriverStatus build() {
            return new DriverStatus(this);
        }

    }
}
