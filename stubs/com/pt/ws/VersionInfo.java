/* Stands in for the tracker vendor web service classes (not served): called members only. */
package com.pt.ws;

/** A firmware version: its number and its label. */
public class VersionInfo {
    public final Integer level;
    public final String text;

    public VersionInfo(Integer level, String text) {
        this.level = level;
        this.text = text;
    }

    @Override
    public String toString() {
        return String.valueOf(level);
    }
}
