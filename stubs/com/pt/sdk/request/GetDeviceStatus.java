/* Stands in for the tracker vendor SDK (not served): called members only. Frames are ASCII
 * "$" + type + (";" + key + "=" + value)* + "\r"; a type starting with R is a request, S a status. */
package com.pt.sdk.request;

import com.pt.sdk.BaseRequest;

/** Asks for the device status (answered by SDS). */
public class GetDeviceStatus extends BaseRequest {
    public GetDeviceStatus() {
        super(Type.GET_DEVICE_STATUS);
    }
}
