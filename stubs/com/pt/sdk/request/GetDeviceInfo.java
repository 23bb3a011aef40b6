/* Stands in for the tracker vendor SDK (not served): called members only. Frames are ASCII
 * "$" + type + (";" + key + "=" + value)* + "\r"; a type starting with R is a request, S a status. */
package com.pt.sdk.request;

import com.pt.sdk.BaseRequest;

/** Asks for the product, VIN, serial and version info (answered by SDI). */
public class GetDeviceInfo extends BaseRequest {
    public GetDeviceInfo() {
        super(Type.GET_DEVICE_INFO);
    }
}
