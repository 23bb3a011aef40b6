/*
 * Models one driver's day for hours-of-service work: the assets, vehicle and trailer history,
 * users and team users, cargo, cycles, exceptions, duty totals and header values such as carrier,
 * license and time zone. It is Comparable so days can be sorted, and Serializable.
 * ShortHaulAirMilesWarner reads it through DailyHosRules.
 */
package com.solnonia.hos.model;

import com.solnonia.hos.model.impl.Cargo;
import com.solnonia.hos.model.impl.Country;
import com.solnonia.hos.model.impl.Cycle;
import com.solnonia.hos.model.impl.HosException;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

public interface IDriverDaily extends IFields, IModel, Serializable, Comparable<IDriverDaily> {

    List<IAsset> getAssets();

    List<IAsset> getVehicleHistory();

    boolean isPersonalUse();

    String getNotes();

    long getCalendarId();

    List<IAsset> getTrailerHistory();

    /** The trailers used on the day (the trailer history), as the daily log PDF lists them. */
    List<IAsset> getTrailers();

    IAsset getPrimaryAsset();

    /**
     * The off-duty, sleeper, on-duty, driving and remaining totals are Joda Durations with
     * matching setters, so a caller updates each total separately.
     */
    Duration getOffDutyTime();

    Duration getSleeperTime();

    Duration getOnDutyTime();

    Duration getDrivingTime();

    Duration getRemainingTime();

    boolean isToday();

    boolean isUseGpsOdometer();

    DateTime getLastEventTime();

    /**
     * Takes the Country whose ruleset applies, whereas setRuleset accepts a plain String.
     */
    Cycle getCycleFor(Country ruleset);

    String getVehicleId();

    void addAsset(IAsset asset);

    void setCargo(Cargo cargo);

    void setCycle(Cycle cycle);

    void setVehicleId(String vehicleId);

    /**
     * An EnumSet, so each HosException appears at most once.
     */
    void setExceptions(EnumSet<HosException> exceptions);

    /**
     * Accepts a list of any IUser subtype, while getUsers returns a List of IUser.
     */
    void setUsers(List<? extends IUser> user);

    void setOffDutyDeferral(DateTime offDutyDeferral);

    /**
     * Both a Joda DateTimeZone and a zone id string have setters here (see setTimeZoneId), so
     * callers set each of them.
     */
    void setTimeZone(DateTimeZone timeZone);

    void setOffDutyTime(Duration off);

    /**
     * A LocalTime, with no date or zone, so it is read against the day's date and time zone.
     */
    void setStartClock(LocalTime startClock);

    void setCertified(boolean certified);

    /**
     * Like getCycleFor, the drive limits depend on which country's ruleset is passed.
     */
    IDriveLimits getDriveLimitsFor(Country ruleset);

    String getTrailerId();

    /**
     * A restart cycle kept apart from getCycle and getPreviousCycle.
     */
    void setRestartCycle(Cycle restartCycle);

    void setTrailerId(String id);

    void setTeamUsers(List<? extends IUser> partnerUser);

    void setEndTime(DateTime endTime);

    void setSleeperTime(Duration sleeper);

    void setUseGpsOdometer(boolean useGpsOdometer);

    DateTime getStartTime();

    void setPreviousCycle(Cycle cycle);

    void setDriverId(String driverId);

    void setAndroidOsVersion(String androidOsVersion);

    void setAndroidSoftwareVersion(String androidSoftwareVersion);

    void setAssets(List<IAsset> assets);

    void setOnDutyTime(Duration onDutyTime);

    String getDriverId();

    void setTimeZoneId(String timeZoneId);

    void setTrailerHistory(List<? extends IAsset> trailerHistory);

    void setDrivingTime(Duration drivingTime);

    String getTimeZoneId();

    void setExemptReason(String exemptReason);

    void setVehicleHistory(List<? extends IAsset> vehicleHistory);

    void setRemainingTime(Duration remaining);

    Cargo getCargo();

    void setLicenseNumber(String licenseNumber);

    void setLicenseState(String licenseState);

    boolean isCompleted();

    DateTime getOffDutyDeferral();

    void setDriverCode(String driverCode);

    List<IUser> getUsers();

    void setDriverName(String driverName);

    List<IUser> getTeamUsers();

    void setMotorCarrierId(String motorCarrierId);

    Cycle getCycle();

    void setDepotId(String depotId);

    Cycle getRestartCycle();

    void setCarrierName(String carrierName);

    String getExemptReason();

    EnumSet<HosException> getExceptions();

    String getLicenseNumber();

    String getLicenseState();

    DateTimeZone getTimeZone();

    String getDriverCode();

    String getDriverName();

    String getUsDot();

    /**
     * A LocalDate, so the day carries no time of day or zone; getStartTime gives the DateTime
     * start.
     */
    LocalDate getDate();

    boolean isCertified();

    String getMotorCarrierId();

    String getDepotId();

    String getCarrierName();

    String getShippingId();

    LocalTime getStartClock();

    DateTime getCreatedAt();

    /**
     * The US cycle; getCycle holds the Canadian one.
     */
    Cycle getPreviousCycle();

    String getHomeTerminal();

    void setCompanyName(String companyName);

    String getCarrierId();

    String getRemark();

    void setRuleset(String ruleset);

    String getEngineId();

    /** The shipping documents' manifest number, the value getDriverCode reads. */
    String getManifestNumber();

    void setManifestNumber(String manifestNumber);

    /** The shipper and commodity, the value getEngineId reads. */
    String getShipperCommodity();

    void setShipperCommodity(String shipperCommodity);

}
