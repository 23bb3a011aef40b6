/* Stands in for the tracker vendor SDK (not served): called members only. Frames are ASCII
 * "$" + type + (";" + key + "=" + value)* + "\r"; a type starting with R is a request, S a status. */
package com.pt.sdk;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class ControlFrame {
    public final String mType;
    private final Map<String, String> mKV = new LinkedHashMap<>();

    /** Parses a received frame such as "$SDI;VIN=1M8GDM9AXKP042788\r". */
    public ControlFrame(CharSequence raw) {
        String text = raw.toString().trim();
        if (text.startsWith("$")) text = text.substring(1);
        String[] parts = text.split(";");
        mType = parts[0];
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (eq > 0) mKV.put(parts[i].substring(0, eq), parts[i].substring(eq + 1));
        }
    }

    protected ControlFrame(String type, boolean unused) {
        mType = type;
    }

    protected ControlFrame(ControlFrame frame) {
        mType = frame.mType;
        mKV.putAll(frame.mKV);
    }

    public Map<String, String> getKV() {
        return mKV;
    }

    protected String value(String key) {
        return mKV.get(key);
    }

    public byte[] toBytes() {
        StringBuilder sb = new StringBuilder("$").append(mType);
        for (Map.Entry<String, String> e : mKV.entrySet()) {
            sb.append(';').append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.append('\r').toString().getBytes(StandardCharsets.US_ASCII);
    }
}
