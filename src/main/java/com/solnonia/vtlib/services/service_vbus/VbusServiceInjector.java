/*
 * Sets the dependencies of a VbusService by writing its fields directly, one static method per
 * field, so those fields must be visible within this package. Each setter overwrites its field
 * with whatever is passed, null included, without any check. Nothing here tracks whether all eight
 * setters have been called.
 */
package com.solnonia.vtlib.services.service_vbus;

import android.os.HandlerThread;

import com.solnonia.vtlib.app.UserSessionManager;
import com.solnonia.vtlib.commands.EventFactory;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.util.AssetManager;
import com.solnonia.vtlib.util.UserPermissionChecker;

/**
 * Injects dependencies into the fields of a {@link VbusService}.
 */
public final class VbusServiceInjector {

    public static void setAppInstance(VbusService vbusService, UserSessionManager appInstance) {
        // The appInstance argument is stored in the field named appState.
        vbusService.appState = appInstance;
    }

    public static void setUserSession(VbusService vbusService, IUserSession backgroundUserSession) {
        // The backgroundUserSession argument is stored as backgroundSession.
        vbusService.backgroundSession = backgroundUserSession;
    }

    public static void setDevicePreferences(VbusService vbusService, VtDevicePreferences deviceSettings) {
        vbusService.devicePrefs = deviceSettings;
    }

    public static void setEquipmentUtil(VbusService vbusService, AssetManager equipmentUtil) {
        vbusService.equipmentUtil = equipmentUtil;
    }

    public static void setEventFactory(VbusService vbusService, EventFactory eventFactory) {
        vbusService.eventFactory = eventFactory;
    }

    public static void setUserUtils(VbusService vbusService, UserPermissionChecker userUtils) {
        vbusService.userUtils = userUtils;
    }

    public static void setVbusServiceFactory(VbusService vbusService, VbusServiceFactory vbusCoreFactory) {
        // The factory is stored under the field name vbusCoreFactory.
        vbusService.vbusCoreFactory = vbusCoreFactory;
    }

    public static void setHandlerThread(VbusService vbusService, HandlerThread workerHandlerThread) {
        // The thread is only stored here, not started.
        vbusService.workerThread = workerHandlerThread;
    }
}
