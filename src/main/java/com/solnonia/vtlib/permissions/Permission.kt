package com.solnonia.vtlib.permissions

import android.Manifest

/**
 * The runtime permissions the app asks for, each with its Android name.
 */
enum class Permission(val androidPermission: String) {
    Camera(Manifest.permission.CAMERA),
    Storage(Manifest.permission.WRITE_EXTERNAL_STORAGE),
    Location(Manifest.permission.ACCESS_FINE_LOCATION)
}
