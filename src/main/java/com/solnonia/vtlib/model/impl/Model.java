package com.solnonia.vtlib.model.impl;

import com.solnonia.hos.model.IModel;
import com.solnonia.hos.model.impl.RestState;

import java.io.Serializable;

import org.joda.time.DateTime;

/**
 * Base of the stored models. As in ModelProvider, the local id is the row id (JSON "id")
 * and the remote id is the server's id (JSON "serverId").
 */
public abstract class Model implements IModel, Serializable {
    private long id;
    private long serverId;
    private long versionNum = 1L;
    private DateTime lastChangedDate = new DateTime(0L);
    private RestState restState = RestState.NONE;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public long getLocalId() {
        return id;
    }

    @Override
    public void setLocalId(long localId) {
        this.id = localId;
    }

    @Override
    public long getRemoteId() {
        return serverId;
    }

    @Override
    public void setRemoteId(long remoteId) {
        this.serverId = remoteId;
    }

    @Override
    public long getVersion() {
        return versionNum;
    }

    @Override
    public void setVersion(long version) {
        this.versionNum = version;
    }

    @Override
    public DateTime getModifiedAt() {
        return lastChangedDate;
    }

    @Override
    public void setModifiedAt(DateTime dateTime) {
        this.lastChangedDate = dateTime;
    }

    @Override
    public RestState getRestState() {
        return restState;
    }

    @Override
    public void setRestState(RestState restState) {
        this.restState = restState;
    }

    // Returns true when the given object differs from this one
    @Override
    public boolean isEqualTo(Object model) {
        return !equals(model);
    }
}
