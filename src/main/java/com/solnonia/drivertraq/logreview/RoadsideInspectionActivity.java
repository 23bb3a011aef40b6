/*
 * Hosts the roadside inspection screen in the activity's content container. It reads an optional
 * LocalDate extra "editDate" from the launching intent and passes it to
 * RoadsideInspectionFragment. It also hides the settings, connection indicator and logout menu
 * items. When the start screen launches this activity it adds no extras, so the fragment receives
 * null.
 */
package com.solnonia.drivertraq.logreview;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.util.VtActivity;

import org.joda.time.LocalDate;

public final class RoadsideInspectionActivity extends VtActivity {

    public static final Companion companion = new Companion();

    /**
     * Empty override, so this hook shows nothing on this screen.
     */
    @Override
    protected void showVbusConnectionBar() {
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        LocalDate serializableExtra = (LocalDate) getIntent().getSerializableExtra("editDate");
        // The fragment is added only while the container is empty, so a restored fragment is not
        // duplicated when the activity is recreated.
        if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
            RoadsideInspectionFragment newInstance = RoadsideInspectionFragment.Companion.newInstance(serializableExtra);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, newInstance).commit();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // findItem returns null for an absent id, so the inflated menu must contain all three
        // items or setVisible throws.
        MenuItem findItem = menu.findItem(R.id.menu_settings);
        findItem.setVisible(false);

        MenuItem findItem2 = menu.findItem(R.id.vbus_connection_indicator);
        findItem2.setVisible(false);

        MenuItem findItem3 = menu.findItem(R.id.menu_logout);
        findItem3.setVisible(false);

        return true;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
