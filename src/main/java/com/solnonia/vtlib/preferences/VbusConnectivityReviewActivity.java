/*
 * Shows the connectivity review screen by putting a VbusConnectivityReviewFragment into the
 * activity's root content view.
 */
package com.solnonia.vtlib.preferences;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.solnonia.vtlib.util.VtActivity;

public final class VbusConnectivityReviewActivity extends VtActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the restored fragment already fills the content view, so adding another
        // would stack a duplicate.
        if (this.getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
            VbusConnectivityReviewFragment reviewFragment = VbusConnectivityReviewFragment.Companion.newInstance();
            this.getSupportFragmentManager().beginTransaction().add(android.R.id.content, (Fragment) reviewFragment).commit();
        }

    }
}
