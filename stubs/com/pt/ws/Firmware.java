/* Stands in for the tracker vendor web service classes (not served): called members only. */
package com.pt.ws;

/** One entry of the firmware list the firmware server returns. */
public class Firmware {
    public String model;
    public String versionLabel;
    public Integer versionLevel;
    public String url;
    public Long type;
}
