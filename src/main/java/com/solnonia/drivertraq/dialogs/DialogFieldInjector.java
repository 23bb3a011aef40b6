/*
 * Static setters that write the given dependencies straight into fields of an AddExceptionDialog,
 * so code outside that dialog can fill them. Each setter only assigns and does no null check, and
 * the target fields must be visible from this package for the writes to compile.
 */
package com.solnonia.drivertraq.dialogs;

import com.solnonia.vtlib.commands.EventFactory;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.provider.asset.DriverDailyAdapter;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import com.solnonia.vtlib.util.DriverDailyManager;

public final class DialogFieldInjector {

    public static final void setDriverDailyUtil(AddExceptionDialog dialog, DriverDailyManager driverDailyUtil){
        dialog.driverDailyUtil = driverDailyUtil;
    }

    public static final void setDriverDailyDbHelper(AddExceptionDialog dialog, DriverDailyAdapter driverDailyDbHelper) {
        dialog.driverDailyDbHelper = driverDailyDbHelper;
    }

    public static final void setEventFactory(AddExceptionDialog dialog, EventFactory eventFactory){
        dialog.eventFactory = eventFactory;
    }

    public static final void setDevicePrefs(AddExceptionDialog dialog, VtDevicePreferences devicePrefs){
        dialog.devicePrefs = devicePrefs;
    }

    public static final void setSyncHelper(AddExceptionDialog dialog, SyncRequestManager syncHelper){
        dialog.syncHelper = syncHelper;
    }
}
