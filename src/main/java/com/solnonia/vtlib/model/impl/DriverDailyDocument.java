/*
 * Represents a document filed against a driver daily log, such as a receipt with media, a note, a
 * reference number, a location and fuel purchase details, keyed by the daily's id, the user and
 * the vehicle asset. Instances come from the nested Builder, whose values the private constructor
 * copies into the document, including the sync metadata (local id, version, remote id, modified
 * time, rest state) passed to the Model base. new Builder(doc) reads every value back, so to
 * derive a changed document you copy it, change values with the builder's setters and build.
 * isEqualTo compares the content fields to detect changes.
 */
package com.solnonia.vtlib.model.impl;

import com.google.gson.annotations.SerializedName;
import com.solnonia.hos.model.impl.RestState;
import com.solnonia.hos.model.impl.State;
import com.solnonia.vtlib.media.Media;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.joda.time.DateTime;

public final class DriverDailyDocument extends Model {
    private DateTime dateTime;
    private long driverDailyId;
    private DocumentType documentType;
    private List<Media> media;
    private String note;
    private String referenceNumber;

    @SerializedName("userId") private long userServerId;

    @SerializedName("assetId") private long vehicleAssetId;

    private String address;
    private String city;
    /**
     * country has no accessor on either class; the constructor and Builder(m) read it directly, so
     * it passes through copies and builds unchanged.
     */
    private String country;
    private FuelType fuelType;
    /**
     * odometerKm and liters pair with the builder's odometer and gallons; values are copied as
     * they are, with no unit conversion.
     */
    private Double odometerKm;
    private State state;
    private Double cost;
    private Double liters;

    public final DateTime getDateTime() {
        return this.dateTime;
    }

    public final void setDateTime(DateTime dateTime) {
        this.dateTime = dateTime;
    }

    public final void setDriverDailyId(long driverDailyId) {
        this.driverDailyId = driverDailyId;
    }

    public final long getDriverDailyId() {
        return this.driverDailyId;
    }

    public final void setDocumentType(DocumentType documentType) {
        this.documentType = documentType;
    }

    public final DocumentType getDocumentType() {
        return this.documentType;
    }

    public final void setMedia(List<Media> media) {
        // Stores the caller's list object itself, not a copy.
        this.media = media;
    }

    public final List<Media> getMedia() {
        return this.media;
    }

    public final void setNote(String note) {
        this.note = note;
    }

    public final String getNote() {
        return this.note;
    }

    public final void setReferenceNumber(String referenceNumber) {
        this.referenceNumber = referenceNumber;
    }

    public final String getReferenceNumber() {
        return this.referenceNumber;
    }

    public final void setUserServerId(long userServerId) {
        this.userServerId = userServerId;
    }

    public final long getUserServerId() {
        return this.userServerId;
    }

    public final void setAddress(String address) {
        this.address = address;
    }

    public final String getAddress() {
        return this.address;
    }

    public final void setCity(String city) {
        this.city = city;
    }

    public final String getCity() {
        return this.city;
    }

    public final void setCost(Double cost) {
        this.cost = cost;
    }

    public final Double getCost() {
        return this.cost;
    }

    public final void setFuelType(FuelType fuelType) {
        this.fuelType = fuelType;
    }

    public final FuelType getFuelType() {
        return this.fuelType;
    }

    public final void setLiters(Double liters) {
        this.liters = liters;
    }

    public final Double getLiters() {
        return this.liters;
    }

    public final void setOdometerKm(Double odometerKm) {
        this.odometerKm = odometerKm;
    }

    public final Double getOdometerKm() {
        return this.odometerKm;
    }

    public final void setState(State state) {
        this.state = state;
    }

    public final State getState() {
        return this.state;
    }

    public final void setVehicleAssetId(long vehicleAssetId) {
        this.vehicleAssetId = vehicleAssetId;
    }

    public final long getVehicleAssetId() {
        return this.vehicleAssetId;
    }

    // Returns true when the given object differs from this one
    @Override
    public boolean isEqualTo(Object o) {
        // A null argument or any other class counts as different.
        if(!(o instanceof DriverDailyDocument)) {
            return true;
        } else {
            // driverDailyId, userServerId and the sync metadata are left out, so documents that
            // differ only in those are reported as unchanged; media is compared as lists, element
            // by element in order.
            EqualsBuilder builder = (new EqualsBuilder()).append(this.dateTime, ((DriverDailyDocument)o).dateTime).append(this.documentType, ((DriverDailyDocument)o).documentType).append(this.media, ((DriverDailyDocument)o).media).append(this.note, ((DriverDailyDocument)o).note).append(this.referenceNumber, ((DriverDailyDocument)o).referenceNumber).append(this.vehicleAssetId, ((DriverDailyDocument)o).vehicleAssetId).append(this.address, ((DriverDailyDocument)o).address).append(this.city, ((DriverDailyDocument)o).city).append(this.country, ((DriverDailyDocument)o).country).append(this.fuelType, ((DriverDailyDocument)o).fuelType).append(this.odometerKm, ((DriverDailyDocument)o).odometerKm).append(this.state, ((DriverDailyDocument)o).state).append(this.cost, ((DriverDailyDocument)o).cost).append(this.liters, ((DriverDailyDocument)o).liters);
            return !builder.isEquals();
        }
    }

    /**
     * Copies builder values without validation; every null except dateTime passes through as null.
     */
    private DriverDailyDocument(Builder builder) {
        // The builder's id goes to the local id and its serverId to the remote id. Builder(m)
        // reads them back the same way, so new Builder(doc).build() keeps both.
        this.setLocalId(builder.getId());
        this.setVersion(builder.getVersionNum());
        this.setRemoteId(builder.getServerId());
        this.setModifiedAt(builder.getLastChangedDate());
        this.setRestState(builder.getRestState());
        DateTime time = builder.getDateTime();
        // Falls back to the epoch when the builder has no date
        if(time == null) {
            time = new DateTime(0L);
        }

        this.dateTime = time;
        this.driverDailyId = builder.getDriverDailyId();
        this.documentType = builder.getDocumentType();
        this.media = builder.getMedia();
        this.note = builder.getNote();
        this.referenceNumber = builder.getReferenceNumber();
        this.userServerId = builder.getUserServerId();
        this.vehicleAssetId = builder.getVehicleAssetId();
        this.address = builder.getAddress();
        this.city = builder.getCity();
        // Reads the builder's private field directly, since country has no getter.
        this.country = builder.country;
        this.fuelType = builder.getFuelType();
        // The builder's names differ here: odometer fills odometerKm, totalCost fills cost and
        // gallons fills liters.
        this.odometerKm = builder.getOdometer();
        this.state = builder.getState();
        this.cost = builder.getTotalCost();
        this.liters = builder.getGallons();
    }

    public DriverDailyDocument() {
        // The default builder supplies version 1, an epoch modified time, rest state NONE, type
        // OTHER, an empty media list and an empty note, with zero ids and null for the rest;
        // dateTime then falls back to the epoch.
        this(new DriverDailyDocument.Builder());
    }

    /**
     * Only driverDailyId, documentType, media and vehicleAssetId have setters here; other values
     * come from the defaults or from copying an existing document, and can then be changed through
     * the built document's own setters.
     */
    public static final class Builder {
        private long id;
        private long versionNum;
        private long serverId;
        private DateTime lastChangedDate;
        private RestState restState;
        private DateTime dateTime;
        private long driverDailyId;
        private DocumentType documentType;
        private List<Media> media;
        private String note;
        private String referenceNumber;
        private long userServerId;
        private long vehicleAssetId;
        private String address;
        private String city;
        private String country;
        private FuelType fuelType;
        private Double odometer;
        private State state;
        private Double totalCost;
        private Double gallons;

        public final long getId() {
            return this.id;
        }

        public final long getVersionNum() {
            return this.versionNum;
        }

        public final long getServerId() {
            return this.serverId;
        }

        public final DateTime getLastChangedDate() {
            return this.lastChangedDate;
        }

        public final RestState getRestState() {
            return this.restState;
        }

        public final DateTime getDateTime() {
            return this.dateTime;
        }

        public final long getDriverDailyId() {
            return this.driverDailyId;
        }

        public final DocumentType getDocumentType() {
            return this.documentType;
        }

        public final List<Media> getMedia() {
            return this.media;
        }

        public final String getNote() {
            return this.note;
        }

        public final String getReferenceNumber() {
            return this.referenceNumber;
        }

        public final long getUserServerId() {
            return this.userServerId;
        }

        public final long getVehicleAssetId() {
            return this.vehicleAssetId;
        }

        public final String getAddress() {
            return this.address;
        }

        public final String getCity() {
            return this.city;
        }

        public final FuelType getFuelType() {
            return this.fuelType;
        }

        public final Double getOdometer() {
            return this.odometer;
        }

        public final State getState() {
            return this.state;
        }

        public final Double getTotalCost() {
            return this.totalCost;
        }

        public final Double getGallons() {
            return this.gallons;
        }

        public final DriverDailyDocument build() {
            // Each call makes a new document, but the media list object is shared by the builder
            // and every document built from it.
            return new DriverDailyDocument(this);
        }

        public final DriverDailyDocument.Builder setDriverDailyId(long driverDailyId) {
            // Setters return this so calls can be chained before build.
            this.driverDailyId = driverDailyId;
            return this;
        }

        public final DriverDailyDocument.Builder setDocumentType(DocumentType value) {
            this.documentType = value;
            return this;
        }

        public final DriverDailyDocument.Builder setMedia(List<Media> value) {
            this.media = value;
            return this;
        }

        public final DriverDailyDocument.Builder setVehicleAssetId(long vehicleAssetId) {
            this.vehicleAssetId = vehicleAssetId;
            return this;
        }

        public Builder() {
            this.versionNum = 1L;
            // The modified time starts at the epoch, not the current time, and id and serverId
            // stay 0 unless copied from a document.
            this.lastChangedDate = new DateTime(0L);
            this.restState = RestState.NONE;
            this.documentType = DocumentType.OTHER;
            this.media = new ArrayList<>();
            this.note = "";
        }

        public Builder(DriverDailyDocument m) {
            // Copies references, so the media list is shared with m; a value set through the
            // document's own setters, such as cost or state, is carried into the next build.
            this.id = m.getLocalId();
            this.versionNum = m.getVersion();
            this.serverId = m.getRemoteId();
            this.lastChangedDate = m.getModifiedAt();
            this.restState = m.getRestState();
            this.dateTime = m.getDateTime();
            this.driverDailyId = m.getDriverDailyId();
            this.documentType = m.getDocumentType();
            this.media = m.getMedia();
            this.note = m.getNote();
            this.referenceNumber = m.getReferenceNumber();
            this.userServerId = m.getUserServerId();
            this.vehicleAssetId = m.getVehicleAssetId();
            this.address = m.getAddress();
            this.city = m.getCity();
            this.country = m.country;
            this.fuelType = m.getFuelType();
            this.odometer = m.getOdometerKm();
            this.state = m.getState();
            this.totalCost = m.getCost();
            this.gallons = m.getLiters();
        }
    }
}
