/* Stands in for the tracker vendor SDK (not served): called members only. Frames are ASCII
 * "$" + type + (";" + key + "=" + value)* + "\r"; a type starting with R is a request, S a status. */
package com.pt.sdk.request;

import com.pt.sdk.BaseRequest;
import com.pt.sdk.TelemetryEvent;

/** Turns an EVENT request into its telemetry event. */
public class TelemetryEventHandler {
    public final TelemetryEvent mTm;

    public TelemetryEventHandler(BaseRequest request) {
        mTm = new TelemetryEvent(request);
    }
}
