/* Stands in for the tracker vendor web service classes (not served): called members only. */
package com.pt.ws;

public class PtError {
    public int statusCode;
    public String error;
    public String cause;

    @Override
    public String toString() {
        return error + "(" + statusCode + "): " + cause;
    }
}
