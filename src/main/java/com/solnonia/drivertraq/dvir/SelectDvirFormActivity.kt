/*
 * An activity that adds SelectDvirFormFragment, created with null and false, to its content once,
 * leaving a restored fragment in place on re-creation.
 */
package com.solnonia.drivertraq.dvir

import android.os.Bundle
import com.solnonia.vtlib.util.VtActivity

/**
 * Hosts the form picker that starts an inspection for today.
 */
class SelectDvirFormActivity : VtActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (supportFragmentManager.findFragmentById(android.R.id.content) == null) {
            supportFragmentManager.beginTransaction().add(android.R.id.content, SelectDvirFormFragment.newInstance(null, false)).commit()
        }
    }
}
