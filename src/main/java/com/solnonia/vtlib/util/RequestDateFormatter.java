/*
 * Writes a request date into a TextView through the app's format string, then makes the view
 * visible.
 */
package com.solnonia.vtlib.util;

import android.view.View;
import android.widget.TextView;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.model.IUserPreferenceUtil;

import org.joda.time.DateTime;

public class RequestDateFormatter {
    public static void showRequestDate(TextView requestDateView, IUserPreferenceUtil userPreferences, DateTime requestDate) {
        // The Joda pattern gives 24-hour time with seconds and a short time-zone name.
        requestDateView.setText(String.format(VtApplication.Companion.getString(R.string.data_requrest_date_format), requestDate.toString("yyyy-MM-dd HH:mm:ss zzz")));
        requestDateView.setVisibility(View.VISIBLE);
    }
}
