/*
 * Holds one ELD malfunction or diagnostic event whose own fields have only getters, so a change
 * means building a new instance through Builder. The private constructor copies every builder
 * field: the Model ones (local and remote id, version, modifiedAt, rest state) through the
 * inherited setters, the rest directly. Builder(EldMalfunction) does the reverse. For example, new
 * Builder(m).endTimestamp(t).build() yields a copy of m with the same field values, local id and
 * version, except that it is closed at t. The builder starts from the same defaults as Model:
 * version 1, modifiedAt at the epoch and RestState.NONE.
 */
package com.solnonia.vtlib.model.impl;

import com.solnonia.hos.model.impl.EventType;
import com.solnonia.hos.model.impl.RestState;

import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.Interval;

/**
 * A malfunction or diagnostic event of the ELD, open while endTimestamp is null. relatedId is the
 * uuid of the driver history record it belongs to. Instances are made through Builder.
 */
public final class EldMalfunction extends Model {
    private long assetId;
    private DateTime beginTimestamp;
    private String description;
    private UUID driverHistoryUuid;
    private DateTime endTimestamp;
    private EventType eventType;
    private long userId;
    /**
     * Transient, like offDutyIntervals, so Java serialization drops both. A restored instance has
     * eventCode 0 and offDutyIntervals null, whatever was built.
     */
    private transient int eventCode;
    /**
     * The list is stored by reference from the builder, and Builder(m) passes the same reference
     * on, so an instance and any copy made from it share one list.
     */
    private transient List<Interval> offDutyIntervals;

    /**
     * Reachable only from Builder.build. The Model fields go through their setters because they
     * are private to Model.
     */
    private EldMalfunction(Builder b) {
        setLocalId(b.localId);
        setRemoteId(b.remoteId);
        setVersion(b.version);
        setModifiedAt(b.modifiedAt);
        setRestState(b.restState);
        assetId = b.assetId;
        beginTimestamp = b.beginTimestamp;
        description = b.description;
        driverHistoryUuid = b.driverHistoryUuid;
        endTimestamp = b.endTimestamp;
        eventType = b.eventType;
        userId = b.userId;
        eventCode = b.eventCode;
        offDutyIntervals = b.offDutyIntervals;
    }

    public long getAssetId() {
        return assetId;
    }

    public DateTime getBeginTimestamp() {
        return beginTimestamp;
    }

    public String getDescription() {
        return description;
    }

    public UUID getDriverHistoryUuid() {
        return driverHistoryUuid;
    }

    /**
     * Same value as getDriverHistoryUuid; the builder sets it only through setDriverHistoryUuid.
     */
    public UUID getRelatedId() {
        return driverHistoryUuid;
    }

    /**
     * Null while the event is still open.
     */
    public DateTime getEndTimestamp() {
        return endTimestamp;
    }

    public EventType getEventType() {
        return eventType;
    }

    public long getUserId() {
        return userId;
    }

    public int getEventCode() {
        return eventCode;
    }

    public List<Interval> getOffDutyIntervals() {
        return offDutyIntervals;
    }

    @Override
    public String toString() {
        // Shows only the id, type, asset and the two timestamps; description, user, uuid and event
        // code are left out.
        return "EldMalfunction{id=" + getLocalId() + ", eventType=" + eventType + ", asset=" + assetId
                + ", begin=" + beginTimestamp + ", end=" + endTimestamp + "}";
    }

    /**
     * The set* and the short-named methods are the same setters; the time given as eventTime or
     * startTimestamp is the begin timestamp, the driver id is the user id. As in the model, the
     * local id is the row id and the remote id the server's (see Model).
     */
    public static final class Builder {
        private long localId;
        private long remoteId;
        private long version = 1L;
        /**
         * The epoch, matching the default in Model, until a time is set.
         */
        private DateTime modifiedAt = new DateTime(0L);
        private RestState restState = RestState.NONE;
        private long assetId;
        private DateTime beginTimestamp;
        private String description;
        private UUID driverHistoryUuid;
        private DateTime endTimestamp;
        private EventType eventType;
        private long userId;
        private int eventCode;
        private List<Interval> offDutyIntervals;

        public Builder() {
        }

        /**
         * Reads m's private fields directly, which the nested class may do. The offDutyIntervals
         * list is not copied.
         */
        public Builder(EldMalfunction m) {
            remoteId = m.getRemoteId();
            localId = m.getLocalId();
            version = m.getVersion();
            modifiedAt = m.getModifiedAt();
            restState = m.getRestState();
            assetId = m.assetId;
            beginTimestamp = m.beginTimestamp;
            description = m.description;
            driverHistoryUuid = m.driverHistoryUuid;
            endTimestamp = m.endTimestamp;
            eventType = m.eventType;
            userId = m.userId;
            eventCode = m.eventCode;
            offDutyIntervals = m.offDutyIntervals;
        }

        /**
         * Each call makes a new instance from the builder's current fields, so one builder can
         * produce several instances that differ only in what was set between calls.
         */
        public EldMalfunction build() {
            return new EldMalfunction(this);
        }

        public Builder setLocalId(long localId) {
            this.localId = localId;
            return this;
        }

        public Builder setRemoteId(long remoteId) {
            this.remoteId = remoteId;
            return this;
        }

        public Builder setVersion(long version) {
            this.version = version;
            return this;
        }

        public Builder setModifiedAt(DateTime modifiedAt) {
            this.modifiedAt = modifiedAt;
            return this;
        }

        public Builder setRestState(RestState restState) {
            this.restState = restState;
            return this;
        }

        /**
         * The short-named methods delegate to the set* ones, so either style chains on the same
         * builder.
         */
        public Builder restState(RestState restState) {
            return setRestState(restState);
        }

        public Builder setAssetId(long assetId) {
            this.assetId = assetId;
            return this;
        }

        public Builder assetId(long assetId) {
            return setAssetId(assetId);
        }

        public Builder setBeginTimestamp(DateTime beginTimestamp) {
            this.beginTimestamp = beginTimestamp;
            return this;
        }

        public Builder beginTimestamp(DateTime beginTimestamp) {
            return setBeginTimestamp(beginTimestamp);
        }

        /**
         * beginTimestamp, startTimestamp and eventTime all write beginTimestamp; when two are
         * called, the last one wins.
         */
        public Builder startTimestamp(DateTime startTimestamp) {
            return setBeginTimestamp(startTimestamp);
        }

        public Builder eventTime(DateTime eventTime) {
            return setBeginTimestamp(eventTime);
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder description(String description) {
            return setDescription(description);
        }

        public Builder setDriverHistoryUuid(UUID driverHistoryUuid) {
            this.driverHistoryUuid = driverHistoryUuid;
            return this;
        }

        public Builder setEndTimestamp(DateTime endTimestamp) {
            this.endTimestamp = endTimestamp;
            return this;
        }

        public Builder endTimestamp(DateTime endTimestamp) {
            return setEndTimestamp(endTimestamp);
        }

        public Builder setEventType(EventType eventType) {
            this.eventType = eventType;
            return this;
        }

        public Builder eventType(EventType eventType) {
            return setEventType(eventType);
        }

        public Builder setUserId(long userId) {
            this.userId = userId;
            return this;
        }

        public Builder userId(long userId) {
            return setUserId(userId);
        }

        public Builder driverId(long driverId) {
            return setAssetId(driverId);
        }

        /**
         * eventCode and offDutyIntervals have only short-named setters.
         */
        public Builder eventCode(int eventCode) {
            this.eventCode = eventCode;
            return this;
        }

        public Builder offDutyIntervals(List<Interval> offDutyIntervals) {
            this.offDutyIntervals = offDutyIntervals;
            return this;
        }
    }
}
