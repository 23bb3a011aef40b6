/*
 * A mutable bean for one status period, holding the asset, when the period began and ended, which
 * ConnectionStatus held and for which user; every field starts unset and is filled through
 * setters.
 */
package com.solnonia.vtlib.model.impl;

import org.joda.time.DateTime;

/**
 * One period of a device link state for an asset; startTime is the same as beginTimestamp.
 */
public final class DeviceManagerConnectionStatus extends Model {
    /**
     * The boxed Long lets null mean no asset, while userServerId defaults to 0.
     */
    private Long assetId;
    private DateTime beginTimestamp;
    /**
     * This stays null until it is set, and the setters do not check that the end comes after the
     * beginning.
     */
    private DateTime endTimestamp;
    private ConnectionStatus connectionStatus;
    private long userServerId;

    public Long getAssetId() {
        return assetId;
    }

    public void setAssetId(Long assetId) {
        this.assetId = assetId;
    }

    public DateTime getBeginTimestamp() {
        return beginTimestamp;
    }

    public void setBeginTimestamp(DateTime beginTimestamp) {
        this.beginTimestamp = beginTimestamp;
    }

    public DateTime getStartTime() {
        return beginTimestamp;
    }

    public DateTime getEndTimestamp() {
        return endTimestamp;
    }

    public void setEndTimestamp(DateTime endTimestamp) {
        this.endTimestamp = endTimestamp;
    }

    public ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    public void setConnectionStatus(ConnectionStatus connectionStatus) {
        this.connectionStatus = connectionStatus;
    }

    public long getUserServerId() {
        return userServerId;
    }

    public void setUserServerId(long userServerId) {
        this.userServerId = userServerId;
    }
}
