/* Stands in for the tracker vendor SDK (not served): called members only. Frames are ASCII
 * "$" + type + (";" + key + "=" + value)* + "\r"; a type starting with R is a request, S a status. */
package com.pt.sdk;

/** The event's UTC date (yyyyMMdd) and time (HHmmss). */
public class DateTimeParam {
    public final String date;
    public final String time;

    public DateTimeParam(BaseRequest request) {
        date = request.getValue(BaseRequest.Key.DATE);
        time = request.getValue(BaseRequest.Key.TIME);
    }

    public DateTimeParam(BaseStatus status) {
        date = status.getValue(BaseStatus.Key.DATE);
        time = status.getValue(BaseStatus.Key.TIME);
    }
}
