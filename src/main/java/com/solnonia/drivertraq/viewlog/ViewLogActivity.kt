/*
 * Shows one day's log by hosting a single ViewLogFragment in the content area, for the LocalDate
 * passed as an extra. Back and Up presses go through the fragment first, so an open grid edit is
 * cancelled instead of the screen being closed.
 */
package com.solnonia.drivertraq.viewlog

import android.os.Bundle
import android.view.MenuItem
import com.solnonia.vtlib.util.VtActivity
import org.joda.time.LocalDate

class ViewLogActivity : VtActivity() {

    companion object {
        private const val EXTRA_VIEW_DATE = "viewDate"

        /**
         * Callers put a serializable LocalDate under this key, and onCreate casts it back; a
         * missing extra fails that cast.
         */
        fun getViewDateExtra() = EXTRA_VIEW_DATE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val dateToView = intent.getSerializableExtra(EXTRA_VIEW_DATE) as LocalDate

        // On recreation the fragment manager already holds the fragment, so a second one is not
        // added.
        if (supportFragmentManager.findFragmentById(android.R.id.content) == null) {
            val fragment = ViewLogFragment.newInstance(dateToView)
            supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commit()
        }
    }

    override fun onBackPressed() {
        if (isEditingInFragment()) return

        super.onBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem) =
        if (item.itemId == android.R.id.home && isEditingInFragment()) {
            true
        } else {
            super.onOptionsItemSelected(item)
        }

    /**
     * cancelEdit ends any open grid edit and reports whether one was open, so a true result
     * consumes the press.
     */
    private fun isEditingInFragment() =
        (supportFragmentManager.findFragmentById(android.R.id.content) as ViewLogFragment?)?.cancelEdit() == true

    override fun showVbusConnectionBar() {}
}
