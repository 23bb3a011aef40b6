/*
 * Holds one inspection form as a mutable bean of areas, media, ownership ids and a deletion time.
 * Extra accessor names read or write the same fields, so one object can be filled under either
 * naming. setAccountServerId writes accountId, setUserServerId writes userId, and getAssetId and
 * setAssetId go through equipmentId, so the last write under any name wins. Deletion is soft: a
 * set deletedAt makes isEnabled return false.
 */
package com.solnonia.vtlib.model.impl;

import com.solnonia.vtlib.media.Media;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * An inspection form: a template, or a filled-in copy for one piece of equipment. accountServerId
 * is the same field as accountId, userServerId as userId and assetId as equipmentId.
 */
public final class DvirForm extends Model {
    private long accountId;
    /**
     * Starts as an empty list, so getAreas is non-null until setAreas stores a null. The setter
     * keeps the caller's list itself and both getters hand it back uncopied, so changes made
     * through either side show on the form.
     */
    private List<DvirArea> areas = new ArrayList<>();
    private DateTime deletedAt;
    private String description;
    /**
     * A boxed Long so it can be null, which getEquipmentId and getAssetId then return as is.
     */
    private Long equipmentId;
    private List<Media> media = new ArrayList<>();
    private String name;
    private boolean template;
    /**
     * Zero until set.
     */
    private long templateId;
    private long userId;
    /**
     * Transient, so Java serialization of the form skips it and a restored copy reads false until
     * setComplete is called again.
     */
    private transient boolean complete;

    public long getAccountId() {
        return accountId;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public void setAccountServerId(long accountServerId) {
        this.accountId = accountServerId;
    }

    public List<DvirArea> getAreas() {
        return areas;
    }

    /**
     * Returns the same list object as getAreas, not a copy.
     */
    public List<DvirArea> getDvirAreas() {
        return areas;
    }

    public void setAreas(List<DvirArea> areas) {
        this.areas = areas;
    }

    public DateTime getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(DateTime deletedAt) {
        this.deletedAt = deletedAt;
    }

    /**
     * A form that has not been deleted.
     */
    public boolean isEnabled() {
        return deletedAt == null;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getEquipmentId() {
        return equipmentId;
    }

    public void setEquipmentId(Long equipmentId) {
        this.equipmentId = equipmentId;
    }

    public Long getAssetId() {
        return equipmentId;
    }

    public void setAssetId(Long assetId) {
        this.equipmentId = assetId;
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

    public boolean isTemplate() {
        return template;
    }

    public void setTemplate(boolean template) {
        this.template = template;
    }

    public long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(long templateId) {
        this.templateId = templateId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setUserServerId(long userServerId) {
        this.userId = userServerId;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }
}
