package com.solnonia.vtlib.di.component;

import android.support.v4.app.Fragment;

/**
 * Builds the fragment component on top of a given application component, in the form Dagger
 * generates for a component with a dependency.
 */
public final class DaggerFragmentComponent {
    private DaggerFragmentComponent() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private AppComponent appComponent;
        private Fragment fragment;

        private Builder() {
        }

        public Builder appComponent(AppComponent appComponent) {
            this.appComponent = appComponent;
            return this;
        }

        public Builder fragment(Fragment fragment) {
            this.fragment = fragment;
            return this;
        }

        public AppComponent.FragmentComponent build() {
            return appComponent.fragmentComponentBuilder().fragment(fragment).build();
        }
    }
}
