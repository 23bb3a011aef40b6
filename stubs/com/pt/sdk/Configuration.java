/* Stands in for the tracker vendor SDK (not served): called members only. Frames are ASCII
 * "$" + type + (";" + key + "=" + value)* + "\r"; a type starting with R is a request, S a status. */
package com.pt.sdk;

import java.util.HashMap;
import java.util.Map;

/** Properties set through TrackerService.setProp. */
public final class Configuration {
    public static final Map<String, String> mStringProps = new HashMap<>();
    public static final Map<String, Integer> mIntProps = new HashMap<>();
    public static final Map<String, Boolean> mBoolProps = new HashMap<>();

    private Configuration() {
    }
}
