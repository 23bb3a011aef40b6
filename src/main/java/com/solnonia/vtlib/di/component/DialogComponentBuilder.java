package com.solnonia.vtlib.di.component;

import com.solnonia.vtlib.dialogs.vbus.VbusConnectDialog;

/**
 * Injects the vehicle-device connect dialog from a given application component, in the form
 * Dagger generates for a component with a dependency.
 */
public final class DialogComponentBuilder {
    private final AppComponent appComponent;

    private DialogComponentBuilder(AppComponent appComponent) {
        this.appComponent = appComponent;
    }

    public static Builder builder() {
        return new Builder();
    }

    public void inject(VbusConnectDialog dialog) {
        dialog.setUserUtils(appComponent.getUserUtils());
    }

    public static final class Builder {
        private AppComponent appComponent;

        private Builder() {
        }

        public Builder appComponent(AppComponent appComponent) {
            this.appComponent = appComponent;
            return this;
        }

        public Builder dialogFragment(VbusConnectDialog dialog) {
            return this;
        }

        public DialogComponentBuilder build() {
            return new DialogComponentBuilder(appComponent);
        }
    }
}
