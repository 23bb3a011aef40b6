/*
 * Hosts the equipment list screen by placing an EquipmentFragment in the activity's content area
 * and mapping the toolbar's home button to back navigation.
 */
package com.solnonia.drivertraq.equipment.manage;

import android.os.Bundle;
import android.view.MenuItem;

import com.solnonia.vtlib.util.VtActivity;

public final class EquipmentActivity extends VtActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is added only when the container is empty, so a recreated activity with a
        // restored fragment does not stack a second copy.
        if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
            EquipmentFragment equipmentFragment = EquipmentFragment.Companion.newInstance();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, equipmentFragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                this.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
