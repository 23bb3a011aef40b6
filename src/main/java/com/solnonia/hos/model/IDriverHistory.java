/*
 * Exposes a duty-status record's readable and writable values. They cover event time, end and
 * validity times, location, odometer and engine hours, speed and distance, certification, edit and
 * rejection data, co-drivers, and exception spans. Distances and speed are in kilometres. The
 * default isOngoing marks the open-ended record by comparing its end with TimeFormatter's maximum
 * date.
 */
package com.solnonia.hos.model;

import com.solnonia.hos.clock.TimeFormatter;
import com.solnonia.hos.model.impl.EventType;
import com.solnonia.hos.model.impl.GpsSource;
import com.solnonia.hos.model.impl.OdometerSource;
import com.solnonia.hos.model.impl.RecordOrigin;
import com.solnonia.hos.model.impl.RecordStatus;
import com.solnonia.hos.model.impl.RegulationMode;
import com.solnonia.hos.model.impl.State;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;
import org.joda.time.LocalDate;

/**
 * This is a single duty-status history record. It is Comparable for ordering, and copy builds a
 * separate record holding the same values.
 */
public interface IDriverHistory extends IModel, Serializable, Comparable<IDriverHistory> {

    /**
     * Kilometres, like getOdometerKm, getEndOdometerKm and getDistanceLastGpsKm.
     */
    double getAccumulatedOdometerKm();

    State getState();

    String getUsername();

    long getChangeRequestedBy();

    String getChangeRequestedByName();

    long getDriverRefId();

    String getVin();

    boolean isEdited();

    long getVehicleAssetId();

    String getTrailerNumbers();

    /**
     * Read by isOngoing; a record still running holds TimeFormatter's max date here.
     */
    DateTime getEndTimestamp();

    boolean isAgricultureException();

    UUID getUuid();

    DateTime getAutoEventEndTimestamp();

    DateTime getDeletedAt();

    double getLongitude();

    /**
     * The agriculture-exception spans. The personal-use and yard-moves spans have accessors of
     * their own.
     */
    List<Interval> getAgricultureSpans();

    ICalc getCalc();

    Duration getElapsed();

    double getLatitude();

    /**
     * Together with getValidEndTime this bounds when the record applies, separately from its event
     * and end timestamps.
     */
    DateTime getValidBeginTime();

    boolean isActiveDutyStatus();

    /**
     * Personal-use, yard-moves and agriculture spans are each Joda Interval lists with their own
     * setters.
     */
    List<Interval> getPersonalUseSpans();

    /**
     * A LinkedHashSet, so each user server id appears once and insertion order is kept.
     */
    LinkedHashSet<Long> getRejectedByUserServerIds();

    DateTime getValidEndTime();

    void setAccumulatedOdometerKm(double accumulatedOdometerKm);

    void setDataCheck(int dataCheck);

    void setCertificationCount(long certificationCount);

    void setCalc(ICalc calcs);

    /**
     * Adds a violation, while getViolation returns a single IDriverViolation.
     */
    void addViolation(IDriverViolation driverViolation);

    void setEventType(EventType eventType);

    void setGpsSource(GpsSource gpsSource);

    void setOdometerSource(OdometerSource odometerSource);

    void setRecordOrigin(RecordOrigin recordOrigin);

    void setRecordStatus(RecordStatus recordStatus);

    void setRegulationMode(RegulationMode regulationMode);

    void setState(State state);

    /**
     * Boxed Long, so the sequence identifier can be absent as null, unlike the primitive ids.
     */
    void setEventSequenceIdentifier(Long eventSequenceIdentifier);

    void setEditReason(String editReason);

    void setRelatedUuid(UUID relatedUuid);

    void setValidEndTime(DateTime validEndTime);

    void setEngineHours(Duration engineHours);

    void setCertificationDate(LocalDate certificationDate);

    void setEdited(boolean edited);

    DateTime getEventTime();

    IDriverViolation getViolation();

    boolean isUseCycleReset();

    List<Interval> getYardMovesSpans();

    Duration getDuration();

    boolean isYardMoves();

    IDriverHistory copy();

    int getCertificationCount();

    void setLongitude(double longitude);

    void setDriverRefId(long driverRefId);

    void setNote(String note);

    void setCoDriverUsernames(List<String> coDriverUsernames);

    void setUuid(UUID uuid);

    void setAutoEventEndTimestamp(DateTime autoEventEndTimestamp);

    /**
     * Engine hours and elapsed engine hours are Durations rather than numbers of hours.
     */
    void setElapsedEngineHours(Duration elapsedEngineHours);

    void setMalfunctionIndicator(boolean malfunctionIndicator);

    LocalDate getCertificationDate();

    void setOdometerKm(double odometerKm);

    void setChangeRequestedBy(long changeRequestedBy);

    void setLocation(String location);

    void setAgricultureSpans(List<Interval> intervals);

    void setDeletedAt(DateTime deletedAt);

    void setDuration(Duration duration);

    void setYardMoves(boolean yardMoves);

    List<Long> getCoDriverUserIds();

    void setDistanceLastGpsKm(double distanceLastGpsKm);

    void setShippingDocsManifestNo(String shippingDocsManifestNo);

    void setYardMovesSpans(List<Interval> intervals);

    void setEventTime(DateTime eventTime);

    void setAgricultureException(boolean agricultureException);

    List<String> getCoDriverUsernames();

    /**
     * Speed in kilometres per hour.
     */
    void setSpeedKph(double speedKph);

    void setChangeRequestedByName(String changeRequestedByName);

    void setPersonalUseSpans(List<Interval> intervals);

    void setValidBeginTime(DateTime validBeginTime);

    void setDiagnosticIndicator(boolean diagnosticIndicator);

    int getDataCheck();

    void setVin(String vin);

    void setLastStateBorderCrossedTimestamp(DateTime lastStateBorderCrossedTimestamp);

    void setPersonalConveyance(boolean personalConveyance);

    double getSpeedKph();

    void setLatitude(double latitude);

    void setUsername(String username);

    void setEndTimestamp(DateTime endTimestamp);

    void setUseCycleReset(boolean useCycleReset);

    /**
     * Takes an explicit end time, unlike getDuration, which runs to the stored end timestamp.
     */
    Duration getDurationUntil(DateTime endTime);

    void setTrailerNumbers(String trailerNumbers);

    String getEditReason();

    String getAssetName();

    void setAssetName(String assetName);

    Duration getElapsedEngineHours();

    Long getEventSequenceIdentifier();

    DateTime getLastStateBorderCrossedTimestamp();

    EventType getEventType();

    GpsSource getGpsSource();

    boolean isPersonalConveyance();

    String getShippingDocsManifestNo();

    double getEndOdometerKm();

    OdometerSource getOdometerSource();

    RecordOrigin getRecordOrigin();

    RecordStatus getRecordStatus();

    RegulationMode getRegulationMode();

    UUID getRelatedUuid();

    String getNote();


    boolean isDiagnosticIndicator();

    double getDistanceLastGpsKm();

    void setEndOdometerKm(double endOdometerKm);

    Duration getEngineHours();

    String getLocation();

    boolean isMalfunctionIndicator();

    double getOdometerKm();

    void setVehicleAssetId(long vehicleAssetId);

    void setCoDriverUserIds(List<Long> coDriverUserIds);

    void setElapsed(Duration elapsed);

    /**
     * True for the record still running: its end is TimeFormatter's max date.
     */
    default boolean isOngoing() {
        // Joda isEqual compares instants only, so a max-date end stored in any zone or chronology
        // still counts as ongoing.
        return TimeFormatter.INSTANCE.getMaxDate().isEqual(getEndTimestamp());
    }

    /**
     * Empty holder; the default isOngoing is defined on the interface itself.
     */
    public final static class DefaultImpls {
    }


}
