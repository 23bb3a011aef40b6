/*
 * Hands a presenter to an EquipmentFragment through its setter, so it can be wired from outside
 * the fragment.
 */
package com.solnonia.drivertraq.equipment.manage;

public final class EquipmentListInjector {
    public static void setPresenter(EquipmentFragment equipmentFragment, EquipmentListContract.EquipmentListPresenter equipmentListPresenter) {
        equipmentFragment.setEquipmentPresenter(equipmentListPresenter);
    }
}
