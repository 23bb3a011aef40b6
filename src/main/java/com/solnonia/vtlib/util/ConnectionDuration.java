/*
 * Measures how long an asset has been connected by looking up that asset's open connection record
 * in the status store and returning the time from the record's start to now. A null asset, or an
 * asset with no open record, gives Duration.ZERO.
 */
package com.solnonia.vtlib.util;

import com.solnonia.hos.model.IAsset;
import com.solnonia.vtlib.model.impl.DeviceManagerConnectionStatus;
import com.solnonia.vtlib.provider.asset.DeviceManagerConnectionStatusDbHelper;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class ConnectionDuration {

    private final DeviceManagerConnectionStatusDbHelper store;

    public ConnectionDuration(DeviceManagerConnectionStatusDbHelper store) {
        this.store = store;
    }

    public Duration getConnectionDuration(IAsset asset) {
        if (asset == null) {
            return Duration.ZERO;
        }

        Duration duration = Duration.ZERO;
        DeviceManagerConnectionStatus dbConnectionStatus = store.findOpenByAssetId(asset.getLocalId());
        if (dbConnectionStatus != null) {
            duration = new Duration(dbConnectionStatus.getStartTime(), DateTime.now());
        }
        return duration;
    }
}
