/*
 * Holds the requested permissions, the request code and the callback, and maps the permissions to
 * Android permission names on each read.
 */
package com.solnonia.vtlib.permissions

class PermissionRequest(
    private val vtPermissions: Array<Permission>,
    private val requestCode: Int,
    val permissionListener: PermissionCallback
) {

    val permissionNames: Array<String>
        get() = vtPermissions.map { it.androidPermission }.toTypedArray()
}
