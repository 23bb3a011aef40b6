package com.solnonia.vtlib.permissions

/**
 * Told which of the asked permissions the user granted and which were denied.
 */
interface PermissionCallback {
    fun onPermissionsGranted(requestCode: Int, permissions: List<@JvmWildcard Permission>)

    fun onPermissionsDenied(requestCode: Int, permissions: List<@JvmWildcard Permission>)
}
