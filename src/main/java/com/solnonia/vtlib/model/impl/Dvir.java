/*
 * Holds a driver vehicle inspection report as a mutable record. It records the account and user,
 * start and end times, equipment condition, signature, odometer, comments and the report's
 * workflow status. Gson maps it field by field, with renamed keys for account, user, condition and
 * signature, and it leaves the transient list of forms out of JSON entirely. isCertified is the
 * one method that derives anything, and it reads only the status field.
 */
package com.solnonia.vtlib.model.impl;

import com.google.gson.annotations.SerializedName;
import com.solnonia.vtlib.form.model.DvirStatus;
import com.solnonia.vtlib.form.model.InspectionType;
import com.solnonia.vtlib.form.model.InspectorType;
import com.solnonia.vtlib.media.Media;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public final class Dvir extends Model {
    /**
     * Serialized as accountId, matching the key DriverStatus uses.
     */
    @SerializedName("accountId")
    private long accountServerId;
    /**
     * Starts empty rather than null, as location also does, so callers can use it before any
     * setter is called.
     */
    private String certifyMessage = "";
    /**
     * Serialized under equipmentCondition rather than the field name.
     */
    @SerializedName("equipmentCondition")
    private DvirCondition condition;
    /**
     * Marked transient, so Gson neither writes nor reads it; it starts as an empty list.
     */
    private transient List<DvirForm> dvirForms = new ArrayList<>();
    private DateTime endTime;
    private String generalComments;
    /**
     * Public as well as reachable through its setter and getter, so code can change it without
     * calling setInspectionType; the same applies to inspectorType and startTime.
     */
    public InspectionType inspectionType;
    public InspectorType inspectorType;
    private String location = "";
    private double odometerKm;
    /**
     * Written under the key signature; when reading, either signature or signatureMediaId fills
     * it.
     */
    @SerializedName(value = "signature", alternate = "signatureMediaId")
    private Media signature;
    public DateTime startTime;
    /**
     * Every new instance starts as NOT_STARTED, so isCertified is false until the status is
     * changed.
     */
    private DvirStatus status = DvirStatus.NOT_STARTED;
    @SerializedName("userId")
    private long userServerId;

    public final long getAccountServerId() {
        return accountServerId;
    }

    public final void setAccountServerId(long accountServerId) {
        this.accountServerId = accountServerId;
    }

    public final void setCertifyMessage(String certifyMessage) {
        this.certifyMessage = certifyMessage;
    }

    public final String getCertifyMessage() {
        return certifyMessage;
    }

    public final void setCondition(DvirCondition condition) {
        this.condition = condition;
    }

    public final DvirCondition getCondition() {
        return condition;
    }

    /**
     * Stores the given list itself, so later changes made by the caller show up here; passing null
     * replaces the empty default.
     */
    public final void setDvirForms(List<DvirForm> dvirForms) {
        this.dvirForms = dvirForms;
    }

    public final List<DvirForm> getDvirForms() {
        return dvirForms;
    }

    public final void setEndTime(DateTime endTime) {
        this.endTime = endTime;
    }

    public final DateTime getEndTime() {
        return endTime;
    }

    public final void setGeneralComments(String generalComments) {
        this.generalComments = generalComments;
    }

    public final String getGeneralComments() {
        return generalComments;
    }

    public final void setInspectionType(InspectionType inspectionType) {
        this.inspectionType = inspectionType;
    }

    public final InspectionType getInspectionType() {
        return inspectionType;
    }

    public final void setInspectorType(InspectorType inspectorType) {
        this.inspectorType = inspectorType;
    }

    public final InspectorType getInspectorType() {
        return inspectorType;
    }

    public final void setLocation(String location) {
        this.location = location;
    }

    public final String getLocation() {
        return location;
    }

    public final void setOdometerKm(double odometerKm) {
        this.odometerKm = odometerKm;
    }

    public final double getOdometerKm() {
        return odometerKm;
    }

    public final void setSignature(Media signature) {
        this.signature = signature;
    }

    public final Media getSignature() {
        return signature;
    }

    public final void setStartTime(DateTime startTime) {
        this.startTime = startTime;
    }

    public final DateTime getStartTime() {
        return startTime;
    }

    public final void setStatus(DvirStatus status) {
        this.status = status;
    }

    public final DvirStatus getStatus() {
        return status;
    }

    public final void setUserServerId(long userServerId) {
        this.userServerId = userServerId;
    }

    public final long getUserServerId() {
        return userServerId;
    }

    /**
     * True only for CERTIFIED; any other status, including the initial NOT_STARTED, gives false.
     */
    public final boolean isCertified() {
        return status == DvirStatus.CERTIFIED;
    }
}
