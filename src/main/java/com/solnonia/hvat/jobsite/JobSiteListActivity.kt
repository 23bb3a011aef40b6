package com.solnonia.hvat.jobsite

import android.os.Bundle
import com.solnonia.vtlib.util.VtActivity

/**
 * Hosts the job site list opened from the home tiles.
 */
class JobSiteListActivity : VtActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (supportFragmentManager.findFragmentById(android.R.id.content) == null) {
            supportFragmentManager.beginTransaction().add(android.R.id.content, JobSiteListFragment()).commit()
        }
    }
}
