/*
 * Shows the malfunction review screen as one fragment filling the activity's content area.
 */
package com.solnonia.vtlib.services.service_malfunction;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.solnonia.vtlib.util.VtActivity;

public final class MalfunctionReviewActivity extends VtActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After a recreation the fragment manager restores the fragment already in the content
        // view, so one is added only on first creation.
        if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
            MalfunctionReviewFragment frag = MalfunctionReviewFragment.Companion.newInstance();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, (Fragment) frag).commit();
        }

    }
}
