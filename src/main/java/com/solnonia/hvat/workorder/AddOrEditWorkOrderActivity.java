/*
 * Hosts the work order add/edit fragment in the activity's content area. It passes along the
 * jobSiteId and workOrderId extras from the launching intent, each defaulting to 0 when absent.
 */
package com.solnonia.hvat.workorder;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.solnonia.vtlib.util.VtActivity;

public class AddOrEditWorkOrderActivity extends VtActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        long jobSiteId = getIntent().getLongExtra("jobSiteId", 0L);
        long workOrderId = getIntent().getLongExtra("workOrderId", 0L);

        // When the activity is recreated, the fragment manager restores the earlier fragment into
        // android.R.id.content. Checking for it first keeps a second copy from being added.
        if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
            Fragment dailyLogFragment = WorkOrderAddOrEditFragment.newInstance(jobSiteId, workOrderId);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, dailyLogFragment).commit();
        }
    }
}
