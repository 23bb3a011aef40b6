/*
 * Pairs the dialog presenter's single save action with the view callbacks it uses to report
 * validation errors and a reminder.
 */
package com.solnonia.drivertraq.dialogs.dutystatus;

public interface DutyStatusChangeContract {

    interface Presenter {
        void onSave();
    }

    interface View2 {
        void showErrorMessage(String message);
        void showDrivingError();
        void showNoSessionError();
        void showOdometerWarning();
    }
}
