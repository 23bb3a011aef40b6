/*
 * Builds a read-only alert dialog that shows the gain-time result GainTimeCalculator computes for
 * the current moment. The current history's event type is checked first. On duty or driving hides
 * the detail rows and shows a not-available message, and a RESET_COMPLETE result does the same
 * with a different message. Otherwise three text views get the reset type's label, a
 * today/yesterday/tomorrow phrase or a full date with the time, and the elapsed amount. The
 * companion creates an instance with an empty argument bundle.
 */
package com.solnonia.drivertraq.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnonia.hos.clock.GainTimeCalculator;
import com.solnonia.hos.clock.TimeFormatter;
import com.solnonia.hos.model.impl.EventType;
import com.solnonia.vtlib.R;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

public class GainTimeDialog extends BaseDialogFragment implements DialogInterface.OnClickListener {

    public static final Companion Companion = new Companion();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View form = requireActivity().getLayoutInflater().inflate(R.layout.dialog_gain_time_at, null);

        // One instant feeds both the calculation and the later day comparison, so "today" means
        // the same moment in both.
        DateTime instant = DateTime.now();

        GainTimeCalculator.GainTime gta = GainTimeCalculator.INSTANCE.calculate(getHosAlgorithm(), instant);

        // This check comes before the calculator's result, so on duty or driving wins even when
        // the result is RESET_COMPLETE.
        EventType eventAtInstant = getHosAlgorithm().getCurrentHistory().getEventType();

        LinearLayout gainTimeDetailsLL = form.findViewById(R.id.gainTimeDetailsLL);
        TextView gainTimeNaMessageTv = form.findViewById(R.id.gainTimeNaMessage);
        if ((eventAtInstant == EventType.OnDuty) || (eventAtInstant == EventType.Driving)) {
            gainTimeDetailsLL.setVisibility(View.GONE);
            gainTimeNaMessageTv.setText(getResources().getText(R.string.gain_time_message_on_duty_or_driving));
            gainTimeNaMessageTv.setVisibility(View.VISIBLE);
        } else if (gta.getWhich() == GainTimeCalculator.ResetType.RESET_COMPLETE) {
            gainTimeDetailsLL.setVisibility(View.GONE);
            gainTimeNaMessageTv.setText(getResources().getText(R.string.gain_time_message_na));
            gainTimeNaMessageTv.setVisibility(View.VISIBLE);
        } else {
            TextView gainTimeWhichTv = form.findViewById(R.id.gainTimeWhichTv);
            TextView gainTimeWhenTv = form.findViewById(R.id.gainTimeWhenTv);
            TextView gainTimeHowMuchTv = form.findViewById(R.id.gainTimeHowMuchTv);

            gainTimeWhichTv.setText(gta.getWhich().toLabel(getAppContext()));

            boolean militaryTime = DateFormat.is24HourFormat(getAppContext());

            String gainTimeWhenStr;
            LocalDate localDate = instant.toLocalDate();
            // Compares calendar dates only. For example, if now falls on the 10th and the result's
            // time is 22:00 on the 9th, the yesterday format is chosen.
            if (gta.getWhen().toLocalDate().isEqual(localDate)) {
                String time = TimeFormatter.INSTANCE.formatTime(gta.getWhen(), militaryTime);
                gainTimeWhenStr = String.format(
                        getString(R.string.gain_time_today_at_format), time);
            } else if (gta.getWhen().toLocalDate().isEqual(localDate.minusDays(1))) {
                String time = TimeFormatter.INSTANCE.formatTime(gta.getWhen(), militaryTime);
                gainTimeWhenStr = String.format(
                        getString(R.string.gain_time_yesterday_at_format), time);
            } else if (gta.getWhen().toLocalDate().isEqual(localDate.plusDays(1))) {
                String time = TimeFormatter.INSTANCE.formatTime(gta.getWhen(), militaryTime);
                gainTimeWhenStr = String.format(
                        getString(R.string.gain_time_tomorrow_at_format), time);
            } else {
                // Results more than one day away from today use a fixed 12-hour pattern such as
                // "dd-MMM-yy hh:mm a", whatever the 24-hour setting is.
                gainTimeWhenStr = DateTimeFormat.forPattern("dd-MMM-yy hh:mm a").print(gta.getWhen());
            }
            gainTimeWhenTv.setText(gainTimeWhenStr);
            // Calls Kotlin's default-arguments helper. Mask 2 sets the second parameter's bit, so
            // that parameter takes its declared default instead of the false passed here.
            gainTimeHowMuchTv.setText(TimeFormatter.formatElapsed$default(TimeFormatter.INSTANCE, gta.getHowMuch(), false, 2, null));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(getString(R.string.gain_time_at))
                .setView(form)
                .setPositiveButton(R.string.ok, null);

        AlertDialog dialog = builder.create();
        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Acts only on the neutral button, which it dismisses; any other button value is ignored
        // here.
        if (which == DialogInterface.BUTTON_NEUTRAL) {
            dialog.dismiss();
        }
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * The bundle is empty because the dialog computes everything itself when it is created.
         */
        public static GainTimeDialog newInstance() {
            Bundle arguments = new Bundle();
            GainTimeDialog fragment = new GainTimeDialog();
            fragment.setArguments(arguments);
            return fragment;
        }
    }
}
