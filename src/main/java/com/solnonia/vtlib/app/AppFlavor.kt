package com.solnonia.vtlib.app

import android.content.Intent
import com.solnonia.vtlib.authentication.StartMainActivity

/**
 * The build's flavor: this is the standalone app, where the app's own log-in screen is the main
 * activity and no host app takes over after a log-out.
 */
object AppFlavor {

    @JvmStatic
    fun isStandalone(): Boolean = true

    @JvmStatic
    fun shouldLaunchMainActivity(): Boolean = true

    @JvmStatic
    fun getMainActivityIntent(): Intent? =
        Intent(VtApplication.instance, StartMainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    @JvmStatic
    fun getPostLogoutIntent(): Intent? = null

    @JvmStatic
    fun keepsActivityOnLogout(): Boolean = false

    @JvmStatic
    fun isPasswordChangeHidden(): Boolean = false
}
