package com.solnonia.vtlib.services.service_violation;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.services.PreferenceObserver;

/**
 * The violation core that VtService starts and stops with its other cores. Nothing in the code
 * tells what it does beyond that, so it only follows the start/stop cycle of its base.
 */
public final class DriverViolationCore extends PreferenceObserver {
    public DriverViolationCore(Context context, Handler workerHandler, IUserSession userSession, VtDevicePreferences devicePrefs, SharedPreferences sharedPrefs) {
        super(context, workerHandler, userSession, devicePrefs, sharedPrefs);
    }
}
