/* Stands in for the tracker vendor web service classes (not served): called members only. */
package com.pt.ws;

/** What a tracker reports about itself. */
public class DeviceInfo {
    public final String product;
    public final String VIN;
    public final String SN;
    public final VersionInfo mvi;
    public final VersionInfo bvi;

    public DeviceInfo(String product, String VIN, String SN, VersionInfo mvi, VersionInfo bvi) {
        this.product = product;
        this.VIN = VIN;
        this.SN = SN;
        this.mvi = mvi;
        this.bvi = bvi;
    }
}
