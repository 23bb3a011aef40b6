/* Stands in for the tracker vendor SDK (not served): called members only. Frames are ASCII
 * "$" + type + (";" + key + "=" + value)* + "\r"; a type starting with R is a request, S a status. */
package com.pt.sdk;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/** The diagnostics dump is not part of the frame set here: it reports failure at once. */
public class DiagsHandlerThread {
    private final TrackerService mService;

    public DiagsHandlerThread(TrackerService service) {
        mService = service;
    }

    public void init() {
        LocalBroadcastManager.getInstance(mService.mUartService.getApplicationContext())
                .sendBroadcast(new Intent(TrackerModel.ACTION_DIAG_DUMP_FAILED));
    }
}
