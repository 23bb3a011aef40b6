package com.solnonia.vtlib.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.solnonia.vtlib.permissions.Permission;
import com.solnonia.vtlib.permissions.PermissionHelper;

public class LocationHelper {

    private final Context context;

    public LocationHelper(Context context) {
        // Keeps the application context so the helper never holds on to an Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Checks whether the user has enabled location in the system settings, using the location
     * mode on KitKat and above and the allowed providers list below.
     */
    public boolean isLocationEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Defaults to OFF, so a missing setting reads as disabled.
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(),
                        Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                Log.e(VbusServiceManager.class.getSimpleName(), "Setting not found.", e);
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } else {
            // Before KitKat, any non-empty allowed-providers list counts as enabled.
            String providers = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(providers);
        }
    }

    /**
     * Gets the last known GPS location, or null if the device has no GPS feature or the
     * location permission is missing.
     */
    public Location getLastLocation() {
        LocationManager locationManager = (LocationManager)
                context.getSystemService(Context.LOCATION_SERVICE);

        Location lastLocation = null;
        // Requires both the GPS feature and the location permission. Only the GPS provider is
        // queried, so the result is also null when it has no cached fix.
        if (DeviceFeatures.INSTANCE.hasGpsFeature(context) &&
                PermissionHelper.hasPermission(context, Permission.Location)) {
            lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        return lastLocation;
    }
}
