/*
 * Splits the start-break dialog into a passive view, which shows break options and the alarm
 * switch and delivers the result, and a presenter that drives it.
 */
package com.solnonia.drivertraq.dialogs.startbreak;

import android.content.Intent;

import com.solnonia.hos.model.impl.Country;

public interface StartBreakContract {

    interface View {

        void cancelDialog();

        void finishWithResult(Intent data);

        void showBreakOptions(Country country);

        void disableAlarm();

        void enableAlarm();

    }

    interface Presenter {

        void onCancel();

        void onStartBreak(long breakId, String breakNote, boolean expired);

        void attachView(View view);

    }
}
