/* Stands in for the tracker vendor's telemetry upload (its service is not known): it keeps the
 * last status reported, and sends nothing. */
package com.pt.ws;

import com.pt.sdk.BaseStatus;

public class TelemeteryMgt {
    public static BaseStatus sLastStatus;

    public static void post(String mac, BaseStatus status, DeviceInfo info) {
        sLastStatus = status;
    }
}
