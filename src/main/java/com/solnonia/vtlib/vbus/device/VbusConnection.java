package com.solnonia.vtlib.vbus.device;

import com.solnonia.vtlib.model.impl.VbusData;

import io.reactivex.Observable;

/**
 * A link to a vehicle's ELD device, as the processing components see it. The names follow the
 * callers: setDeviceName() marks the link connected,
 * getFirmwareVersion() gives the filter window.
 */
public interface VbusConnection {
    Observable<VbusData> getDataStream();

    Observable<VbusData> getStatusStream();

    int getFirmwareVersion();

    String getDeviceName();

    void requestConnection();

    void dispose();

    void setListener(AbstractVbusDeviceManager.VbusDeviceConnectListener listener);

    void setDeviceName(String message);

    void checkRetry();
}
