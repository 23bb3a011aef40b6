/* Stands in for the tracker vendor web service classes (not served): called members only. */
package com.pt.ws;

public class PtResponse {
    public final int mStatusCode;
    public final String mJson;

    public PtResponse(int statusCode, String json) {
        mStatusCode = statusCode;
        mJson = json;
    }
}
