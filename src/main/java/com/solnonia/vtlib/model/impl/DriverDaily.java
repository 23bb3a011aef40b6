/*
 * Holds one driver's daily log as a serializable model behind the IDriverDaily and IFields
 * interfaces. Most interface accessors read or write one field whose name differs from the
 * accessor's, and many fields are reached through several accessor names. A setter and the getter
 * of the same name may therefore touch different fields. Cycles live in two slots, one for US
 * rules and one for Canadian rules, and getDriveLimitsFor combines a slot with the cargo type to
 * look up limits. The start clock moves the day boundary that getStartTime and isToday use, and a
 * string map carries extra named fields.
 */
package com.solnonia.vtlib.model.impl;

import com.google.gson.annotations.SerializedName;
import com.solnonia.hos.limits.DriveLimits;
import com.solnonia.hos.model.IAsset;
import com.solnonia.hos.model.IDriveLimits;
import com.solnonia.hos.model.IDriverDaily;
import com.solnonia.hos.model.IFields;
import com.solnonia.hos.model.IUser;
import com.solnonia.hos.model.impl.Cargo;
import com.solnonia.hos.model.impl.Country;
import com.solnonia.hos.model.impl.Cycle;
import com.solnonia.hos.model.impl.HosException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

public final class DriverDaily extends Model implements IDriverDaily, IFields, Serializable {
    /**
     * Read back only through getCalendarId.
     */
    @SerializedName("userId") private long userServerId;

    @SerializedName("caOffDutyDeferral") private DateTime canOffDutyDeferral;

    public LocalDate logDate;

    public String driverFullName;

    private boolean manualLog;

    public String carrier;

    public String carrierDotNumber;

    private boolean certified;
    private boolean useGpsOdometer;

    /**
     * Canadian cycle slot, written by setCycle and read by getCycle; getCycleFor uses it for
     * Canada, and getDriveLimitsFor uses it for every country except USA.
     */
    private Cycle cycleCan = Cycle.Can70hr7daysSouth;

    /**
     * US cycle slot, read by getPreviousCycle and getRestartCycle and written by setRestartCycle
     * or by setPreviousCycle with a US cycle; isCompleted tests it against the two Alaska cycles.
     */
    private Cycle cycleUsa = Cycle.US70hr8days;

    private Cargo cargo = Cargo.PROPERTY;

    /**
     * Starts as an empty set; setExceptions stores the caller's set object itself, so later
     * changes to that set show through getExceptions.
     */
    private EnumSet<HosException> exceptions = EnumSet.noneOf(HosException.class);

    private String exceptionRemarks;

    public DateTimeZone homeTerminalTimeZone;

    private String iosSoftwareVersion;

    private String iosOsVersion;

    public String mainOfficeAddress;

    private String androidSoftwareVersion;

    private String androidOsVersion;
    private String homeTerminalAddress = "";
    private String pdfToken;

    @SerializedName("shippingDocsManifestNo") private String shippingDocsManifest = "";
    private String shippingDocsShipperCommodity = "";
    private Duration totalDrivingHours;
    private Duration totalOffDutyHours;
    private Duration totalOnDutyNDHours;
    private Duration totalSleeperHours;
    private Duration totalWaitingAtWellSiteHours;
    public String username;
    /**
     * These four lists start as the Kotlin runtime's shared empty list; the setters keep the
     * caller's list object and the getters return it through a raw cast without copying.
     */
    private List<? extends IUser> coDrivers = CollectionsKt.emptyList();
    private List<? extends IUser> coDriverHistory = CollectionsKt.emptyList();
    private List<? extends IAsset> vehicleHistory = CollectionsKt.emptyList();
    private List<? extends IAsset> trailerHistory = CollectionsKt.emptyList();
    private IAsset vehicle;
    /**
     * With the midnight default, getStartTime is the start of the log date and isToday is a plain
     * calendar-day check.
     */
    private LocalTime startTimeOfDay = LocalTime.MIDNIGHT;
    /**
     * Unlike the history lists, this starts as its own ArrayList, and getAssets hands out that
     * same list, so callers can add trailers in place.
     */
    private List<IAsset> trailersAttached = new ArrayList<>();
    /**
     * Written by setEndTime and read by both getCreatedAt and getLastEventTime.
     */
    private DateTime certifyTimestamp;

    @Override
    public String getDriverId() {
        // Reads androidOsVersion, the same field that setAndroidOsVersion writes.
        return androidOsVersion;
    }

    @Override
    public void setDriverId(String driverId) {
        androidOsVersion = driverId;
    }

    @Override
    public String getVehicleId() {
        // Shares androidSoftwareVersion with setAndroidSoftwareVersion.
        return androidSoftwareVersion;
    }

    @Override
    public void setVehicleId(String eldSerialNo) {
        androidSoftwareVersion = eldSerialNo;
    }

    @Override
    public void setOffDutyDeferral(DateTime offDutyDeferral) {
        canOffDutyDeferral = offDutyDeferral;
    }

    @Override
    public DateTime getOffDutyDeferral() {
        return canOffDutyDeferral;
    }

    @Override
    public void setCargo(Cargo cargo) {
        this.cargo = cargo;
    }

    @Override
    public Cargo getCargo() {
        return cargo;
    }

    @Override
    public void setTrailerId(String trailerId) {
        // carrier is written here and read by getTimeZoneId and getTrailerId.
        carrier = trailerId;
    }


    @Override
    public String getTimeZoneId() {
        return carrier;
    }

    @Override
    public void setTimeZoneId(String authenticationId) {
        // Writes carrierDotNumber, which getDriverName, getMotorCarrierId and getUsDot read;
        // getTimeZoneId reads carrier instead.
        carrierDotNumber = authenticationId;
    }

    @Override
    public String getDriverName() {
        return carrierDotNumber;
    }

    @Override
    public void setCertified(boolean certified) {
        this.certified = certified;
    }

    @Override
    public boolean isCertified() {

        return certified;
    }

    @Override
    public void setEndTime(DateTime certifyTimestamp) {
        this.certifyTimestamp = certifyTimestamp;
    }

    @Override
    public DateTime getCreatedAt() {
        return certifyTimestamp;
    }

    @Override
    public void setUsers(List<? extends IUser> coDrivers) {
        this.coDrivers = coDrivers;
    }

    @Override
    public List<IUser> getUsers() {
        // The raw cast returns the wildcard-typed list as List<IUser>; it is the same object
        // passed to setUsers, not a copy.
        return (List)coDrivers;
    }

    @Override
    public void setTeamUsers(List<? extends IUser> coDriverHistory) {
        this.coDriverHistory = coDriverHistory;
    }

    @Override
    public List<IUser> getTeamUsers() {
        return (List)coDriverHistory;
    }

    @Override
    public void setCycle(Cycle cycle) {
        // Writes only the Canadian slot; setPreviousCycle is the setter that routes by the cycle's
        // country.
        this.cycleCan = cycle;
    }

    @Override
    public Cycle getCycle() {
        return cycleCan;
    }

    @Override
    public void setRestartCycle(Cycle cycle) {
        // Writes the US slot that getPreviousCycle and getRestartCycle read.
        this.cycleUsa = cycle;
    }

    @Override
    public Cycle getPreviousCycle() {
        return cycleUsa;
    }

    @Override
    public void setDriverName(String driverFullName) {
        // driverFullName is read by getHomeTerminal, while getDriverName reads carrierDotNumber.
        this.driverFullName = driverFullName;
    }

    @Override
    public String getHomeTerminal() {
        return driverFullName;
    }

    @Override
    public void setExceptions(EnumSet<HosException> exceptions) {
        this.exceptions = exceptions;
    }

    @Override
    public EnumSet<HosException> getExceptions() {
        return exceptions;
    }

    @Override
    public void setCompanyName(String exceptionRemarks) {
        // Writes exceptionRemarks, which setCarrierName also writes and getCarrierName reads.
        this.exceptionRemarks = exceptionRemarks;
    }

    @Override
    public String getCarrierName() {
        return exceptionRemarks;
    }

    @Override
    public void setExemptReason(String homeTerminalAddress) {
        // homeTerminalAddress is read by getCarrierId and getExemptReason.
        this.homeTerminalAddress = homeTerminalAddress;
    }

    @Override
    public String getCarrierId() {
        return homeTerminalAddress;
    }

    @Override
    public void setTimeZone(DateTimeZone timeZone) {
        homeTerminalTimeZone = timeZone;
    }


    @Override
    public DateTimeZone getTimeZone() {
        return homeTerminalTimeZone;
    }

    public void setIosOsVersion(String iosOsVersion) {
        this.iosOsVersion = iosOsVersion;
    }

    @Override
    public String getLicenseNumber() {
        // Reads iosOsVersion as set by setIosOsVersion; setLicenseNumber writes a different field,
        // mainOfficeAddress.
        return iosOsVersion;
    }

    public void setIosSoftwareVersion(String iosSoftwareVersion) {
        this.iosSoftwareVersion = iosSoftwareVersion;
    }

    @Override
    public String getShippingId() {
        // Reads iosSoftwareVersion as set by setIosSoftwareVersion.
        return iosSoftwareVersion;
    }

    public void setLogDate(LocalDate logDate) {
        // getDate, getStartTime, isToday and the date ordering in compareTo all depend on this
        // value.
        this.logDate = logDate;
    }

    @Override
    public LocalDate getDate() {
        return logDate;
    }

    @Override
    public void setLicenseNumber(String mainOfficeAddress) {
        // Writes mainOfficeAddress, which only getDepotId reads.
        this.mainOfficeAddress = mainOfficeAddress;
    }

    @Override
    public String getDepotId() {
        return mainOfficeAddress;
    }

    public void setManualLog(boolean manualLog) {
        this.manualLog = manualLog;
    }

    @Override
    public boolean isPersonalUse() {
        // Backed by manualLog from setManualLog.
        return manualLog;
    }

    @Override
    public void setLicenseState(String pdfToken) {
        // pdfToken is read back by getRemark and getLicenseState.
        this.pdfToken = pdfToken;
    }

    @Override
    public String getRemark() {
        return this.pdfToken;
    }

    @Override
    public void setMotorCarrierId(String shippingDocsManifest) {
        // Writes shippingDocsManifest, the field behind getDriverCode, getManifestNumber,
        // setDriverCode and setManifestNumber; getMotorCarrierId reads carrierDotNumber instead.
        this.shippingDocsManifest = shippingDocsManifest;
    }


    @Override
    public String getDriverCode() {
        return shippingDocsManifest;
    }

    @Override
    public void setRuleset(String shippingDocsShipperCommodity) {
        // Writes shippingDocsShipperCommodity, which getEngineId, getShipperCommodity and
        // setShipperCommodity also reach.
        this.shippingDocsShipperCommodity = shippingDocsShipperCommodity;
    }

    @Override
    public String getEngineId() {
        return shippingDocsShipperCommodity;
    }

    @Override
    public void setStartClock(LocalTime startTimeOfDay) {
        // Moves where the log's day begins for getStartTime and isToday.
        this.startTimeOfDay = startTimeOfDay;
    }

    @Override
    public LocalTime getStartClock() {
        return startTimeOfDay;
    }

    @Override
    public List<IAsset> getAssets() {
        return trailersAttached;
    }

    @Override
    public void setAssets(List<IAsset> trailersAttached) {
        this.trailersAttached = trailersAttached;
    }

    @Override
    public List<IAsset> getTrailerHistory() {
        return (List)trailerHistory;
    }

    @Override
    public List<IAsset> getTrailers() {
        // Returns the same list as getTrailerHistory.
        return getTrailerHistory();
    }

    @Override
    public void setTrailerHistory(List<? extends IAsset> trailerHistory) {
        this.trailerHistory = trailerHistory;
    }

    @Override
    public List<IAsset> getVehicleHistory() {
        return (List)vehicleHistory;
    }

    @Override
    public void setVehicleHistory(List<? extends IAsset> vehicleHistory) {
        this.vehicleHistory = vehicleHistory;
    }

    @Override
    public IAsset getPrimaryAsset() {
        return vehicle;
    }

    @Override
    public void addAsset(IAsset vehicle) {
        // Replaces the single primary asset instead of appending, so a second call drops the first
        // vehicle.
        this.vehicle = vehicle;
    }

    @Override
    public boolean isUseGpsOdometer() {
        return useGpsOdometer;
    }

    @Override
    public void setUseGpsOdometer(boolean useGpsOdometer) {
        this.useGpsOdometer = useGpsOdometer;
    }

    @Override
    public String getNotes() {
        // username is written by setDepotId; getDepotId reads mainOfficeAddress.
        return username;
    }

    @Override
    public void setDepotId(String username) {
        this.username = username;
    }

    @Override
    public long getCalendarId() {
        return userServerId;
    }

    public void setUserServerId(long userServerId) {
        this.userServerId = userServerId;
    }

    @Override
    public Duration getDrivingTime() {
        return totalDrivingHours;
    }

    @Override
    public void setDrivingTime(Duration totalDrivingHours) {
        this.totalDrivingHours = totalDrivingHours;
    }

    @Override
    public Duration getOffDutyTime() {
        return totalOffDutyHours;
    }

    @Override
    public void setOffDutyTime(Duration totalOffDutyHours) {
        this.totalOffDutyHours = totalOffDutyHours;
    }

    @Override
    public Duration getOnDutyTime() {
        return totalOnDutyNDHours;
    }

    @Override
    public void setOnDutyTime(Duration totalOnDutyNDHours) {
        this.totalOnDutyNDHours = totalOnDutyNDHours;
    }

    @Override
    public Duration getSleeperTime() {
        return totalSleeperHours;
    }

    @Override
    public void setSleeperTime(Duration totalSleeperHours) {
        this.totalSleeperHours = totalSleeperHours;
    }

    @Override
    public Duration getRemainingTime() {
        // Backed by totalWaitingAtWellSiteHours.
        return totalWaitingAtWellSiteHours;
    }

    @Override
    public void setRemainingTime(Duration totalWaitingAtWellSiteHours) {
        this.totalWaitingAtWellSiteHours = totalWaitingAtWellSiteHours;
    }

    public int compareLogDates(IDriverDaily other) {
        // Orders by log date alone, so two logs with the same date compare as 0 even if every
        // other field differs; a null date on this log throws NullPointerException.
        return this.getDate().compareTo(other.getDate());
    }

    // Stores the cycle in the USA slot for US cycles, otherwise in the Canada slot
    @Override
    public void setPreviousCycle(Cycle cycle) {
        // A null cycle throws NullPointerException here; cycles of every country other than USA
        // land in the Canada slot.
        if(cycle.getCountry() == Country.USA) {
            this.setRestartCycle(cycle);
        } else {
            this.setCycle(cycle);
        }

    }

    @Override
    public Cycle getCycleFor(Country country) {
        Cycle cycle;
        // Mexico reads the US slot just as USA does; a null country throws NullPointerException at
        // the switch, and any other Country constant reaches the default branch and throws.
        switch(country) {
            case USA:
                cycle = this.getPreviousCycle();
                break;
            case Canada:
                cycle = this.getCycle();
                break;
            case Mexico:
                cycle = this.getPreviousCycle();
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }

        return cycle;
    }

    @Override
    public IDriveLimits getDriveLimitsFor(Country country) {
        Cycle cycle;
        // Only USA selects the US slot; every other country, Mexico included, uses the Canada slot
        // here.
        if(country == Country.USA) {
            cycle = this.getPreviousCycle();
        } else {
            cycle = this.getCycle();
        }

        // The result depends on both the chosen cycle and the current cargo, so changing either
        // one changes the limits.
        return DriveLimits.Companion.lookup(cycle, this.getCargo());
    }

    public IFields replaceFields(Map<String, String> values) {
        // The identity check matters: if values is this map itself, clearing first would empty it
        // before putAll and every entry would be lost.
        if(fields != values) {
            this.fields.clear();
            this.fields.putAll(values);
        }

        return this;
    }

    @Override
    public IFields withField(String name, String value) {
        // Adds or overwrites one entry and returns this so calls can be chained.
        fields.put(name, value);
        return this;
    }

    @Override
    public Map<String, String> getFields() {
        // Returns the live map, so a caller's edits change this log's fields directly.
        return fields;
    }

    @Override
    public DateTime getStartTime() {
        // getMillisOfDay turns the clock into an offset; for example, 06:00 gives 21,600,000 ms.
        int millis = this.getStartClock().getMillisOfDay();
        // Start of day is taken in the JVM default zone, not homeTerminalTimeZone; adding the
        // offset gives 06:00 on the log date in the example above.
        DateTime startTime = this.getDate().toDateTimeAtStartOfDay().plusMillis(millis);
        return startTime;
    }

    @Override
    public boolean isCompleted() {
        return this.getPreviousCycle() == Cycle.Alaska70hr7days || this.getPreviousCycle() == Cycle.Alaska80hr8days;
    }

    @Override
    public boolean isToday() {
        // Shifting now back by the start clock moves the day boundary: with a 06:00 start, 03:00
        // becomes 21:00 of the previous day, so at that hour the previous date's log still counts
        // as today.
        return DateTime.now()
                .minusMillis(this.getStartClock().getMillisOfDay())
                .toLocalDate().equals(this.getDate());
    }

    /**
     * A final map owned by this object; replaceFields refills it in place instead of swapping it.
     */
    private final HashMap<String, String> fields = new HashMap<>();

    @Override
    public int compareTo(IDriverDaily other) {
        return this.compareLogDates(other);
    }

    @Override
    public boolean equals(Object obj) {
        // A null argument or any other class returns false before the getter-by-getter comparison.
        if(!(obj instanceof DriverDaily)) {
            return false;
        } else if(obj == this) {
            return true;
        } else {
            DriverDaily d = (DriverDaily)obj;
            EqualsBuilder builder = (new EqualsBuilder()).append(this.getDriverId(), d.getDriverId()).append(this.getVehicleId(), d.getVehicleId()).append(this.getAssets(), d.getAssets()).append(this.getOffDutyDeferral(), d.getOffDutyDeferral()).append(this.getTimeZoneId(), d.getTimeZoneId()).append(this.getDriverName(), d.getDriverName()).append(this.isCertified(), d.isCertified()).append(this.getCreatedAt(), d.getCreatedAt()).append(this.getUsers(), d.getUsers()).append(this.getTeamUsers(), d.getTeamUsers()).append(this.getCycle(), d.getCycle()).append(this.getPreviousCycle(), d.getPreviousCycle()).append(this.getCargo(), d.getCargo()).append(this.getHomeTerminal(), d.getHomeTerminal()).append(this.getExceptions(), d.getExceptions()).append(this.getCarrierName(), d.getCarrierName()).append(this.getCarrierId(), d.getCarrierId()).append(this.getTimeZone(), d.getTimeZone()).append(this.getLicenseNumber(), d.getLicenseNumber()).append(this.getShippingId(), d.getShippingId()).append(this.getDate(), d.getDate()).append(this.getDepotId(), d.getDepotId()).append(this.isPersonalUse(), d.isPersonalUse()).append(this.getRemark(), d.getRemark()).append(this.getManifestNumber(), d.getManifestNumber()).append(this.getShipperCommodity(), d.getShipperCommodity()).append(this.getStartClock(), d.getStartClock()).append(this.getAssets(), d.getAssets()).append(this.getTrailerHistory(), d.getTrailerHistory()).append(this.getDrivingTime(), d.getDrivingTime()).append(this.getOffDutyTime(), d.getOffDutyTime()).append(this.getOnDutyTime(), d.getOnDutyTime()).append(this.getSleeperTime(), d.getSleeperTime()).append(this.getRemainingTime(), d.getRemainingTime()).append(this.isUseGpsOdometer(), d.isUseGpsOdometer()).append(this.getNotes(), d.getNotes()).append(this.getCalendarId(), d.getCalendarId()).append(this.getVehicleHistory(), d.getVehicleHistory()).append(this.getPrimaryAsset(), d.getPrimaryAsset());
            return builder.isEquals();
        }
    }

    @Override
    public int hashCode() {
        HashCodeBuilder builder = (new HashCodeBuilder(17, 31)).append(this.getDriverId()).append(this.getVehicleId()).append(this.getAssets()).append(this.getOffDutyDeferral()).append(this.getTimeZoneId()).append(this.getDriverName()).append(this.isCertified()).append(this.getCreatedAt()).append(this.getUsers()).append(this.getTeamUsers()).append(this.getCycle()).append(this.getPreviousCycle()).append(this.getCargo()).append(this.getHomeTerminal()).append(this.getExceptions()).append(this.getCarrierName()).append(this.getFields()).append(this.getTimeZone()).append(this.getCarrierId()).append(this.getLicenseNumber()).append(this.getShippingId()).append(this.getDate()).append(this.isPersonalUse()).append(this.getDepotId()).append(this.isUseGpsOdometer()).append(this.getRemark()).append(this.getManifestNumber()).append(this.getShipperCommodity()).append(this.getStartClock()).append(this.getAssets()).append(this.getTrailerHistory()).append(this.getDrivingTime()).append(this.getOffDutyTime()).append(this.getOnDutyTime()).append(this.getSleeperTime()).append(this.getRemainingTime()).append(this.getNotes()).append(this.getCalendarId()).append(this.getVehicleHistory()).append(this.getPrimaryAsset());
        return builder.toHashCode();
    }

    // Second names of fields that already have a getter or setter above.

    @Override
    public String getTrailerId() {
        // Reads carrier, which setTrailerId writes.
        return carrier;
    }

    @Override
    public Cycle getRestartCycle() {
        return cycleUsa;
    }

    @Override
    public void setCarrierName(String carrierName) {
        // Writes the same field as setCompanyName.
        this.exceptionRemarks = carrierName;
    }

    @Override
    public String getExemptReason() {
        return homeTerminalAddress;
    }

    @Override
    public String getLicenseState() {
        return pdfToken;
    }

    @Override
    public void setDriverCode(String driverCode) {
        this.shippingDocsManifest = driverCode;
    }

    @Override
    public String getMotorCarrierId() {
        // Reads carrierDotNumber, as do getDriverName and getUsDot.
        return carrierDotNumber;
    }

    @Override
    public String getUsDot() {
        return carrierDotNumber;
    }

    @Override
    public DateTime getLastEventTime() {
        return certifyTimestamp;
    }

    @Override
    public String getManifestNumber() {
        return shippingDocsManifest;
    }

    @Override
    public void setManifestNumber(String manifestNumber) {
        this.shippingDocsManifest = manifestNumber;
    }

    @Override
    public String getShipperCommodity() {
        return shippingDocsShipperCommodity;
    }

    @Override
    public void setShipperCommodity(String shipperCommodity) {
        this.shippingDocsShipperCommodity = shipperCommodity;
    }

    public void setAndroidOsVersion(String androidOsVersion) {
        // Feeds getDriverId.
        this.androidOsVersion = androidOsVersion;
    }

    public void setAndroidSoftwareVersion(String androidSoftwareVersion) {
        // Feeds getVehicleId.
        this.androidSoftwareVersion = androidSoftwareVersion;
    }

    // Returns true when the given object differs from this one
    @Override
    public boolean isEqualTo(Object o) {
        // Defined as the negation of equals, so null or an object of another class gives true.
        return !this.equals(o);
    }
}
