/*
 * Supplies the add-or-edit equipment presenter by building a new AddOrEditEquipmentPresenterImpl
 * from the view and AssetManager it is given, once per call.
 */
package com.solnonia.vtlib.di.providers;

import com.solnonia.drivertraq.equipment.addoredit.AddOrEditEquipmentContract;
import com.solnonia.drivertraq.equipment.addoredit.AddOrEditEquipmentPresenterImpl;
import com.solnonia.vtlib.util.AssetManager;

/** Static provider method for the add-or-edit equipment screen. */
public abstract class EquipmentModule {
    public static AddOrEditEquipmentContract.AddOrEditEquipmentPresenter providePresenter(AddOrEditEquipmentContract.AddOrEditEquipmentView view, AssetManager assetManager) {
        return new AddOrEditEquipmentPresenterImpl(view, assetManager);
    }
}
