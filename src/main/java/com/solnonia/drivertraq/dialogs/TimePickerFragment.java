/*
 * Shows the platform TimePickerDialog, starting at the hour and minute taken from the arguments.
 * The 24-hour mode follows the device setting, and when a title is given it is formatted into a
 * string resource. When a time is set, the result goes to the first matching receiver: a target
 * fragment implementing TimeSetTarget (which also gets the request code), a target fragment
 * implementing OnTimeSetListener, or the activity implementing OnTimeSetListener. If none matches,
 * the result is dropped.
 */
package com.solnonia.drivertraq.dialogs;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import com.solnonia.vtlib.R;

public class TimePickerFragment extends AppCompatDialogFragment implements TimePickerDialog.OnTimeSetListener {
    /**
     * Receives the target request code, so one fragment can tell several pickers apart.
     */
    public interface TimeSetTarget {
        void onTimeChanged(int requestCode, TimePicker picker, int hour, int minute);
    }

    /**
     * Packs the title and starting time into the arguments that onCreateDialog reads.
     */
    public static TimePickerFragment newInstance(String title, int hour, int minute) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putInt("hour", hour);
        args.putInt("minute", minute);
        TimePickerFragment f = new TimePickerFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Requires arguments; an instance built without newInstance throws NullPointerException
        // here.
        String title = this.getArguments().getString("title");
        // If a key is missing, the value defaults to 0, for example 00:00.
        int hour = this.getArguments().getInt("hour", 0);
        int minute = this.getArguments().getInt("minute", 0);
        TimePickerDialog dialog = new TimePickerDialog(this.getActivity(), this, hour, minute, DateFormat.is24HourFormat(this.getActivity()));
        // With no title, the dialog keeps its default heading.
        if (title != null) {
            dialog.setTitle(String.format(this.getString(R.string.set_log_time_title_format), new Object[]{title}));
        }

        return dialog;
    }

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        // The order of checks decides the receiver: a target that implements both interfaces gets
        // only onTimeChanged.
        if (this.getTargetFragment() instanceof TimeSetTarget) {
            ((TimeSetTarget) this.getTargetFragment()).onTimeChanged(this.getTargetRequestCode(), view, hour, minute);
        } else if (this.getTargetFragment() instanceof TimePickerDialog.OnTimeSetListener) {
            ((TimePickerDialog.OnTimeSetListener) this.getTargetFragment()).onTimeSet(view, hour, minute);
        } else if (this.getActivity() instanceof TimePickerDialog.OnTimeSetListener) {
            ((TimePickerDialog.OnTimeSetListener) this.getActivity()).onTimeSet(view, hour, minute);
        }

    }
}
