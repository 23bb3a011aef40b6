/*
 * Wires dependencies into an AddOrEditEquipmentDialog by assigning its fields directly, so those
 * fields must stay visible within this package. Each setter stores one object: the presenter, the
 * device preferences, or a UserPermissionChecker placed in the userUtils field.
 */
package com.solnonia.drivertraq.equipment.addoredit;

import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.util.UserPermissionChecker;

public final class AddOrEditEquipmentInjector {
    public static void setPresenter(AddOrEditEquipmentDialog addOrEditEquipmentDialog, AddOrEditEquipmentContract.AddOrEditEquipmentPresenter presenter) {
        addOrEditEquipmentDialog.addOrEditEquipmentPresenter = presenter;
    }

    public static void setPreferences(AddOrEditEquipmentDialog addOrEditEquipmentDialog, VtDevicePreferences preferences) {
        addOrEditEquipmentDialog.devicePrefs = preferences;
    }

    public static void setEquipmentUtil(AddOrEditEquipmentDialog addOrEditEquipmentDialog, UserPermissionChecker userUtils) {
        addOrEditEquipmentDialog.userUtils = userUtils;
    }
}
