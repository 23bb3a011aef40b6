/*
 * Builds a VersionInfo from a status field holding "number,label", or wraps a given VersionInfo.
 */
package com.pt.sdk;

import com.pt.ws.VersionInfo;

public class VersionInfoParam {

    public final VersionInfo vi;

    public VersionInfoParam(BaseStatus s, BaseStatus.Key key) {
        String v = s.getValue(key);
        String vis[] = v.split(",");
        // An empty value splits into one empty string, which v.isEmpty() catches. "12,1.2" passes
        // 12 and "1.2", while "5," splits into one part and throws.
        if ( 0 == vis.length || v.isEmpty() ) {
            vi = new VersionInfo(0, "n/a");
        } else if (2 == vis.length ) {
            Integer l = 0;
            try {
                l = Integer.parseInt(vis[0]);
            } catch (NumberFormatException e) {
                // Do nothing
            }
            vi = new VersionInfo(l, vis[1]);
        } else throw new IllegalArgumentException("Bad version info = " + v);
    }

    public VersionInfoParam(VersionInfo vi) {
        this.vi = vi;
    }
}
