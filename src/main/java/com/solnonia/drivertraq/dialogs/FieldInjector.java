/*
 * Static setters that each write one collaborator straight into a field of a
 * SwitchEquipmentDialog, so those fields must be visible within this package. Each method does
 * only the assignment, with no checks and no return value. A method's name does not always match
 * the field it writes: injectAppUtils stores a VbusServiceManager, and injectLogUtil stores an
 * AssetStatusSyncer in assetStatusUtil.
 */
package com.solnonia.drivertraq.dialogs;

import android.content.ContentResolver;

import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import com.solnonia.vtlib.util.AssetManager;
import com.solnonia.vtlib.util.AssetStatusSyncer;
import com.solnonia.vtlib.util.DriverDailyManager;
import com.solnonia.vtlib.util.UserPermissionChecker;
import com.solnonia.vtlib.util.VbusServiceManager;

/**
 * Holds no state; every member is static and works on the instance passed in.
 */
public final class FieldInjector {

    public static void injectContentResolver(SwitchEquipmentDialog instance, ContentResolver contentResolver) {
        instance.contentResolver = contentResolver;
    }

    public static void injectDevicePreferences(SwitchEquipmentDialog instance, VtDevicePreferences devicePrefs) {
        instance.devicePrefs = devicePrefs;
    }

    public static void injectAppUtils(SwitchEquipmentDialog instance, VbusServiceManager appUtils) {
        instance.appUtils = appUtils;
    }

    public static void injectDriverDailyUtil(SwitchEquipmentDialog instance, DriverDailyManager driverDailyUtil) {
        instance.driverDailyUtil = driverDailyUtil;
    }

    /**
     * Despite the name, this sets assetStatusUtil.
     */
    public static void injectLogUtil(SwitchEquipmentDialog instance, AssetStatusSyncer assetStatusUtil) {
        instance.assetStatusUtil = assetStatusUtil;
    }

    public static void injectEquipmentUtil(SwitchEquipmentDialog instance, AssetManager equipmentUtil) {
        instance.equipmentUtil = equipmentUtil;
    }

    public static void injectSyncHelper(SwitchEquipmentDialog instance, SyncRequestManager syncHelper) {
        instance.syncHelper = syncHelper;
    }

    public static void injectUserUtils(SwitchEquipmentDialog instance, UserPermissionChecker userUtils) {
        instance.userUtils = userUtils;
    }
}
