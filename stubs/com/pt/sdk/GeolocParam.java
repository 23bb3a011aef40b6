/* Stands in for the tracker vendor SDK (not served): called members only. Frames are ASCII
 * "$" + type + (";" + key + "=" + value)* + "\r"; a type starting with R is a request, S a status. */
package com.pt.sdk;

/** The event's GPS fix: degrees, heading in degrees, and whether the receiver had a lock. */
public class GeolocParam {
    public final Double latitude;
    public final Double longitude;
    public final Double heading;
    public final boolean isLocked;

    public GeolocParam(BaseRequest request) {
        this(request.getValue(BaseRequest.Key.LAT), request.getValue(BaseRequest.Key.LON),
                request.getValue(BaseRequest.Key.HEADING), request.getValue(BaseRequest.Key.GPS_LOCK));
    }

    public GeolocParam(BaseStatus status) {
        this(status.getValue(BaseStatus.Key.LAT), status.getValue(BaseStatus.Key.LON),
                status.getValue(BaseStatus.Key.HEADING), status.getValue(BaseStatus.Key.GPS_LOCK));
    }

    private GeolocParam(String lat, String lon, String heading, String lock) {
        latitude = lat != null ? Double.valueOf(lat) : 0.0;
        longitude = lon != null ? Double.valueOf(lon) : 0.0;
        this.heading = heading != null ? Double.valueOf(heading) : 0.0;
        isLocked = "1".equals(lock);
    }
}
