/*
 * Builds a read-only recap dialog for one day. The day comes from the arguments, and hosAlgorithm
 * supplies that day's record and the country's drive limits. HosDurationCalculator works out the
 * durations, which are shown as formatted text in the fields.
 */
package com.solnonia.drivertraq.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.widget.EditText
import android.widget.TextView
import com.solnonia.hos.clock.TimeFormatter
import com.solnonia.vtlib.R
import com.solnonia.vtlib.util.HosDurationCalculator
import org.joda.time.DateTime
import org.joda.time.LocalDate

class RecapDialog2 : BaseDialogFragment(), DialogInterface.OnClickListener {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val layoutView = requireActivity().layoutInflater.inflate(R.layout.dialog_drivertraq_recap, null)
        // The arguments are required; newInstance always supplies them.
        val args = arguments ?: throw IllegalArgumentException("Arguments required")
        val resources = resources

        val recapHeader = resources.getString(R.string.recapHeader)
        val recapTotalHours = resources.getString(R.string.recapTotalHoursWithin)
        val recapDay = args.getSerializable(RECAP_DAY_ARG) as LocalDate
        val driverDaily = hosAlgorithm.getDailyForDate(recapDay)
        val limits = driverDaily.getDriveLimitsFor(hosAlgorithm.country)
        // Cycle length and duty hours feed the header text; for example 70 hours and 8 days fill
        // its two placeholders in that order.
        val recapDays = limits.cycleDays.days
        val regularHours = limits.cycleDutyLimit.standardHours
        // This is the last millisecond of the day: start plus one day minus 1 ms, so a midnight
        // start gives 23:59:59.999.
        var calculationDate = driverDaily.startTime.plusDays(1).minus(1)
        // For today's uncertified record the figures are taken at the current time, because the
        // day has not ended.
        if (!driverDaily.isCertified && driverDaily.isToday)
            calculationDate = DateTime.now()

        val hoursAvailableTomorrowEditText = layoutView.findViewById<EditText>(R.id.etHoursAvailableTomorrow)
        val totalHoursWithinEditText = layoutView.findViewById<EditText>(R.id.etTotalHoursWithin)
        val onDutyHoursEditText = layoutView.findViewById<EditText>(R.id.etOnDutyHoursToday)
        val recapHeaderTextView = layoutView.findViewById<TextView>(R.id.tvRecapHeader)
        val totalHoursWithinTextView = layoutView.findViewById<TextView>(R.id.tvTotalHoursWithin)

        hoursAvailableTomorrowEditText.setText(TimeFormatter.formatElapsed(HosDurationCalculator.getDurationUntilNextDay(hosAlgorithm, calculationDate), false))
        totalHoursWithinEditText.setText(TimeFormatter.formatElapsed(HosDurationCalculator.getOnDutyTimeOnDay(hosAlgorithm, calculationDate), false))
        // On-duty plus driving time is measured from the start of the day up to calculationDate.
        onDutyHoursEditText.setText(TimeFormatter.formatElapsed(HosDurationCalculator.getOnDutyPlusDriveTime(hosAlgorithm, driverDaily.startTime, calculationDate), false))
        recapHeaderTextView.text = String.format(recapHeader, regularHours, recapDays)
        // The label shows one day fewer than the cycle; an 8-day cycle reads 7.
        totalHoursWithinTextView.text = String.format(recapTotalHours, recapDays - 1)

        return AlertDialog.Builder(requireContext())
                .setTitle(getString(R.string.daily_recap_title))
                .setView(layoutView)
                .setPositiveButton(R.string.ok, null)
                .create()
    }


    //region DialogInterface.OnClickListener
    override fun onClick(dialog: DialogInterface, which: Int) {
            // Passes the clicked button index to the target fragment as the result code, with no
            // data.
            targetFragment?.onActivityResult(targetRequestCode, which, null)
    }
    //endregion

    companion object {
        private val RECAP_DAY_ARG = "ARG_RECAP_DAY"

        /**
         * The day is stored as a Serializable and cast back in onCreateDialog.
         */
        fun newInstance(recapDay: LocalDate): RecapDialog2 {
            val args  = Bundle()
            val recapDialog = RecapDialog2()
            args.putSerializable(RECAP_DAY_ARG, recapDay)
            recapDialog.arguments = args
            return recapDialog
        }
    }
}
