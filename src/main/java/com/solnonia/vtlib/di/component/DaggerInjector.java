/*
 * Injects an AddOrEditEquipmentDialog from an application component and a view. The builder
 * collects both, and build() copies them into final fields. Each inject() call makes the presenter
 * from the view and the component's asset manager, then hands the dialog the component's device
 * preferences and user utils.
 */
package com.solnonia.vtlib.di.component;

import com.solnonia.drivertraq.equipment.addoredit.AddOrEditEquipmentContract;
import com.solnonia.drivertraq.equipment.addoredit.AddOrEditEquipmentDialog;
import com.solnonia.drivertraq.equipment.addoredit.AddOrEditEquipmentInjector;
import com.solnonia.vtlib.di.providers.EquipmentDeviceFactory;

import dagger.internal.InstanceFactory;

/**
 * Injects the add-or-edit equipment dialog from a given application component; its presenter
 * comes from EquipmentModule through EquipmentDeviceFactory.
 */
public final class DaggerInjector {
    private final AppComponent appComponent;
    private final AddOrEditEquipmentContract.AddOrEditEquipmentView view;

    private DaggerInjector(Builder builder) {
        this.appComponent = builder.appComponent;
        this.view = builder.view;
    }

    public static Builder builder() {
        return new Builder();
    }

    public void inject(AddOrEditEquipmentDialog dialog) {
        // The method reference binds appComponent when it is evaluated, so a null component throws
        // NullPointerException here before any setter runs. A fresh presenter factory is made on
        // each inject, and get() is called on it once.
        AddOrEditEquipmentInjector.setPresenter(dialog, EquipmentDeviceFactory.create(InstanceFactory.create(view), appComponent::getAssetManager).get());
        AddOrEditEquipmentInjector.setPreferences(dialog, appComponent.getDevicePrefs());
        AddOrEditEquipmentInjector.setEquipmentUtil(dialog, appComponent.getUserUtils());
    }

    public static final class Builder {
        private AppComponent appComponent;
        private AddOrEditEquipmentContract.AddOrEditEquipmentView view;

        private Builder() {
        }

        public Builder appComponent(AppComponent appComponent) {
            this.appComponent = appComponent;
            return this;
        }

        public Builder view(AddOrEditEquipmentContract.AddOrEditEquipmentView view) {
            this.view = view;
            return this;
        }

        /**
         * Nothing is checked here, so a missing component only shows up when inject runs.
         */
        public DaggerInjector build() {
            return new DaggerInjector(this);
        }
    }
}
