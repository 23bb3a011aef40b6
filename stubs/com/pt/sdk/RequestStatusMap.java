/* Stands in for the tracker vendor SDK (not served): called members only. Frames are ASCII
 * "$" + type + (";" + key + "=" + value)* + "\r"; a type starting with R is a request, S a status. */
package com.pt.sdk;

import java.util.HashMap;
import java.util.Map;

/** The status type that answers each request type: the request's type with S for R. */
public final class RequestStatusMap {
    public static final Map<String, String> REQ_STATUS_MAP = new HashMap<>();

    static {
        for (BaseRequest.Type type : BaseRequest.Type.values()) {
            REQ_STATUS_MAP.put(type.value(), "S" + type.value().substring(1));
        }
    }

    private RequestStatusMap() {
    }
}
