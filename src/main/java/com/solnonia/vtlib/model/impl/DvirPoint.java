/*
 * Holds one inspection point as a mutable bean: its name, order, type, result value, severity,
 * comment, repair details, timestamp and photos, tied to its area by dvirAreaId. Most fields have
 * a second accessor name over the same storage, so setStatus("x") followed by getValue() gives
 * "x". Some aliases only read: getAreaId, getItemName, getRepairNotes and getRepairedStatus have
 * no matching setter, so those fields are written under their main names. RepairedStatus links
 * each repair state to a string resource for display.
 */
package com.solnonia.vtlib.model.impl;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.form.model.DvirPointType;
import com.solnonia.vtlib.media.Media;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * One inspection point of a DVIR area. The screens call some fields by other names: itemName is
 * name, comments is comment, repairNotes is repairComment, repairedStatus is repaired, areaId is
 * dvirAreaId, status is value and completedAt is timestamp.
 */
public final class DvirPoint extends Model {
    private String comment;
    private long dvirAreaId;
    /**
     * Starts empty and is handed out uncopied; setMedia keeps the given list itself.
     */
    private List<Media> media = new ArrayList<>();
    private String name;
    private int orderIndex;
    private String repairComment;
    private String repairOrderNumber;
    /**
     * Null until set, so callers of getRepaired or getRepairedStatus must allow for a point with
     * no repair state.
     */
    private RepairedStatus repaired;
    private DvirPointSeverity severity;
    private DateTime timestamp;
    private DvirPointType type;
    /**
     * Held as text for every DvirPointType; setValue and setStatus both write here.
     */
    private String value;

    /**
     * Each constant carries an Android string resource id, read with getStringResId and resolved
     * through a Context; the constant's name is not the text shown.
     */
    public enum RepairedStatus {
        REPAIRED(R.string.dvir_repaired),
        NOT_REPAIRED(R.string.dvir_not_repaired),
        NO_REPAIR_NEEDED(R.string.dvir_no_repair_needed);

        private final int stringResId;

        RepairedStatus(int stringResId) {
            this.stringResId = stringResId;
        }

        public int getStringResId() {
            return stringResId;
        }
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getComments() {
        return comment;
    }

    public void setComments(String comments) {
        this.comment = comments;
    }

    public long getDvirAreaId() {
        return dvirAreaId;
    }

    public void setDvirAreaId(long dvirAreaId) {
        this.dvirAreaId = dvirAreaId;
    }

    public long getAreaId() {
        return dvirAreaId;
    }

    public List<Media> getMedia() {
        return media;
    }

    public void setMedia(List<Media> media) {
        this.media = media;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getItemName() {
        return name;
    }

    public int getOrderIndex() {
        return orderIndex;
    }

    public void setOrderIndex(int orderIndex) {
        this.orderIndex = orderIndex;
    }

    public String getRepairComment() {
        return repairComment;
    }

    public void setRepairComment(String repairComment) {
        this.repairComment = repairComment;
    }

    public String getRepairNotes() {
        return repairComment;
    }

    public String getRepairOrderNumber() {
        return repairOrderNumber;
    }

    public void setRepairOrderNumber(String repairOrderNumber) {
        this.repairOrderNumber = repairOrderNumber;
    }

    public RepairedStatus getRepaired() {
        return repaired;
    }

    public void setRepaired(RepairedStatus repaired) {
        this.repaired = repaired;
    }

    public RepairedStatus getRepairedStatus() {
        return repaired;
    }

    public DvirPointSeverity getSeverity() {
        return severity;
    }

    public void setSeverity(DvirPointSeverity severity) {
        this.severity = severity;
    }

    public DateTime getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(DateTime timestamp) {
        this.timestamp = timestamp;
    }

    public DateTime getCompletedAt() {
        return timestamp;
    }

    /**
     * setCompletedAt and setTimestamp write the same field.
     */
    public void setCompletedAt(DateTime completedAt) {
        this.timestamp = completedAt;
    }

    public DvirPointType getType() {
        return type;
    }

    public void setType(DvirPointType type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getStatus() {
        return value;
    }

    public void setStatus(String status) {
        this.value = status;
    }
}
