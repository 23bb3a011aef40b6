/*
 * Writes a presenter straight into the dialog's public presenter field, which onCreateDialog and
 * getPresenter later read.
 */
package com.solnonia.drivertraq.dialogs.countrycycle;

public final class CountryCycleSelectorInjector {
    public static void setPresenter(CountryCycleSelectorDialog countryCycleSelectorDialog, CountryCycleSelectorContract.CountryCycleSelectorPresenter countryCycleSelectorPresenter) {
        countryCycleSelectorDialog.presenter = countryCycleSelectorPresenter;
    }
}
