package com.solnonia.vtlib.services.service_violation;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.services.PreferenceObserver;

/**
 * The violation core that VtService starts and stops with its other cores. While started it has the
 * session's HOS update manager check the running duty status every minute (clearCache), so a limit
 * passed while the driver keeps driving raises its violation and alert without another change.
 */
public final class DriverViolationCore extends PreferenceObserver {
    private static final long CHECK_MILLIS = 60_000L;

    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            getUserSession().getHosAlgUpdateManager().clearCache();
            getWorkerHandler().postDelayed(this, CHECK_MILLIS);
        }
    };

    public DriverViolationCore(Context context, Handler workerHandler, IUserSession userSession, VtDevicePreferences devicePrefs, SharedPreferences sharedPrefs) {
        super(context, workerHandler, userSession, devicePrefs, sharedPrefs);
    }

    @Override
    protected void onStart() {
        getWorkerHandler().postDelayed(check, CHECK_MILLIS);
    }

    @Override
    protected void onStop() {
        getWorkerHandler().removeCallbacks(check);
    }
}
