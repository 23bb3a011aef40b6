/*
 * Entry activity for roadside inspection mode, hosting RoadsideInspectionStartFragment, which
 * switches the mode on. Leaving, by system back or the toolbar home button, goes through a
 * DriverAuthenticationDialog instead of finishing directly. Only the onAuthenticated callback
 * clears roadside inspection mode, resets the roadside screen language to English, applies it, and
 * then performs the real back navigation. Until then the mode stays on in device preferences.
 */
package com.solnonia.drivertraq.logreview;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.solnonia.drivertraq.dialogs.DriverAuthenticationDialog;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.model.impl.VtLanguage;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.util.VtActivity;

public final class RoadsideInspectionStartActivity extends VtActivity implements DriverAuthenticationDialog.OnAuthenticationListener {

    @Override
    protected void showVbusConnectionBar() {
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // The fragment is added only when none is present, which avoids a second copy after
        // recreation, for example after a language button calls recreate().
        if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
            RoadsideInspectionStartFragment newInstance = RoadsideInspectionStartFragment.Companion.newInstance();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, newInstance).commit();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The same three menu items are hidden as on the inspection screen; each must exist in the
        // menu or findItem yields null.
        MenuItem findItem = menu.findItem(R.id.menu_settings);
        findItem.setVisible(false);

        MenuItem findItem2 = menu.findItem(R.id.vbus_connection_indicator);
        findItem2.setVisible(false);

        MenuItem findItem3 = menu.findItem(R.id.menu_logout);
        findItem3.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toolbar home button is routed into the authenticated back path; every other item
        // falls through to the base handling.
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        onBackPressed();
        return true;
    }

    // Leaving roadside inspection mode requires the driver to authenticate first.
    @Override
    public void onBackPressed() {
        // The dialog is opened for the session's account name and reports back to this activity
        // through onAuthenticated.
        DriverAuthenticationDialog.Companion.newInstance(getUserSession().getAccountName(), true).setListener(this)
                .show(getSupportFragmentManager(), "DriverAuthenticationDialog");
    }

    @Override
    public void onAuthenticated(String str, DriverAuthenticationDialog driverAuthenticationDialog, boolean z) {
        VtDevicePreferences devicePreferences = getAppComponent().getDevicePreferences();
        devicePreferences.setRoadsideInspectionMode(false);
        // The language preference that the start fragment's buttons set is reset to English here
        // and applied before the screen is left.
        devicePreferences.setRoadsideScreenVtLanguage(VtLanguage.ENGLISH);
        applyLanguage();
        // This calls super.onBackPressed rather than this class's override, which would just open
        // the authentication dialog again.
        super.onBackPressed();
    }
}
