/*
 * A dialog with three arc clocks built from the HOS algorithm's drive, off-duty and work spans for
 * the daily at the current time. onCreateDialog inflates the clocks and asks the base class for
 * one-second refreshes. refreshUi then redraws each clock from that span's limit and remaining
 * time. The lock argument both blocks cancelling and removes the OK button.
 */
package com.solnonia.drivertraq.dialogs

import android.app.Dialog
import android.os.Bundle
import android.support.v7.app.AlertDialog
import com.solnonia.vtlib.R
import com.solnonia.vtlib.circularprogressbar.ArcProgress
import com.solnonia.vtlib.util.TimeRemainingDialog
import org.joda.time.DateTime
import org.joda.time.Duration

/**
 * The remaining drive, shift and cycle time as clocks, refreshed every second. With "is_lock" the
 * dialog cannot be cancelled (shown while the vehicle moves).
 */
open class TimeRemainingClocksDialog : TimeRemainingDialog() {

    private var driveClock: ArcProgress? = null
    private var shiftClock: ArcProgress? = null
    private var cycleClock: ArcProgress? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = requireActivity().layoutInflater.inflate(R.layout.dialog_time_remaining_clocks, null)
        driveClock = view.findViewById(R.id.driveClock)
        shiftClock = view.findViewById(R.id.shiftClock)
        cycleClock = view.findViewById(R.id.cycleClock)
        // Without arguments, the dialog is unlocked.
        val isLock = arguments?.getBoolean(ARG_IS_LOCK) ?: false
        isCancelable = !isLock
        val builder = AlertDialog.Builder(requireContext()).setTitle(R.string.main_hos_time_remaining).setView(view)
        // A locked dialog has no button and can't be cancelled, so it can't be closed from within
        // itself.
        if (!isLock) builder.setPositiveButton(R.string.ok, null)
        setTimerInterval(Duration.standardSeconds(1))
        return builder.create()
    }

    override fun refreshUi() {
        val alg = hosAlgorithm
        val now = DateTime.now()
        val daily = alg.getDailyAt(now)
        // Each clock is updated only if its view was found; the spans are computed for the same
        // now and daily so that the three clocks agree.
        driveClock?.let { val s = alg.getDriveSpan(now, daily); updateArcProgress(it, s.limit, s.remaining, getString(R.string.drive_time_in_shift), false) }
        shiftClock?.let { val s = alg.getOffDutySpan(now, daily); updateArcProgress(it, s.limit, s.remaining, getString(R.string.duty_time_in_shift), false) }
        cycleClock?.let { val s = alg.getWorkSpan(now, daily); updateArcProgress(it, s.limit, s.remaining, getString(R.string.duty_time_in_cycle), false) }
    }

    companion object {
        const val ARG_IS_LOCK = "is_lock"

        @JvmStatic
        fun newInstance(isLock: Boolean): TimeRemainingClocksDialog {
            val dialog = TimeRemainingClocksDialog()
            dialog.arguments = Bundle().apply { putBoolean(ARG_IS_LOCK, isLock) }
            return dialog
        }
    }
}
