/*
 * Holds one vehicle-bus reading as a Model record: nullable values with their reading times, plain
 * accessors and alias accessors that share those same fields. getLocation turns latitude and
 * longitude into a JTS Coordinate. copy duplicates the reading together with its Model ids and
 * sync state. Because alias setters write a shared field, whichever setter runs last decides the
 * value. Fields marked transient are skipped by Java serialization.
 */
package com.solnonia.vtlib.model.impl;

import com.vividsolutions.jts.geom.Coordinate;

import org.joda.time.DateTime;

/**
 * One reading of the vehicle bus. Each value stays null until the device reports it. The device
 * side calls some values by other names (speed = vehicleSpeed, engineRpm = engineSpeedRpm,
 * engineHours = engineTotalHours, the *Time/*Timestamp pairs); each such name is the same field.
 * The reading times are kept on the device side only and are not sent to the server.
 */
public final class VbusData extends Model {
    /**
     * Boxed wrappers, so a value that has not been reported stays null instead of reading as 0 or
     * false.
     */
    private Long assetId;
    private Double batteryVoltage;
    private Long driverHistoryId;
    private Double engineCoolantTemp;
    private Double engineOilPressure;
    private Double engineSpeedRpm;
    private Double engineTotalHours;
    private Double fuelEconomy;
    private Double fuelRate;
    private Double fuelTotalUsed;
    private Double highResOdometer;
    /**
     * Null means the ignition state has not been reported, which is distinct from false.
     */
    private Boolean ignition;
    private Double latitude;
    private Double longitude;
    private Double odometer;
    /**
     * Kept as an Integer, not a Boolean like ignition and seatBelt. No range is checked here.
     */
    private Integer parkingBrake;
    private Boolean ptoStatus;
    private Boolean seatBelt;
    private DateTime timestamp;
    private Double throttle;
    private Double tripOdometer;
    private Integer transCurrentGear;
    /**
     * A primitive, unlike the readings, so it reads 0 until setUserId runs and is never null.
     */
    private long userId;
    private Double vehicleSpeed;
    private String vin;
    /**
     * transient: default Java serialization skips this and the other transient fields, so a
     * deserialized reading has them null.
     */
    private transient Double fuelLevel;
    private transient Integer heading;
    private transient String firmwareVersion;
    private transient String managerName;
    private transient DateTime engineRpmTimestamp;
    private transient DateTime speedTimestamp;
    private transient DateTime odometerTimestamp;
    private transient DateTime engineHoursTimestamp;
    private transient DateTime gpsTimestamp;

    public Long getAssetId() {
        return assetId;
    }

    public void setAssetId(Long value) {
        this.assetId = value;
    }

    public Double getBatteryVoltage() {
        return batteryVoltage;
    }

    public void setBatteryVoltage(Double value) {
        this.batteryVoltage = value;
    }

    public Long getDriverHistoryId() {
        return driverHistoryId;
    }

    public void setDriverHistoryId(Long value) {
        this.driverHistoryId = value;
    }

    public Double getEngineCoolantTemp() {
        return engineCoolantTemp;
    }

    public void setEngineCoolantTemp(Double value) {
        this.engineCoolantTemp = value;
    }

    public Double getEngineOilPressure() {
        return engineOilPressure;
    }

    public void setEngineOilPressure(Double value) {
        this.engineOilPressure = value;
    }

    public Double getEngineSpeedRpm() {
        return engineSpeedRpm;
    }

    public void setEngineSpeedRpm(Double value) {
        this.engineSpeedRpm = value;
    }

    /**
     * getEngineRpm and getRpm also read engineSpeedRpm. A setter under any of the three names
     * replaces the value the others return.
     */
    public Double getEngineRpm() {
        return engineSpeedRpm;
    }

    public void setEngineRpm(Double value) {
        this.engineSpeedRpm = value;
    }

    public Double getRpm() {
        return engineSpeedRpm;
    }

    public void setRpm(Double value) {
        this.engineSpeedRpm = value;
    }

    public Double getEngineTotalHours() {
        return engineTotalHours;
    }

    public void setEngineTotalHours(Double value) {
        this.engineTotalHours = value;
    }

    public Double getEngineHours() {
        return engineTotalHours;
    }

    public void setEngineHours(Double value) {
        this.engineTotalHours = value;
    }

    public Double getFuelEconomy() {
        return fuelEconomy;
    }

    public void setFuelEconomy(Double value) {
        this.fuelEconomy = value;
    }

    public Double getFuelRate() {
        return fuelRate;
    }

    public void setFuelRate(Double value) {
        this.fuelRate = value;
    }

    public Double getFuelTotalUsed() {
        return fuelTotalUsed;
    }

    public void setFuelTotalUsed(Double value) {
        this.fuelTotalUsed = value;
    }

    public Double getHighResOdometer() {
        return highResOdometer;
    }

    public void setHighResOdometer(Double value) {
        this.highResOdometer = value;
    }

    public Boolean getIgnition() {
        return ignition;
    }

    public void setIgnition(Boolean value) {
        this.ignition = value;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double value) {
        this.latitude = value;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double value) {
        this.longitude = value;
    }

    public Double getOdometer() {
        return odometer;
    }

    public void setOdometer(Double value) {
        this.odometer = value;
    }

    /**
     * No unit conversion is done: setOdometerKm(100.0) makes getOdometer return 100.0 too.
     */
    public Double getOdometerKm() {
        return odometer;
    }

    public void setOdometerKm(Double value) {
        this.odometer = value;
    }

    public Integer getParkingBrake() {
        return parkingBrake;
    }

    public void setParkingBrake(Integer value) {
        this.parkingBrake = value;
    }

    public Boolean getPtoStatus() {
        return ptoStatus;
    }

    public void setPtoStatus(Boolean value) {
        this.ptoStatus = value;
    }

    public Boolean getSeatBelt() {
        return seatBelt;
    }

    public void setSeatBelt(Boolean value) {
        this.seatBelt = value;
    }

    public DateTime getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(DateTime value) {
        this.timestamp = value;
    }

    /**
     * The event time is the reading's own timestamp field, so setEventTime and setTimestamp
     * overwrite each other.
     */
    public DateTime getEventTime() {
        return timestamp;
    }

    public void setEventTime(DateTime value) {
        this.timestamp = value;
    }

    public Double getThrottle() {
        return throttle;
    }

    public void setThrottle(Double value) {
        this.throttle = value;
    }

    public Double getTripOdometer() {
        return tripOdometer;
    }

    public void setTripOdometer(Double value) {
        this.tripOdometer = value;
    }

    public Integer getTransCurrentGear() {
        return transCurrentGear;
    }

    public void setTransCurrentGear(Integer value) {
        this.transCurrentGear = value;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long value) {
        this.userId = value;
    }

    public Double getVehicleSpeed() {
        return vehicleSpeed;
    }

    public void setVehicleSpeed(Double value) {
        this.vehicleSpeed = value;
    }

    public Double getSpeed() {
        return vehicleSpeed;
    }

    public void setSpeed(Double value) {
        this.vehicleSpeed = value;
    }

    /**
     * setSpeedKph, setSpeed and setVehicleSpeed all write vehicleSpeed without converting, so 88.0
     * set through one reads as 88.0 through the others.
     */
    public Double getSpeedKph() {
        return vehicleSpeed;
    }

    public void setSpeedKph(Double value) {
        this.vehicleSpeed = value;
    }

    public String getVin() {
        return vin;
    }

    public void setVin(String value) {
        this.vin = value;
    }

    public Double getFuelLevel() {
        return fuelLevel;
    }

    public void setFuelLevel(Double value) {
        this.fuelLevel = value;
    }

    public Integer getHeading() {
        return heading;
    }

    public void setHeading(Integer value) {
        this.heading = value;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String value) {
        this.firmwareVersion = value;
    }

    public String getManagerName() {
        return managerName;
    }

    public void setManagerName(String value) {
        this.managerName = value;
    }

    /**
     * Device name and device type are both the manager name field. setDeviceType("x") also changes
     * what getManagerName and getDeviceName return.
     */
    public String getDeviceName() {
        return managerName;
    }

    public void setDeviceName(String value) {
        this.managerName = value;
    }

    public String getDeviceType() {
        return managerName;
    }

    public void setDeviceType(String value) {
        this.managerName = value;
    }

    public DateTime getEngineRpmTimestamp() {
        return engineRpmTimestamp;
    }

    public void setEngineRpmTimestamp(DateTime value) {
        this.engineRpmTimestamp = value;
    }

    public DateTime getRpmTime() {
        return engineRpmTimestamp;
    }

    public void setRpmTime(DateTime value) {
        this.engineRpmTimestamp = value;
    }

    /**
     * The power timestamp is the RPM timestamp, so setPowerTimestamp, setRpmTime and
     * setEngineRpmTimestamp all move the same value.
     */
    public DateTime getPowerTimestamp() {
        return engineRpmTimestamp;
    }

    public void setPowerTimestamp(DateTime value) {
        this.engineRpmTimestamp = value;
    }

    public DateTime getSpeedTimestamp() {
        return speedTimestamp;
    }

    public void setSpeedTimestamp(DateTime value) {
        this.speedTimestamp = value;
    }

    public DateTime getSpeedTime() {
        return speedTimestamp;
    }

    public void setSpeedTime(DateTime value) {
        this.speedTimestamp = value;
    }

    /**
     * The driving timestamp shares speedTimestamp with getSpeedTime, so setting any of them moves
     * all three.
     */
    public DateTime getDrivingTimestamp() {
        return speedTimestamp;
    }

    public void setDrivingTimestamp(DateTime value) {
        this.speedTimestamp = value;
    }

    public DateTime getOdometerTimestamp() {
        return odometerTimestamp;
    }

    public void setOdometerTimestamp(DateTime value) {
        this.odometerTimestamp = value;
    }

    public DateTime getOdometerTime() {
        return odometerTimestamp;
    }

    public void setOdometerTime(DateTime value) {
        this.odometerTimestamp = value;
    }

    public DateTime getEngineHoursTimestamp() {
        return engineHoursTimestamp;
    }

    public void setEngineHoursTimestamp(DateTime value) {
        this.engineHoursTimestamp = value;
    }

    /**
     * Shares engineHoursTimestamp with getEngineHoursTimestamp.
     */
    public DateTime getEngineHoursTime() {
        return engineHoursTimestamp;
    }

    public void setEngineHoursTime(DateTime value) {
        this.engineHoursTimestamp = value;
    }

    public DateTime getGpsTimestamp() {
        return gpsTimestamp;
    }

    public void setGpsTimestamp(DateTime value) {
        this.gpsTimestamp = value;
    }

    /**
     * The position time is gpsTimestamp. It is held separately from the latitude and longitude it
     * dates.
     */
    public DateTime getPositionTime() {
        return gpsTimestamp;
    }

    public void setPositionTime(DateTime value) {
        this.gpsTimestamp = value;
    }

    // Readings some device readers report beyond the stored columns; they live only in memory.
    private DateTime deviceTimestamp;
    private Double fuelTotal;
    private Double fuelUsed;
    private DateTime fuelTimestamp;
    private double turnSignal;
    private DateTime turnSignalTimestamp;
    private double brake;
    private DateTime brakeTimestamp;

    public void setDeviceTimestamp(DateTime value) {
        this.deviceTimestamp = value;
    }

    public void setFuelTotal(Double value) {
        this.fuelTotal = value;
    }

    public void setFuelUsed(Double value) {
        this.fuelUsed = value;
    }

    public void setFuelTimestamp(DateTime value) {
        this.fuelTimestamp = value;
    }

    public void setTurnSignal(double value) {
        this.turnSignal = value;
    }

    public void setTurnSignalTimestamp(DateTime value) {
        this.turnSignalTimestamp = value;
    }

    public void setBrake(double value) {
        this.brake = value;
    }

    public void setBrakeTimestamp(DateTime value) {
        this.brakeTimestamp = value;
    }

    /**
     * The position as x = longitude, y = latitude, or null until both are known.
     */
    public Coordinate getLocation() {
        // Both parts are needed: latitude 45.5 and longitude -73.6 give Coordinate(-73.6, 45.5),
        // and if either is null the result is null. A new Coordinate is built on each call, so
        // changing it leaves this reading's fields untouched.
        return latitude == null || longitude == null ? null : new Coordinate(longitude, latitude);
    }

    /**
     * A field-by-field copy, ids and sync state included.
     */
    public VbusData copy() {
        // Fields are copied by assignment. DateTime, String and the boxed numbers are immutable,
        // so either object can later be changed through its setters without affecting the other.
        VbusData c = new VbusData();
        // The Model ids, version, modified time and rest state are carried over unchanged, so the
        // copy has the same localId and remoteId as this reading.
        c.setLocalId(getLocalId());
        c.setRemoteId(getRemoteId());
        c.setVersion(getVersion());
        c.setModifiedAt(getModifiedAt());
        c.setRestState(getRestState());
        c.assetId = assetId;
        c.batteryVoltage = batteryVoltage;
        c.driverHistoryId = driverHistoryId;
        c.engineCoolantTemp = engineCoolantTemp;
        c.engineOilPressure = engineOilPressure;
        c.engineSpeedRpm = engineSpeedRpm;
        c.engineTotalHours = engineTotalHours;
        c.fuelEconomy = fuelEconomy;
        c.fuelRate = fuelRate;
        c.fuelTotalUsed = fuelTotalUsed;
        c.highResOdometer = highResOdometer;
        c.ignition = ignition;
        c.latitude = latitude;
        c.longitude = longitude;
        c.odometer = odometer;
        c.parkingBrake = parkingBrake;
        c.ptoStatus = ptoStatus;
        c.seatBelt = seatBelt;
        c.timestamp = timestamp;
        c.throttle = throttle;
        c.tripOdometer = tripOdometer;
        c.transCurrentGear = transCurrentGear;
        c.userId = userId;
        c.vehicleSpeed = vehicleSpeed;
        c.vin = vin;
        // Transient values are copied too, since copy works in memory rather than through
        // serialization.
        c.fuelLevel = fuelLevel;
        c.heading = heading;
        c.firmwareVersion = firmwareVersion;
        c.managerName = managerName;
        c.engineRpmTimestamp = engineRpmTimestamp;
        c.speedTimestamp = speedTimestamp;
        c.odometerTimestamp = odometerTimestamp;
        c.engineHoursTimestamp = engineHoursTimestamp;
        c.gpsTimestamp = gpsTimestamp;
        // deviceTimestamp, fuelTotal, fuelUsed, fuelTimestamp, turnSignal, brake and their
        // timestamps are not assigned here. In the result they are null, or 0.0 for turnSignal and
        // brake.
        return c;
    }
}
