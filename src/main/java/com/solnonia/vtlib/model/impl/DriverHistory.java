/*
 * Holds one logged driver event as a mutable record: persisted values such as event time and type,
 * position, odometer, engine hours and the driver and vehicle ids, plus transient working values
 * that calculation code attaches, such as a Calc, interval spans, an end timestamp and a
 * violation. Records come from the nested Builder, whose fluent with-methods and short aliases
 * fill builder fields that build() passes to the private constructor, or from the no-arg
 * constructor and setters, or from copy(). Durations run from the event time to the stored end
 * timestamp, and setDuration writes that end timestamp back.
 */
package com.solnonia.vtlib.model.impl;

import com.google.gson.annotations.SerializedName;
import com.solnonia.hos.calculation.DriverHistoryIntervals;
import com.solnonia.hos.clock.TimeFormatter;
import com.solnonia.hos.model.ICalc;
import com.solnonia.hos.model.IDriverHistory;
import com.solnonia.hos.model.IDriverViolation;
import com.solnonia.hos.model.impl.EventType;
import com.solnonia.hos.model.impl.GpsSource;
import com.solnonia.hos.model.impl.OdometerSource;
import com.solnonia.hos.model.impl.RecordOrigin;
import com.solnonia.hos.model.impl.RecordStatus;
import com.solnonia.hos.model.impl.RegulationMode;
import com.solnonia.hos.model.impl.RestState;
import com.solnonia.hos.model.impl.State;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import kotlin.collections.CollectionsKt;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;
import org.joda.time.LocalDate;
import org.joda.time.ReadableInstant;

/**
 * A driver log record. Accessors are named for the fields they read or write, as in the Builder;
 * getDriverRefId reads userServerId and isEdited reads isDriverEdit. Natural order is
 * chronological, through compareChronologically.
 */
public class DriverHistory extends Model implements IDriverHistory, Serializable {

    private DateTime autoEventEndTimestamp;
    /**
     * Held as an int even though setCertificationCount takes a long, so the setter narrows its
     * argument on the way in.
     */
    private int certificationCount;
    private LocalDate certificationDate;
    private long changeRequestedBy;
    private String changeRequestedByName;
    /**
     * Kotlin's emptyList is read-only, so adding to this default throws
     * UnsupportedOperationException; callers install their own list through setCoDriverUserIds.
     * coDriverUsernames and agricultureSpans start the same way.
     */
    private List<Long> coDriverUserIds = CollectionsKt.emptyList();
    private List<String> coDriverUsernames = CollectionsKt.emptyList();
    private int dataCheck;
    private boolean isDiagnosticIndicator;
    private double distanceLastGpsKm;
    /**
     * Starts as the empty string rather than null, matching the Builder's default, though
     * setEditReason and withEditReason still store a null as given.
     */
    private String editReason = "";
    /**
     * Starts at zero length. equals reads getEngineHours().getMillis() on both records, so a
     * record holding null engine hours makes equals throw NullPointerException.
     */
    private Duration engineHours = new Duration(0L);
    /**
     * Boxed, so it is null until set; EqualsBuilder and HashCodeBuilder accept null here and treat
     * two nulls as equal.
     */
    private Long eventSequenceIdentifier;
    /**
     * Public, like eventType and validBeginTime, so code can assign these without going through
     * the setters. compareChronologically reads all three and throws NullPointerException if any
     * is null on either record.
     */
    public DateTime eventTime;
    public EventType eventType;
    private State state;
    private GpsSource gpsSource;
    private double latitude;
    private double longitude;
    /**
     * Location and note start empty; withLocation skips null, but Builder(IDriverHistory) copies a
     * source's location as is, so a null location can still reach a built record.
     */
    private String location = "";
    private boolean isMalfunctionIndicator;
    private String note = "";
    private double odometerKm;
    private OdometerSource odometerSource;
    /**
     * These three defaults match the Builder's no-arg constructor, so a record made with new
     * DriverHistory() and one built from a fresh Builder agree here.
     */
    private RecordOrigin recordOrigin = RecordOrigin.Driver;
    private RecordStatus recordStatus = RecordStatus.Active;
    private RegulationMode regulationMode = RegulationMode.AOBRD;
    private UUID relatedUuid;
    /**
     * Starts null, as do trailerNumbers, changeRequestedByName and relatedUuid, unlike the
     * empty-string defaults of location, note, editReason, username and vin.
     */
    private String shippingDocsManifestNo;
    private double speedKph;
    private String trailerNumbers;
    /**
     * Gson reads and writes this field under the key userId; Java code reaches it through
     * getDriverRefId and setDriverRefId, and the Builder calls it userServerId.
     */
    @SerializedName("userId") private long userServerId;
    private String username = "";
    /**
     * Stored under the JSON key assetId; getVehicleAssetId and getAssetId both read this one
     * field, and their setters both write it.
     */
    @SerializedName("assetId") private long vehicleAssetId;
    private String vin = "";
    /**
     * Stored under the JSON key driverEdit; isEdited and setEdited reach it, and the Builder calls
     * it driverEdited.
     */
    @SerializedName("driverEdit") private boolean isDriverEdit;
    /**
     * No initializer, and the Builder does not generate one, so a record has a uuid only if a
     * caller sets it, withUuid supplies it or a copy source carried one.
     */
    private UUID uuid;
    private DateTime validEndTime;
    public DateTime validBeginTime;
    /**
     * Starts true. Neither Builder constructor nor the private constructor sets it, so every
     * record from build() holds true, even one rebuilt from a record holding false; copy() does
     * carry it across.
     */
    private boolean useCycleReset = true;
    private DateTime deletedAt;


    @Override
    public int compareTo(IDriverHistory o) {
        // Sorting a list of records therefore orders them by event time, then valid begin time,
        // then event type, and fails with NullPointerException when any of those is null.
        return compareChronologically(o);
    }

    @Override
    public DateTime getAutoEventEndTimestamp() {
        return autoEventEndTimestamp;
    }

    @Override
    public void setAutoEventEndTimestamp(DateTime autoEventEndTimestamp) {
        this.autoEventEndTimestamp = autoEventEndTimestamp;
    }

    @Override
    public void setCertificationCount(long certificationCount) {
        // The cast keeps only the low 32 bits: 7 stays 7, but 4294967301 (two to the thirty-second
        // plus five) becomes 5.
        this.certificationCount = (int) certificationCount;
    }

    @Override
    public int getCertificationCount() {
        return certificationCount;
    }

    @Override
    public void setCertificationDate(LocalDate certificationDate) {
        this.certificationDate = certificationDate;
    }

    @Override
    public LocalDate getCertificationDate() {
        return certificationDate;
    }

    @Override
    public String getChangeRequestedByName() {
        return changeRequestedByName;
    }

    @Override
    public void setChangeRequestedByName(String changeRequestedByName) {
        this.changeRequestedByName = changeRequestedByName;
    }

    @Override
    public void setDataCheck(int dataCheck) {
        this.dataCheck = dataCheck;
    }

    @Override
    public int getDataCheck() {
        return dataCheck;
    }

    @Override
    public void setDiagnosticIndicator(boolean isDiagnosticIndicator) {
        this.isDiagnosticIndicator = isDiagnosticIndicator;
    }

    @Override
    public boolean isDiagnosticIndicator() {
        return isDiagnosticIndicator;
    }

    @Override
    public void setDistanceLastGpsKm(double distanceLastGpsKm) {
        this.distanceLastGpsKm = distanceLastGpsKm;
    }

    @Override
    public double getDistanceLastGpsKm() {
        return distanceLastGpsKm;
    }

    @Override
    public void setEngineHours(Duration engineHours) {
        this.engineHours = engineHours;
    }

    @Override
    public Duration getEngineHours() {
        return engineHours;
    }

    @Override
    public void setEditReason(String editReason) {
        this.editReason = editReason;
    }

    @Override
    public String getEditReason() {
        return editReason;
    }

    @Override
    public void setEventSequenceIdentifier(Long eventSequenceIdentifier) {
        this.eventSequenceIdentifier = eventSequenceIdentifier;
    }

    @Override
    public Long getEventSequenceIdentifier() {
        return eventSequenceIdentifier;
    }

    @Override
    public void setEventTime(DateTime eventTime) {
        this.eventTime = eventTime;
    }

    @Override
    public DateTime getEventTime() {
        return eventTime;
    }

    @Override
    public void setEventType(EventType eventType) {
        this.eventType = eventType;
    }

    @Override
    public EventType getEventType() {
        return eventType;
    }

    @Override
    public void setGpsSource(GpsSource gpsSource) {
        this.gpsSource = gpsSource;
    }

    @Override
    public GpsSource getGpsSource() {
        return gpsSource;
    }

    @Override
    public void setLocation(String location) {
        this.location = location;
    }

    @Override
    public String getLocation() {
        return location;
    }

    @Override
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public void setMalfunctionIndicator(boolean isMalfunctionIndicator) {
        this.isMalfunctionIndicator = isMalfunctionIndicator;
    }

    @Override
    public boolean isMalfunctionIndicator() {
        return isMalfunctionIndicator;
    }

    @Override
    public void setNote(String note) {
        this.note = note;
    }

    @Override
    public String getNote() {
        return note;
    }

    @Override
    public void setOdometerKm(double odometerKm) {
        this.odometerKm = odometerKm;
    }

    @Override
    public double getOdometerKm() {
        return odometerKm;
    }

    @Override
    public void setOdometerSource(OdometerSource odometerSource) {
        this.odometerSource = odometerSource;
    }

    @Override
    public OdometerSource getOdometerSource() {
        return odometerSource;
    }

    @Override
    public void setRecordOrigin(RecordOrigin recordOrigin) {
        this.recordOrigin = recordOrigin;
    }

    @Override
    public RecordOrigin getRecordOrigin() {
        return recordOrigin;
    }

    @Override
    public void setRecordStatus(RecordStatus recordStatus) {
        this.recordStatus = recordStatus;
    }

    @Override
    public RecordStatus getRecordStatus() {
        return recordStatus;
    }

    @Override
    public void setRegulationMode(RegulationMode regulationMode) {
        this.regulationMode = regulationMode;
    }

    @Override
    public RegulationMode getRegulationMode() {
        return regulationMode;
    }

    @Override
    public void setRelatedUuid(UUID relatedUuid) {
        this.relatedUuid = relatedUuid;
    }

    @Override
    public UUID getRelatedUuid() {
        return relatedUuid;
    }

    @Override
    public void setShippingDocsManifestNo(String shippingDocsManifestNo) {
        this.shippingDocsManifestNo = shippingDocsManifestNo;
    }

    @Override
    public String getShippingDocsManifestNo() {
        return shippingDocsManifestNo;
    }

    @Override
    public double getSpeedKph() {
        return speedKph;
    }

    @Override
    public void setSpeedKph(double speedKph) {
        this.speedKph = speedKph;
    }

    @Override
    public State getState() {
        return state;
    }

    @Override
    public void setState(State state) {
        this.state = state;
    }

    @Override
    public String getTrailerNumbers() {
        return trailerNumbers;
    }

    @Override
    public void setTrailerNumbers(String trailerNumbers) {
        this.trailerNumbers = trailerNumbers;
    }

    @Override
    public long getDriverRefId() {
        return userServerId;
    }

    @Override
    public void setDriverRefId(long userServerId) {
        this.userServerId = userServerId;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public long getVehicleAssetId() {
        return vehicleAssetId;
    }

    @Override
    public void setVehicleAssetId(long vehicleAssetId) {
        this.vehicleAssetId = vehicleAssetId;
    }

    @Override
    public String getVin() {
        return vin;
    }

    @Override
    public void setVin(String vin) {
        this.vin = vin;
    }

    @Override
    public boolean isUseCycleReset() {
        return useCycleReset;
    }

    @Override
    public void setUseCycleReset(boolean useCycleReset) {
        this.useCycleReset = useCycleReset;
    }

    @Override
    public DateTime getDeletedAt() {
        return deletedAt;
    }

    @Override
    public void setDeletedAt(DateTime deletedAt) {
        this.deletedAt = deletedAt;
    }

    @Override
    public boolean isEdited() {
        return isDriverEdit;
    }

    @Override
    public void setEdited(boolean isDriverEdit) {
        this.isDriverEdit = isDriverEdit;
    }

    @Override
    public UUID getUuid() {
        return uuid;
    }

    @Override
    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    @Override
    public DateTime getValidBeginTime() {
        return validBeginTime;
    }

    @Override
    public void setValidBeginTime(DateTime validBeginTime) {
        this.validBeginTime = validBeginTime;
    }

    @Override
    public DateTime getValidEndTime() {
        return validEndTime;
    }

    @Override
    public void setValidEndTime(DateTime validEndTime) {
        this.validEndTime = validEndTime;
    }

    /**
     * Leaves every field at its initializer, so eventTime, eventType, validBeginTime and
     * endTimestamp stay null; set them before sorting the record or asking for a duration. copy()
     * starts from this constructor.
     */
    public DriverHistory() {
    }

    /**
     * Only Builder.build calls this. The fields inherited from Model are set first, then each
     * builder value goes through the setter of the same name, except that getUserServerId feeds
     * setDriverRefId and isDriverEdited feeds setEdited.
     */
    private DriverHistory(DriverHistory.Builder b) {
        this.setLocalId(b.getId());
        this.setVersion(b.getVersionNum());
        this.setRemoteId(b.getServerId());
        this.setModifiedAt(b.getLastChangedDate());
        this.setRestState(b.getRestState());
        // Only builder values flow in from here on. useCycleReset and every transient field are
        // left alone, so a built record starts with a fresh default Calc, empty span lists, a NaN
        // end odometer, zero elapsed engine hours and an empty rejected-id set.
        setAutoEventEndTimestamp(b.getAutoEventEndTimestamp());
        // The builder holds an int, which widens to long for this setter and narrows back
        // unchanged.
        setCertificationCount(b.getCertificationCount());
        setCertificationDate(b.getCertificationDate());
        setChangeRequestedBy(b.getChangeRequestedBy());
        setChangeRequestedByName(b.getChangeRequestedByName());
        setCoDriverUserIds(b.getCoDriverUserIds());
        setCoDriverUsernames(b.getCoDriverUsernames());
        setDataCheck(b.getDataCheck());
        setDiagnosticIndicator(b.isDiagnosticIndicator());
        setDistanceLastGpsKm(b.getDistanceLastGpsKm());
        setEditReason(b.getEditReason());
        setEngineHours(b.getEngineHours());
        setEventSequenceIdentifier(b.getEventSequenceIdentifier());
        setEventTime(b.getEventTime());
        setEventType(b.getEventType());
        setGpsSource(b.getGpsSource());
        setLatitude(b.getLatitude());
        setLongitude(b.getLongitude());
        setLocation(b.getLocation());
        setMalfunctionIndicator(b.isMalfunctionIndicator());
        setNote(b.getNote());
        setOdometerKm(b.getOdometerKm());
        setOdometerSource(b.getOdometerSource());
        setRecordOrigin(b.getRecordOrigin());
        setRecordStatus(b.getRecordStatus());
        setRegulationMode(b.getRegulationMode());
        setRelatedUuid(b.getRelatedUuid());
        setShippingDocsManifestNo(b.getShippingDocsManifestNo());
        setSpeedKph(b.getSpeedKph());
        setState(b.getState());
        setTrailerNumbers(b.getTrailerNumbers());
        setDriverRefId(b.getUserServerId());
        setUsername(b.getUsername());
        setVehicleAssetId(b.getVehicleAssetId());
        setVin(b.getVin());
        setDeletedAt(b.getDeletedAt());
        setEdited(b.isDriverEdited());
        setUuid(b.getUuid());
        setValidBeginTime(b.getValidBeginTime());
        setValidEndTime(b.getValidEndTime());
    }

    /**
     * Writes the yard-moves flag declared further down; isYardMoves reads it back.
     */
    @Override
    public void setYardMoves(boolean v) {
        this.isYardMoves = v;
    }

    /**
     * Transient, like the working values below, so Java serialization skips it and Gson with
     * default settings leaves it out of JSON. Java deserialization does not run this class's field
     * initializers, so it comes back as false.
     */
    private transient boolean isAgricultureException;
    /**
     * A read-only Kotlin empty list, unlike the ArrayList the personal-use and yard-moves span
     * lists start with; replace it through setAgricultureSpans instead of adding to it.
     */
    private transient List<Interval> agricultureSpans = CollectionsKt.emptyList();

    /**
     * Hands back the stored list itself, which is whatever list setAgricultureSpans last received.
     */
    public List<Interval> getAgricultureSpans() {
        return agricultureSpans;
    }

    @Override
    public void setAgricultureSpans(List<Interval> intervals) {
        agricultureSpans = intervals;
    }

    @Override
    public void setAgricultureException(boolean v) {
        this.isAgricultureException = v;
    }

    @Override
    public boolean isAgricultureException() {
        return isAgricultureException;
    }

    private transient DateTime lastStateBorderCrossedTimestamp;
    /**
     * Starts at 0.0. copy() carries it and equals and hashCode include it, unlike the end odometer
     * further down.
     */
    private transient double accumulatedOdometerKm;
    /**
     * Each record gets its own Calc built with Calc.Builder defaults; copy gives the image
     * a copy instead.
     */
    private transient ICalc calc = new Calc.Builder().build();

    @Override
    public double getAccumulatedOdometerKm() {
        return accumulatedOdometerKm;
    }

    @Override
    public void setAccumulatedOdometerKm(double km) {
        accumulatedOdometerKm = km;
    }

    @Override
    public ICalc getCalc() {
        return calc;
    }

    @Override
    public void setCalc(ICalc calc) {
        this.calc = calc;
    }

    /**
     * No initializer, so getElapsed returns null until setElapsed is called.
     */
    private transient Duration canDoubleDip;

    @Override
    public Duration getElapsed() {
        return canDoubleDip;
    }

    @Override
    public void setElapsed(Duration elapsedDuration) {
        this.canDoubleDip = elapsedDuration;
    }

    /**
     * Starts at zero, so getElapsedEngineHours is non-null unless a caller stores null.
     */
    private transient Duration elapsedEngineHours = Duration.ZERO;

    @Override
    public Duration getElapsedEngineHours() {
        return elapsedEngineHours;
    }

    @Override
    public void setElapsedEngineHours(Duration elapsedEngineHours) {
        this.elapsedEngineHours = elapsedEngineHours;
    }

    /**
     * NaN marks an end odometer that has not been set. Any comparison with NaN is false, so
     * callers must test with Double.isNaN; equals, hashCode and copy() all leave this field out.
     */
    private transient double endOdometerKm = Double.NaN;

    @Override
    public double getEndOdometerKm() {
        return endOdometerKm;
    }

    @Override
    public void setEndOdometerKm(double v) {
        endOdometerKm = v;
    }

    /**
     * The power unit number of the record's truck, which the ELD file writer sets for the event
     * data check value.
     */
    private transient String assetName = "";

    @Override
    public String getAssetName() {
        return assetName;
    }

    @Override
    public void setAssetName(String assetName) {
        this.assetName = assetName;
    }

    /**
     * Public, so code can assign it directly. getDurationUntil caps at it, getDuration measures up
     * to it and setDuration writes it; it stays null until one of those writers runs.
     */
    public transient DateTime endTimestamp;

    @Override
    public DateTime getEndTimestamp() {
        return endTimestamp;
    }

    @Override
    public void setEndTimestamp(DateTime dateTime) {
        endTimestamp = dateTime;
    }

    private transient boolean isPersonalConveyance;

    @Override
    public boolean isPersonalConveyance() {
        return isPersonalConveyance;
    }

    @Override
    public void setPersonalConveyance(boolean v) {
        this.isPersonalConveyance = v;
    }

    /**
     * A mutable ArrayList for each record. The getter returns it live, so adding an Interval
     * through getPersonalUseSpans changes this record, while the setter swaps in the caller's
     * list.
     */
    private transient List<Interval> personalUseSpanList = new ArrayList<>();

    @Override
    public List<Interval> getPersonalUseSpans() {
        return personalUseSpanList;
    }

    @Override
    public void setPersonalUseSpans(List<Interval> personalUseSpanList) {
        this.personalUseSpanList = personalUseSpanList;
    }

    /**
     * Final and returned live by getRejectedByUserServerIds, so callers change it in place. LinkedHashSet drops
     * duplicate ids and keeps the order of first insertion.
     */
    private transient final LinkedHashSet<Long> rejectedByUserServerIds = new LinkedHashSet<>();
    /**
     * Holds a single violation. addViolation replaces whatever was stored, so after two calls
     * getViolation returns only the second; it is null until the first call.
     */
    private transient IDriverViolation nextViolation;

    @Override
    public LinkedHashSet<Long> getRejectedByUserServerIds() {
        return rejectedByUserServerIds;
    }

    @Override
    public DateTime getLastStateBorderCrossedTimestamp() {
        return lastStateBorderCrossedTimestamp;
    }

    @Override
    public void setLastStateBorderCrossedTimestamp(DateTime dateTime) {
        lastStateBorderCrossedTimestamp = dateTime;
    }

    @Override
    public void addViolation(IDriverViolation violation) {
        nextViolation = violation;
    }

    @Override
    public IDriverViolation getViolation() {
        return nextViolation;
    }

    /**
     * Returns the yard-moves flag, the same field setYardMoves writes.
     */
    @Override
    public boolean isYardMoves() {
        return isYardMoves;
    }

    private transient boolean isYardMoves;
    /**
     * Behaves like the personal-use span list: returned live by the getter and replaced, not
     * copied, by setYardMovesSpans.
     */
    private transient List<Interval> yardMovesSpanList = new ArrayList<>();

    @Override
    public List<Interval> getYardMovesSpans() {
        return yardMovesSpanList;
    }

    @Override
    public void setYardMovesSpans(List<Interval> yardMovesSpans) {
        yardMovesSpanList = yardMovesSpans;
    }

    /**
     * Measures from the event time (getEventTime) to the earlier of the given instant and the
     * stored end timestamp (getEndTimestamp). For example, an event at 08:00 with an end timestamp
     * of 12:00 and an instant of 10:00 gives two hours. An instant of 14:00 is capped at four
     * hours.
     */
    @Override
    public Duration getDurationUntil(DateTime instant) {
        DateTime end = TimeFormatter.INSTANCE.earlierOf(instant, getEndTimestamp());
        // Joda computes end minus start, which can be negative: an event at 08:00 with an end of
        // 07:30 gives minus thirty minutes on this plain path.
        Duration duration = new Duration((ReadableInstant) getEventTime(), end);
        // When isAgricultureException is set, only the overlap that DriverHistoryIntervals.overlapDuration
        // reports for this record is returned. Building the Interval throws
        // IllegalArgumentException if the end falls before the event time. So this branch, unlike
        // the plain duration, does not accept a reversed span.
        return isAgricultureException() ? DriverHistoryIntervals.INSTANCE.overlapDuration(this,
                new Interval((ReadableInstant) getEventTime(), end)) : duration;
    }

    @Override
    public Duration getDuration() {
        // Passing the end timestamp as the instant makes earlierOf weigh it against itself, so the
        // span is event time to end timestamp: an event at 08:00 ending at 12:00 gives four hours,
        // or the overlap DriverHistoryIntervals reports when isAgricultureException is true.
        return getDurationUntil(getEndTimestamp());
    }

    @Override
    public boolean isActiveDutyStatus() {
        // The status check runs first and && short-circuits, so a record that is not Active
        // returns false without reading the event type; an Active record whose event type is null
        // throws NullPointerException.
        return getRecordStatus() == RecordStatus.Active && getEventType().isDutyStatus();
    }


    // The names DriverHistoryAdapter reads and writes the JSON custom fields through.

    public long getAssetId() {
        // Reads the same field as getVehicleAssetId, so the two getters always agree and the value
        // travels in JSON under assetId.
        return vehicleAssetId;
    }

    public void setAssetId(long assetId) {
        // Writes the same field as setVehicleAssetId; the last of the two to run wins.
        this.vehicleAssetId = assetId;
    }

    public long getChangeRequestedBy() {
        return changeRequestedBy;
    }

    public void setChangeRequestedBy(long changeRequestedBy) {
        this.changeRequestedBy = changeRequestedBy;
    }

    public List<String> getCoDriverUsernames() {
        return coDriverUsernames;
    }

    public void setCoDriverUsernames(List<String> coDriverUsernames) {
        this.coDriverUsernames = coDriverUsernames;
    }

    public List<Long> getCoDriverUserIds() {
        return coDriverUserIds;
    }

    public void setCoDriverUserIds(List<Long> coDriverUserIds) {
        // Stores the caller's list itself, so the Builder, build() and copy() can leave several
        // records sharing one list.
        this.coDriverUserIds = coDriverUserIds;
    }

    /**
     * Sets the end timestamp that far after the event time, so getDuration gives it back.
     */
    @Override
    public void setDuration(Duration duration) {
        // Uses plus on the event time: an event at 08:00 with a three-hour duration sets the end
        // to 11:00, and getDuration then returns three hours when isAgricultureException is false.
        // A null event time throws NullPointerException here.
        endTimestamp = getEventTime().plus(duration);
    }

    /**
     * Orders by event time, then by getValidBeginTime, then by EventType's own
     * ordering. Both records need non-null event times, begin times and event types, or this
     * throws NullPointerException. A result of zero only means these three keys match; equals may
     * still be false.
     */
    public int compareChronologically(IDriverHistory other) {
        // Joda's DateTime.compareTo compares millisecond instants, so two event times in different
        // time zones that name the same instant tie at this step.
        int compare = this.getEventTime().compareTo(other.getEventTime());
        if (compare != 0) {
            return compare;
        } else {
            // Ties on event time fall to the valid begin time: two records at 08:00 begun at 09:00
            // and 09:05 put the 09:00 one first, and only a further tie reaches
            // EventType.compareTo.
            compare = getValidBeginTime().compareTo(other.getValidBeginTime());
            return compare == 0 ? getEventType().compareTo(other.getEventType()) : compare;
        }
    }

    /**
     * Builds a separate DriverHistory holding this record's values. The lists returned by getCoDriverUserIds
     * and getCoDriverUsernames are passed by reference, so the image shares them with this record. The
     * calc is duplicated through copy(), and the rejected-id set is refilled element by element.
     * Several transient fields are not carried over and keep their field defaults in the image:
     * the agriculture flag and spans, the value read by getElapsed, the end odometer, both
     * interval lists, the border-crossing timestamp and the stored violation.
     */
    @Override
    public IDriverHistory copy() {
        // Nothing below sets the asset name, so the image keeps the empty-string default for
        // getAssetName whatever this record holds.
        DriverHistory image = new DriverHistory();

        image.setLocalId(getLocalId());
        image.setRemoteId(getRemoteId());
        image.setModifiedAt(getModifiedAt());
        image.setRestState(getRestState());
        image.setVersion(getVersion());
        image.setAutoEventEndTimestamp(getAutoEventEndTimestamp());
        image.setCertificationCount(getCertificationCount());
        image.setCertificationDate(getCertificationDate());
        image.setChangeRequestedBy(getChangeRequestedBy());
        image.setChangeRequestedByName(getChangeRequestedByName());
        image.setCoDriverUserIds(getCoDriverUserIds());
        image.setCoDriverUsernames(getCoDriverUsernames());
        image.setDataCheck(getDataCheck());
        image.setDiagnosticIndicator(isDiagnosticIndicator());
        image.setDistanceLastGpsKm(getDistanceLastGpsKm());
        image.setEditReason(getEditReason());
        image.setEngineHours(getEngineHours());
        image.setEventSequenceIdentifier(getEventSequenceIdentifier());
        image.setEventTime(getEventTime());
        image.setEventType(getEventType());
        image.setState(getState());
        image.setGpsSource(getGpsSource());
        image.setLocation(getLocation());
        image.setLatitude(getLatitude());
        image.setLongitude(getLongitude());
        image.setMalfunctionIndicator(isMalfunctionIndicator());
        image.setNote(getNote());
        image.setOdometerKm(getOdometerKm());
        image.setOdometerSource(getOdometerSource());
        image.setRecordOrigin(getRecordOrigin());
        image.setRecordStatus(getRecordStatus());
        image.setRegulationMode(getRegulationMode());
        image.setRelatedUuid(getRelatedUuid());
        image.setDriverRefId(getDriverRefId());
        image.setUsername(getUsername());
        image.setShippingDocsManifestNo(getShippingDocsManifestNo());
        image.setSpeedKph(getSpeedKph());
        image.setTrailerNumbers(getTrailerNumbers());
        image.setVehicleAssetId(getVehicleAssetId());
        image.setVin(getVin());
        image.setUseCycleReset(isUseCycleReset());
        image.setDeletedAt(getDeletedAt());
        image.setEdited(isEdited());
        image.setValidBeginTime(getValidBeginTime());
        image.setValidEndTime(getValidEndTime());
        image.setUuid(getUuid());
        image.setAccumulatedOdometerKm(getAccumulatedOdometerKm());
        // The image gets its own Calc from copy(); a record whose calc was set to null throws
        // NullPointerException here.
        image.setCalc(getCalc().copy());
        image.setElapsedEngineHours(getElapsedEngineHours());
        image.setEndTimestamp(getEndTimestamp());
        image.setPersonalConveyance(isPersonalConveyance());
        // setYardMoves writes the yard-moves flag and isYardMoves reads it, so this pair carries
        // that one flag across.
        image.setYardMoves(isYardMoves());
        // The image's set is final and starts empty, so addAll fills it rather than swapping the
        // reference. The ids keep this record's insertion order, and later changes to either set
        // do not reach the other.
        image.getRejectedByUserServerIds().addAll(getRejectedByUserServerIds());

        return image;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof rather than a class comparison, so an instance of a subclass can compare
        // equal to a DriverHistory whose values match.
        if (!(o instanceof DriverHistory)) {
            return false;
        }
        // Returning here when Model's equals fails means the comparison below only runs for
        // records whose inherited values already match.
        if (!super.equals(o)) {
            return false;
        }
        DriverHistory other = (DriverHistory) o;
        // EqualsBuilder compares doubles through Double.doubleToLongBits, so NaN equals NaN while
        // 0.0 and -0.0 differ. Engine hours compare as millisecond counts, lists compare element
        // by element in order, and the rejected-id set compares as a set, ignoring insertion
        // order. getElapsed, getEndOdometerKm, getAssetName, the agriculture flag, the three span
        // lists, the border-crossing timestamp and the violation take no part.
        return new EqualsBuilder()
                .append(getAutoEventEndTimestamp(), other.getAutoEventEndTimestamp())
                .append(getCertificationCount(), other.getCertificationCount())
                .append(getCertificationDate(), other.getCertificationDate())
                .append(getChangeRequestedBy(), other.getChangeRequestedBy())
                .append(getChangeRequestedByName(), other.getChangeRequestedByName())
                .append(getCoDriverUserIds(), other.getCoDriverUserIds())
                .append(getCoDriverUsernames(), other.getCoDriverUsernames())
                .append(getDataCheck(), other.getDataCheck())
                .append(isDiagnosticIndicator(), other.isDiagnosticIndicator())
                .append(getDistanceLastGpsKm(), other.getDistanceLastGpsKm())
                .append(getEditReason(), other.getEditReason())
                .append(getEngineHours().getMillis(), other.getEngineHours().getMillis())
                .append(getEventSequenceIdentifier(), other.getEventSequenceIdentifier())
                .append(getEventTime(), other.getEventTime())
                .append(getEventType(), other.getEventType())
                .append(getState(), other.getState())
                .append(getGpsSource(), other.getGpsSource())
                .append(getLocation(), other.getLocation())
                .append(getLatitude(), other.getLatitude())
                .append(getLongitude(), other.getLongitude())
                .append(isMalfunctionIndicator(), other.isMalfunctionIndicator())
                .append(getNote(), other.getNote())
                .append(getOdometerKm(), other.getOdometerKm())
                .append(getOdometerSource(), other.getOdometerSource())
                .append(getRecordOrigin(), other.getRecordOrigin())
                .append(getRecordStatus(), other.getRecordStatus())
                .append(getRegulationMode(), other.getRegulationMode())
                .append(getRelatedUuid(), other.getRelatedUuid())
                .append(getShippingDocsManifestNo(), other.getShippingDocsManifestNo())
                .append(getSpeedKph(), other.getSpeedKph())
                .append(getTrailerNumbers(), other.getTrailerNumbers())
                .append(getDriverRefId(), other.getDriverRefId())
                .append(getUsername(), other.getUsername())
                .append(getVehicleAssetId(), other.getVehicleAssetId())
                .append(getVin(), other.getVin())
                .append(isUseCycleReset(), other.isUseCycleReset())
                .append(isEdited(), other.isEdited())
                .append(getDeletedAt(), other.getDeletedAt())
                .append(getValidBeginTime(), other.getValidBeginTime())
                .append(getValidEndTime(), other.getValidEndTime())
                .append(getUuid(), other.getUuid())
                .appendSuper(super.equals(o))
                .append(getAccumulatedOdometerKm(), other.getAccumulatedOdometerKm())
                .append(getElapsedEngineHours(), other.getElapsedEngineHours())
                .append(getEndTimestamp(), other.getEndTimestamp())
                .append(isPersonalConveyance(), other.isPersonalConveyance())
                .append(isYardMoves(), other.isYardMoves())
                .append(getCalc(), other.getCalc())
                .append(getRejectedByUserServerIds(), other.getRejectedByUserServerIds())
                .build();
    }

    @Override
    public int hashCode() {
        // HashCodeBuilder needs an odd seed and an odd multiplier, which 17 and 31 are. The
        // getters appended here are the same ones equals compares. Every input can change through
        // a setter, so changing a record held in a HashSet, or used as a HashMap key, leaves it
        // filed under its old hash.
        return new HashCodeBuilder(17, 31).appendSuper(super.hashCode()).append(getAutoEventEndTimestamp()).append(getCertificationCount())
                .append(getCertificationDate()).append(getChangeRequestedBy()).append(getChangeRequestedByName()).append(getCoDriverUserIds())
                .append(getCoDriverUsernames()).append(getDataCheck()).append(isDiagnosticIndicator()).append(getDistanceLastGpsKm())
                .append(getEngineHours()).append(getEventSequenceIdentifier()).append(getEventTime()).append(getEventType())
                .append(getState()).append(getGpsSource()).append(getLocation()).append(getLatitude())
                .append(getLongitude()).append(isMalfunctionIndicator()).append(getNote()).append(getOdometerKm())
                .append(getOdometerSource()).append(getRecordOrigin()).append(getRecordStatus())
                .append(getRegulationMode()).append(getRelatedUuid()).append(getShippingDocsManifestNo()).append(getSpeedKph())
                .append(getTrailerNumbers()).append(getDriverRefId()).append(getUsername()).append(getVehicleAssetId())
                .append(getVin()).append(getEditReason()).append(isUseCycleReset()).append(getDeletedAt())
                .append(isEdited()).append(getUuid()).append(getValidBeginTime()).append(getValidEndTime())
                .appendSuper(super.hashCode()).append(getAccumulatedOdometerKm()).append(getElapsedEngineHours())
                .append(getEndTimestamp()).append(isPersonalConveyance()).append(isYardMoves()).append(getCalc())
                .append(getRejectedByUserServerIds()).build();
    }

    /**
     * Collects a record's values in mutable fields; build() passes the whole builder to the
     * private DriverHistory constructor, which reads it back through the getters below.
     */
    public static final class Builder {
        private long id;
        /**
         * Version starts at 1 and the last-changed date at the zero-millisecond instant; unless a
         * copy source replaces them, build() passes these to Model's setters.
         */
        private long versionNum = (long) 1;
        private long serverId;
        private DateTime lastChangedDate = new DateTime(0L);
        /**
         * No initializer; both constructors assign it, the no-arg one with RestState.NONE and the
         * copy one with the source's value.
         */
        private RestState restState;
        private DateTime autoEventEndTimestamp;
        private int certificationCount;
        private LocalDate certificationDate;
        private long changeRequestedBy;
        private String changeRequestedByName;
        private List<Long> coDriverUserIds;
        private List<String> coDriverUsernames;
        private int dataCheck;
        private boolean diagnosticIndicator;
        private double distanceLastGpsKm;
        private String editReason;
        private Duration engineHours;
        private Long eventSequenceIdentifier;
        /**
         * Public, so callers may assign it directly; withEventTime, eventTime, timestamp and
         * setEventTime all write this same field.
         */
        public DateTime eventTime;
        /**
         * Public as well; withEventType, eventType and setEventType all write it.
         */
        public EventType eventType;
        private State state;
        private GpsSource gpsSource;
        private double latitude;
        private double longitude;
        private String location;
        private boolean malfunctionIndicator;
        private String note;
        private double odometerKm;
        private OdometerSource odometerSource;
        private RecordOrigin recordOrigin;
        private RecordStatus recordStatus;
        private RegulationMode regulationMode;
        private UUID relatedUuid;
        private String shippingDocsManifestNo;
        private double speedKph;
        private String trailerNumbers;
        private long userServerId;
        private String username;
        private long vehicleAssetId;
        private String vin;
        private DateTime deletedAt;
        private boolean driverEdited;
        private UUID uuid;
        private DateTime validBeginTime;
        private DateTime validEndTime;

        /**
         * Defaults match the field initializers in DriverHistory. The one exception is
         * validBeginTime, which is stamped with the current time when the builder is created, not
         * when build() runs. eventTime and eventType stay null until set, and
         * compareChronologically and isActiveDutyStatus need both.
         */
        public Builder() {
            restState = RestState.NONE;
            coDriverUserIds = CollectionsKt.emptyList();
            coDriverUsernames = CollectionsKt.emptyList();
            editReason = "";
            engineHours = new Duration(0L);
            location = "";
            note = "";
            recordOrigin = RecordOrigin.Driver;
            recordStatus = RecordStatus.Active;
            regulationMode = RegulationMode.AOBRD;
            username = "";
            vin = "";
            // Captured once, when the builder is made. No with-method writes validBeginTime, so
            // every record built from this builder shares this instant unless
            // Builder(IDriverHistory) replaced it.
            DateTime now = DateTime.now();
            validBeginTime = now;
        }

        /**
         * The only way to fill id, versionNum, serverId, lastChangedDate, restState,
         * autoEventEndTimestamp, changeRequestedBy, dataCheck, eventSequenceIdentifier, deletedAt,
         * validBeginTime and validEndTime, since no with-method writes them.
         */
        public Builder(IDriverHistory h) {
            // this() runs first, so the defaults and the current-time validBeginTime are set and
            // then overwritten with the source's values, nulls included.
            this();
            id = h.getLocalId();
            versionNum = h.getVersion();
            serverId = h.getRemoteId();
            lastChangedDate = h.getModifiedAt();
            restState = h.getRestState();
            autoEventEndTimestamp = h.getAutoEventEndTimestamp();
            certificationCount = h.getCertificationCount();
            certificationDate = h.getCertificationDate();
            changeRequestedBy = h.getChangeRequestedBy();
            changeRequestedByName = h.getChangeRequestedByName();
            coDriverUserIds = h.getCoDriverUserIds();
            coDriverUsernames = h.getCoDriverUsernames();
            dataCheck = h.getDataCheck();
            diagnosticIndicator = h.isDiagnosticIndicator();
            distanceLastGpsKm = h.getDistanceLastGpsKm();
            editReason = h.getEditReason();
            engineHours = h.getEngineHours();
            eventSequenceIdentifier = h.getEventSequenceIdentifier();
            eventTime = h.getEventTime();
            eventType = h.getEventType();
            state = h.getState();
            gpsSource = h.getGpsSource();
            latitude = h.getLatitude();
            longitude = h.getLongitude();
            location = h.getLocation();
            malfunctionIndicator = h.isMalfunctionIndicator();
            odometerKm = h.getOdometerKm();
            odometerSource = h.getOdometerSource();
            recordOrigin = h.getRecordOrigin();
            recordStatus = h.getRecordStatus();
            regulationMode = h.getRegulationMode();
            relatedUuid = h.getRelatedUuid();
            note = h.getNote();
            shippingDocsManifestNo = h.getShippingDocsManifestNo();
            speedKph = h.getSpeedKph();
            trailerNumbers = h.getTrailerNumbers();
            userServerId = h.getDriverRefId();
            username = h.getUsername();
            vehicleAssetId = h.getVehicleAssetId();
            vin = h.getVin();
            deletedAt = h.getDeletedAt();
            driverEdited = h.isEdited();
            uuid = h.getUuid();
            validBeginTime = h.getValidBeginTime();
            // useCycleReset, the calc, the rejected-id set and the other transient values have no
            // builder field, so a record built here starts with their defaults even when the
            // source held other values.
            validEndTime = h.getValidEndTime();
        }

        public final DriverHistory.Builder withEditReason(String v) {
            this.editReason = v;
            return this;
        }

        public final DriverHistory.Builder withEventTime(DateTime v) {
            this.eventTime = v;
            return this;
        }

        public final DriverHistory.Builder withEventType(EventType v) {
            this.eventType = v;
            return this;
        }

        // A null location leaves the current value unchanged
        public final DriverHistory.Builder withLocation(String v) {
            if (v != null) {
                this.location = v;
            }
            return this;
        }

        public final DriverHistory.Builder withRecordOrigin(RecordOrigin v) {
            this.recordOrigin = v;
            return this;
        }

        public final DriverHistory.Builder withRecordStatus(RecordStatus v) {
            this.recordStatus = v;
            return this;
        }

        /**
         * Unlike withLocation, stores null as given.
         */
        public final DriverHistory.Builder withNote(String v) {
            this.note = v;
            return this;
        }

        public final DriverHistory.Builder withShippingDocsManifestNo(String v) {
            this.shippingDocsManifestNo = v;
            return this;
        }

        public final DriverHistory.Builder withUsername(String v) {
            this.username = v;
            return this;
        }

        public final DriverHistory.Builder withVin(String v) {
            this.vin = v;
            return this;
        }

        /**
         * These getters feed the private DriverHistory constructor: getId goes to setLocalId,
         * getVersionNum to setVersion, getServerId to setRemoteId and getLastChangedDate to
         * setModifiedAt.
         */
        public final long getId() {
            return id;
        }

        public final long getVersionNum() {
            return versionNum;
        }

        public final long getServerId() {
            return serverId;
        }

        public final DateTime getLastChangedDate() {
            return lastChangedDate;
        }

        public final RestState getRestState() {
            return restState;
        }

        public final DateTime getAutoEventEndTimestamp() {
            return autoEventEndTimestamp;
        }

        public final int getCertificationCount() {
            return certificationCount;
        }

        public final LocalDate getCertificationDate() {
            return certificationDate;
        }

        public final long getChangeRequestedBy() {
            return changeRequestedBy;
        }

        public final String getChangeRequestedByName() {
            return changeRequestedByName;
        }

        public final List<Long> getCoDriverUserIds() {
            return coDriverUserIds;
        }

        public final List<String> getCoDriverUsernames() {
            return coDriverUsernames;
        }

        public final int getDataCheck() {
            return dataCheck;
        }

        public final boolean isDiagnosticIndicator() {
            return diagnosticIndicator;
        }

        public final double getDistanceLastGpsKm() {
            return distanceLastGpsKm;
        }

        public final String getEditReason() {
            return editReason;
        }

        public final Duration getEngineHours() {
            return engineHours;
        }

        public final Long getEventSequenceIdentifier() {
            return eventSequenceIdentifier;
        }

        /**
         * The void counterpart of withEventTime, so it cannot be chained.
         */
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

        public final GpsSource getGpsSource() {
            return gpsSource;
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

        public final boolean isMalfunctionIndicator() {
            return malfunctionIndicator;
        }

        public final String getNote() {
            return note;
        }

        public final double getOdometerKm() {
            return odometerKm;
        }

        public final OdometerSource getOdometerSource() {
            return odometerSource;
        }

        public final RecordOrigin getRecordOrigin() {
            return recordOrigin;
        }

        /**
         * Returns nothing, unlike withRecordOrigin and recordOrigin, which write the same field
         * and return the builder.
         */
        public final void setRecordOrigin(RecordOrigin recordOrigin) {
            this.recordOrigin = recordOrigin;
        }

        public final RecordStatus getRecordStatus() {
            return recordStatus;
        }

        public final void setRecordStatus(RecordStatus recordStatus) {
            this.recordStatus = recordStatus;
        }

        public final RegulationMode getRegulationMode() {
            return regulationMode;
        }

        public final UUID getRelatedUuid() {
            return relatedUuid;
        }

        public final String getShippingDocsManifestNo() {
            return shippingDocsManifestNo;
        }

        public final double getSpeedKph() {
            return speedKph;
        }

        public final State getState() {
            return state;
        }

        public final String getTrailerNumbers() {
            return trailerNumbers;
        }

        public final long getUserServerId() {
            return userServerId;
        }

        public final String getUsername() {
            return username;
        }

        public final long getVehicleAssetId() {
            return vehicleAssetId;
        }

        public final String getVin() {
            return vin;
        }

        public final DateTime getDeletedAt() {
            return deletedAt;
        }

        public final boolean isDriverEdited() {
            return driverEdited;
        }

        public final UUID getUuid() {
            return uuid;
        }

        public final DateTime getValidBeginTime() {
            return validBeginTime;
        }

        public final DateTime getValidEndTime() {
            return validEndTime;
        }

        /**
         * Takes an int, so a value set here never needs the narrowing done by
         * DriverHistory.setCertificationCount.
         */
        public final DriverHistory.Builder withCertificationCount(int v) {
            this.certificationCount = v;
            return this;
        }

        public final DriverHistory.Builder withCertificationDate(LocalDate v) {
            this.certificationDate = v;
            return this;
        }

        public final DriverHistory.Builder withCoDriverUserIds(List<Long> v) {
            this.coDriverUserIds = v;
            return this;
        }

        public final DriverHistory.Builder withCoDriverUsernames(List<String> v) {
            this.coDriverUsernames = v;
            return this;
        }

        public final DriverHistory.Builder withDiagnosticIndicator(boolean v) {
            this.diagnosticIndicator = v;
            return this;
        }

        public final DriverHistory.Builder withDistanceLastGpsKm(double v) {
            this.distanceLastGpsKm = v;
            return this;
        }

        public final DriverHistory.Builder withEngineHours(Duration v) {
            this.engineHours = v;
            return this;
        }

        public final DriverHistory.Builder withGpsSource(GpsSource v) {
            this.gpsSource = v;
            return this;
        }

        public final DriverHistory.Builder withLatitude(double v) {
            this.latitude = v;
            return this;
        }

        public final DriverHistory.Builder withLongitude(double v) {
            this.longitude = v;
            return this;
        }

        public final DriverHistory.Builder withMalfunctionIndicator(boolean v) {
            this.malfunctionIndicator = v;
            return this;
        }

        public final DriverHistory.Builder withOdometerKm(double v) {
            this.odometerKm = v;
            return this;
        }

        public final DriverHistory.Builder withOdometerSource(OdometerSource v) {
            this.odometerSource = v;
            return this;
        }

        public final DriverHistory.Builder withRegulationMode(RegulationMode v) {
            this.regulationMode = v;
            return this;
        }

        public final DriverHistory.Builder withRelatedUuid(UUID v) {
            this.relatedUuid = v;
            return this;
        }

        public final DriverHistory.Builder withSpeedKph(double v) {
            this.speedKph = v;
            return this;
        }

        public final DriverHistory.Builder withState(State v) {
            this.state = v;
            return this;
        }

        public final DriverHistory.Builder withTrailerNumbers(String v) {
            this.trailerNumbers = v;
            return this;
        }

        /**
         * Becomes the record's userServerId, read back through getDriverRefId and written to JSON
         * as userId.
         */
        public final DriverHistory.Builder withUserServerId(long v) {
            this.userServerId = v;
            return this;
        }

        public final DriverHistory.Builder withVehicleAssetId(long v) {
            this.vehicleAssetId = v;
            return this;
        }

        public final DriverHistory.Builder withChangeRequestedByName(String v) {
            this.changeRequestedByName = v;
            return this;
        }

        public final DriverHistory.Builder withDriverEdited(boolean v) {
            this.driverEdited = v;
            return this;
        }

        public final DriverHistory.Builder withUuid(UUID v) {
            this.uuid = v;
            return this;
        }

        /**
         * Each call creates a new record from the current values. Reassigning builder fields
         * afterwards does not touch records already built, but lists passed in stay shared.
         */
        // Short names the log edit screens build with; homeTerminal and driverId are the daily's
        // driver.
        public final DriverHistory.Builder driverId(String v) {
            return withUsername(v);
        }

        /**
         * Same target as editReason and withEditReason; whichever runs last sets the reason.
         */
        public final DriverHistory.Builder recordChangeReason(String v) {
            return withEditReason(v);
        }

        public final DriverHistory.Builder eventTime(DateTime v) {
            return withEventTime(v);
        }

        public final DriverHistory.Builder edited(boolean v) {
            return withDriverEdited(v);
        }

        /**
         * Same target as odometerKm and withOdometerKm.
         */
        public final DriverHistory.Builder odometer(double v) {
            return withOdometerKm(v);
        }


        /**
         * Also writes username, so when driverId, homeTerminal and withUsername are all called on
         * one builder, only the last value is kept.
         */
        public final DriverHistory.Builder homeTerminal(String v) {
            return withUsername(v);
        }

        public final DriverHistory.Builder editReason(String v) {
            return withEditReason(v);
        }

        /**
         * Same target as eventTime and withEventTime; the builder keeps only the last event time
         * given.
         */
        public final DriverHistory.Builder timestamp(DateTime v) {
            return withEventTime(v);
        }

        public final DriverHistory.Builder eventType(EventType v) {
            return withEventType(v);
        }

        public final DriverHistory.Builder state(State v) {
            return withState(v);
        }

        public final DriverHistory.Builder driverEdited(boolean v) {
            return withDriverEdited(v);
        }

        public final DriverHistory.Builder gpsSource(GpsSource v) {
            return withGpsSource(v);
        }

        public final DriverHistory.Builder latitude(double v) {
            return withLatitude(v);
        }

        public final DriverHistory.Builder longitude(double v) {
            return withLongitude(v);
        }

        public final DriverHistory.Builder location(String v) {
            return withLocation(v);
        }

        public final DriverHistory.Builder note(String v) {
            return withNote(v);
        }

        public final DriverHistory.Builder odometerKm(double v) {
            return withOdometerKm(v);
        }

        public final DriverHistory.Builder odometerSource(OdometerSource v) {
            return withOdometerSource(v);
        }

        public final DriverHistory.Builder recordOrigin(RecordOrigin v) {
            return withRecordOrigin(v);
        }

        public final IDriverHistory build() {
            // Casting a DriverHistory to IDriverHistory is an upcast and always succeeds.
            return (IDriverHistory) (new DriverHistory(this));
        }
    }
}
