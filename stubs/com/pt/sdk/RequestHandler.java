/* Stands in for the tracker vendor SDK (not served): called members only. Frames are ASCII
 * "$" + type + (";" + key + "=" + value)* + "\r"; a type starting with R is a request, S a status. */
package com.pt.sdk;

import android.content.Context;

public interface RequestHandler {
    void onRecv(Context context, BaseRequest request);
}
