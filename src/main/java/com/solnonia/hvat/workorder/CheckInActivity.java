/*
 * Hosts the work order check-in fragment in the activity's content area, built from the intent's
 * workOrderId extra, which defaults to 0.
 */
package com.solnonia.hvat.workorder;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.solnonia.vtlib.util.VtActivity;

public class CheckInActivity extends VtActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        long workOrderId = getIntent().getLongExtra("workOrderId", 0L);

        // The fragment is added only when the content area is empty, so a restored fragment is not
        // duplicated on recreation.
        if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
            Fragment dailyLogFragment = WorkOrderCheckInFragment.newInstance(workOrderId);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, dailyLogFragment).commit();
        }
    }
}
