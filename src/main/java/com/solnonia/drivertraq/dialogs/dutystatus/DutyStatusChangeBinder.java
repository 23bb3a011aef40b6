package com.solnonia.drivertraq.dialogs.dutystatus;

/**
 * Injects the model and presenter into the duty status change dialog.
 */

public final class DutyStatusChangeBinder {
    /**
     * Both setters assign the field as given with no null check. Set both before the dialog uses
     * them.
     */
    public static void setModel(DutyStatusChangeDialog view, DutyStatusChangeModel model) {
        view.model = model;
    }

    public static void setPresenter(DutyStatusChangeDialog view, DutyStatusChangeContract.Presenter presenter) {
        view.dutyStatusChangePresenter = presenter;
    }
}
