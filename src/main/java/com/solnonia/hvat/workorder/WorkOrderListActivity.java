/*
 * Hosts the work order list fragment in the activity's content area. The fragment is created
 * through its factory only when no fragment is already there, so recreation reuses the restored
 * fragment.
 */
package com.solnonia.hvat.workorder;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.solnonia.vtlib.util.VtActivity;

public final class WorkOrderListActivity extends VtActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
            Fragment logFragment = (Fragment) WorkOrderListFragment.WorkOrderListFragmentFactory.newInstance();
            this.getSupportFragmentManager().beginTransaction().add(android.R.id.content, logFragment).commit();
        }
    }
}
