/*
 * Shows a confirm dialog that switches the driver to the intrastate cycle of the State passed in
 * the launching intent. onCreate looks up the current daily from the HOS algorithm and reads the
 * state. On OK, the USA cycle length is mapped to that state's cycle through DriveLimits.toCycle.
 * A matching cycle is stored in user prefs and on the daily, the daily is saved, and an
 * incremental sync starts. Cancel, or a state with no matching cycle, changes nothing.
 */
package com.solnonia.vtlib.activities

import android.os.Bundle
import android.view.View
import com.solnonia.hos.limits.DriveLimits
import com.solnonia.hos.model.IDriverDaily
import com.solnonia.hos.model.impl.Country
import com.solnonia.hos.model.impl.Cycle
import com.solnonia.hos.model.impl.State
import com.solnonia.vtlib.R
import com.solnonia.vtlib.sync.model.SyncType
import com.solnonia.vtlib.util.BaseDialogActivity
import com.solnonia.vtlib.util.BaseDialogActivity.DialogButton
import org.joda.time.DateTime

class SwitchToIntrastateDialogActivity : BaseDialogActivity() {
    private lateinit var daily: IDriverDaily
    private lateinit var state: State

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val algorithm = hosAlgorithm
        val time = DateTime.now()
        // The daily is looked up once, for the moment the dialog opens, and the click handler
        // later works on this same object.
        daily = algorithm.getDailyAt(time)
        // The extra must be present and be a State; a missing extra or one of another type makes
        // the cast throw, so the activity cannot open.
        state = intent.getSerializableExtra(ARG_STATE) as State
        setTitle(getString(R.string.switch_to_intrastate_title))
        val message = getString(R.string.switch_to_intrastate_message)
        setMessage(message)
        // With outside touches ignored, the dialog can only end through one of its two buttons.
        setFinishOnTouchOutside(false)
        val okText = getString(android.R.string.ok)
        showPositiveButton(okText, 0)
        val cancelText = getString(android.R.string.cancel)
        showNegativeButton(cancelText, 0)
    }

    override fun onButtonClick(v: View, which: BaseDialogActivity.DialogButton) {
        val cycle: Cycle
        if (which == DialogButton.POSITIVE) {
            // The cycle length comes from the USA limits and is used to find the state's cycle
            // with the same number of days.
            val days = daily.getDriveLimitsFor(Country.USA).cycleDays
            val foundCycle = DriveLimits.toCycle(state, days.days)
            // toCycle returns null when the state has no cycle of that length; then prefs, the
            // daily and sync are all left untouched.
            if (foundCycle != null) {
                cycle = foundCycle
                getUserPrefs().setCycle(foundCycle)
                daily.restartCycle = cycle
                val dailyManager = getAppComponent().getDriverDailyManager()
                val session = userSession
                dailyManager.updateDaily(session, daily)
                // Runs after the daily is saved locally, so the incremental sync can include the
                // new restart cycle.
                getAppComponent().getSyncer().syncDriverDaily(SyncType.INCREMENTAL_SYNC, userSession)
            }
        }
        // Reached for every button, after any update, so the base class's button handling is never
        // skipped.
        super.onButtonClick(v, which)
    }

    companion object {
        val ARG_STATE: String = "ARG_STATE"
    }
}
