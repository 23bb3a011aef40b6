/* Stands in for the firmware server of the vendor's HOS-named trackers (its service is not
 * known): it offers no firmware, which the callers read as "no update available". */
package com.pt.ws;

import java.util.Collections;
import java.util.List;

public class CHFirmwareMgt {
    public static List<Firmware> get(DeviceInfo info, PtError error) {
        return Collections.emptyList();
    }
}
