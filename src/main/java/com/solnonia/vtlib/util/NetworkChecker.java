/*
 * Reports whether a network connection is usable. It asks the platform ConnectivityManager for its
 * active network, except on one manufacturer and model pair, which counts as connected without
 * asking.
 */
package com.solnonia.vtlib.util;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

public class NetworkChecker {
    private final ConnectivityManager connectivityManager;
    private final WifiManager wifiManager;

    public NetworkChecker(ConnectivityManager connectivityManager, WifiManager wifiManager) {
        this.connectivityManager = connectivityManager;
        this.wifiManager = wifiManager;
    }
    
    /**
     * Both names are compared ignoring case against the fixed Build constants.
     */
    public boolean isMdt7a9Device() {
        return "rockchip".equalsIgnoreCase(Build.MANUFACTURER) && "mdt7a9-wbr".equalsIgnoreCase(Build.MODEL);
    }

    public boolean isNetworkAvailable() {
        // This device is always treated as connected
        if (isMdt7a9Device()) return true;

        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Gives false when there is no active network or it is not in the connected state.
        return !(networkInfo == null || !networkInfo.isConnected());
    }
}
