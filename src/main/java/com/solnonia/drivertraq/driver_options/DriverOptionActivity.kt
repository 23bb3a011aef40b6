/*
 * An activity that adds the driver options fragment to its content once, leaving a restored
 * fragment in place on re-creation.
 */
package com.solnonia.drivertraq.driver_options

import android.os.Bundle
import com.solnonia.vtlib.util.VtActivity

/**
 * Hosts the driver's options screen.
 */
class DriverOptionActivity : VtActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (supportFragmentManager.findFragmentById(android.R.id.content) == null) {
            supportFragmentManager.beginTransaction().add(android.R.id.content, DriverOptionsFragment.newInstance()).commit()
        }
    }
}
