/*
 * Reports whether the device declares GPS, camera, classic Bluetooth or Bluetooth LE hardware,
 * each by a single PackageManager system-feature query. The object keeps no state, so calls can
 * come in any order. Results reflect declared hardware, not whether it is currently switched on.
 */
package com.solnonia.vtlib.util

import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager

object DeviceFeatures {
    fun hasGpsFeature(context: Context): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)
    }

    fun hasCameraFeature(context: Context): Boolean {
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)
    }

    fun hasBluetoothFeature(context: Context): Boolean {
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)
    }

    fun hasBluetoothLeFeature(context: Context): Boolean {
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
    }
}
