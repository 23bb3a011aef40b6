/*
 * Declares the two halves of the country-and-cycle picker. The view shows one country's cycle
 * list, preselects cycles and closes. The presenter is attached to a view, then handles country
 * changes, saves and cancels.
 */
package com.solnonia.drivertraq.dialogs.countrycycle;

import com.solnonia.hos.model.impl.Country;
import com.solnonia.hos.model.impl.Cycle;

public interface CountryCycleSelectorContract {
    interface CountryCycleSelectorView {
        void setCycles(Cycle cycleUsa, Cycle cycleCan);

        void showCanadaCycles();

        void showUsaCycles();

        void close();
    }

    interface CountryCycleSelectorPresenter {
        void attach(CountryCycleSelectorView view);

        void onCancel();

        void onCountryChanged(Country country);

        void onSaveSelection(Country country, Cycle cycle);
    }
}
