/*
 * Builds a dialog that lists, day by day, the hours worked and available around the current
 * driving cycle. onCreateDialog inflates the layout and starts generateRecap, which computes one
 * RecapRow per day on the io scheduler and delivers the list to addRecapRows on the main thread.
 * addRecapRows carries a rolling total across rows in hoursWorkedLastCycleDaysOrReset, which
 * showHoursWorkedSinceReset trims to the cycle window, while the other show methods fill per-row
 * columns. The first lastCycleDays rows are computed only as lookback and are never added to the
 * container.
 */
package com.solnonia.drivertraq.dialogs

import android.app.Dialog
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import com.solnonia.hos.clock.TimeFormatter
import com.solnonia.hos.model.impl.Country
import com.solnonia.hos.model.IDriverDaily
import com.solnonia.vtlib.R.attr as mAttrRes
import com.solnonia.vtlib.R.color as mColorRes
import com.solnonia.vtlib.R.id as mIdRes
import com.solnonia.vtlib.R.layout as mLayoutRes
import com.solnonia.vtlib.R.string as mStringResources
import com.solnonia.vtlib.R.style as mStyleRes
import com.solnonia.vtlib.util.HosDurationCalculator
import com.solnonia.vtlib.util.VbusServiceManager
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import org.joda.time.DateTime
import org.joda.time.Days
import org.joda.time.Duration
import org.joda.time.LocalDate

open class RecapDialog : BaseDialogFragment() {

    /**
     * Set in onCreateDialog and reused by addRecapRows, so rows can only be built after
     * onCreateDialog has run.
     */
    private lateinit var inflater: LayoutInflater
    /**
     * Assigned before generateRecap starts, so the subscriber always finds it initialized.
     */
    private lateinit var previousDaysRecapContainer: LinearLayout
    /**
     * Held so onDestroy can dispose the pending recap work; null until generateRecap runs.
     */
    private var generateRecapSubscription: Disposable? = null
    /**
     * Running total while addRecapRows walks the rows: zeroed at each row with a reset time, then
     * trimmed to the current window by showHoursWorkedSinceReset. It is not cleared when
     * addRecapRows starts.
     */
    private var hoursWorkedLastCycleDaysOrReset: Duration = Duration.ZERO

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        inflater = requireActivity().layoutInflater
        val view = inflater.inflate(mLayoutRes.dialog_hos_recap, null)
        previousDaysRecapContainer = view.findViewById(mIdRes.previousDaysRecapContainerLL)

        val okButton = view.findViewById<Button>(mIdRes.recapCycleOkBtn)
        okButton.setOnClickListener { dismiss() }
        val color = VbusServiceManager.resolveThemeAttribute(
            requireActivity(),
            mAttrRes.colorPrimary
        )
        // mutate gives this button its own drawable state, so the tint does not spread to other
        // views sharing the same background drawable.
        okButton.background.mutate().setColorFilter(color, PorterDuff.Mode.SRC)

        // Starts the background work before the dialog exists; the header and rows later find
        // their views through this view.
        generateRecap(view)

        val builder = AlertDialog.Builder(requireContext(), mStyleRes.AppBaseTheme_Dialog_HosRecap)
            .setTitle(getString(mStringResources.recap))
            .setView(view)

        return builder.create()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing here keeps the subscriber from calling addRecapRows after the fragment is
        // destroyed.
        generateRecapSubscription?.dispose()
    }

    private fun generateRecap(view: View) {
        generateRecapSubscription = Single.fromCallable {
            // Captured once so every row clamps its worked hours against the same instant.
            val now = DateTime.now()
            val htm = hosAlgorithm
            val currentDriverDaily = htm.getDailyAt(now)
            val recapRowList = mutableListOf<RecapRow>()
            // One less than the cycle length, so it counts only the days before the current one; a
            // 7-day cycle gives 6.
            val cycleDays =
                currentDriverDaily.getDriveLimitsFor(userPreferenceUtil.country).cycleDays.days - 1
            // With cycleDays 6 the window is the current day plus the 6 days before it.
            val startDateForCycle = currentDriverDaily.startTime.minusDays(cycleDays)
            val currentDayDate = currentDriverDaily.startTime
            var hoursWorkedPrevDays = Duration.ZERO
            val lastDaysCycle = appContext.getString(mStringResources.hos_recap_previous_total_hours_column)
            // The callable runs on the io scheduler, so the header update is posted to the main
            // thread; it shows cycleDays + 1, the full window length.
            AndroidSchedulers.mainThread().scheduleDirect {
                view.findViewById<TextView>(mIdRes.lastDaysColumn).text = String.format(lastDaysCycle, cycleDays + 1)
            }
            // Once set, it stays true for every later row.
            var isCycleReset = false
            val twiceCycleDaysBefore = currentDayDate.minusDays(cycleDays * 2)
            val yesterday = currentDayDate.plusDays(cycleDays + 1)
            // Equals 3 * cycleDays + 1: for cycleDays 6, twiceCycleDaysBefore is start - 12 and
            // yesterday is start + 7, so 19 rows cover start - 12 through start + 6.
            val days = Days.daysBetween(twiceCycleDaysBefore, yesterday).days

            for (i in 0 until days) {
                var date = twiceCycleDaysBefore.plusDays(i)

                val nextDay = date.plusDays(1)
                // Null when no reset time falls in the day's interval.
                val firstCycleResetTime = HosDurationCalculator.findFirstTimeInInterval(hosAlgorithm, date, nextDay)
                //To get hours worked in last cycle days
                if (firstCycleResetTime != null && firstCycleResetTime >= startDateForCycle && firstCycleResetTime.toLocalDate() < LocalDate.now()) {
                    // Only a reset inside the window and on a day before today restarts the
                    // previous-days sum; that day is then measured from the reset time instead of
                    // its start.
                    hoursWorkedPrevDays = Duration.ZERO
                    date = firstCycleResetTime
                    isCycleReset = true
                }

                val hoursAvailable = HosDurationCalculator.getDurationUntilNextDay(hosAlgorithm, date)
                // Both ends are clamped to now, so future days give an empty interval and today
                // counts only up to now.
                val hoursWorked = HosDurationCalculator.getOnDutyPlusDriveTime(hosAlgorithm, TimeFormatter.earlierOf(date, now), TimeFormatter.earlierOf(nextDay, now))

                // Sums only the days from startDateForCycle up to, but not including, the current
                // day. Each row stores the running value, so the current day's row holds the
                // previous days' total, counted from the reset if one occurred.
                if (date >= startDateForCycle && date < currentDayDate) {
                    hoursWorkedPrevDays += hoursWorked
                }
                val recapRow = RecapRow(
                    date.toLocalDate(),
                    hoursAvailable,
                    hoursWorked,
                    hoursWorkedPrevDays,
                    isCycleReset,
                    cycleDays
                )
                // Set whenever a reset time was found, even outside the window or on today, so
                // addRecapRows shows the banner even where the sum above was not restarted.
                recapRow.adjustedTime = firstCycleResetTime
                // i always equals the list's size here, so rows are appended in date order.
                recapRowList.add(i, recapRow)
            }
            recapRowList
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ list -> addRecapRows(previousDaysRecapContainer, list) }, { error -> error.printStackTrace() })
    }

    /**
     * Uses USA limits when the preference is USA and Canada limits for every other country, then
     * returns the whole hours of the reset limit for this daily.
     */
    private fun standardHours(daily: IDriverDaily): Long {
        val limits = if (userPreferenceUtil.country == Country.USA) {
            daily.getDriveLimitsFor(Country.USA)
        } else {
            daily.getDriveLimitsFor(Country.Canada)
        }
        return limits.getCycleResetLimitFor(daily).standardHours
    }

    /**
     * Rows must be handled in list order, because each row's rolling total builds on the field
     * left by the previous rows.
     */
    private fun addRecapRows(recapContainer: LinearLayout, recapRowList: List<RecapRow>) {
        recapContainer.removeAllViews()
        for (i in recapRowList.indices) {
            val view = inflater.inflate(mLayoutRes.hos_recap_row_item, recapContainer, false)
            val recapRowView = view as RelativeLayout
            // The first lastCycleDays rows only feed the rolling total; for cycleDays 6, rows 0 to
            // 5 stay hidden and rows from start - 6 onward are shown.
            if (i >= recapRowList[i].lastCycleDays) {
                recapContainer.addView(recapRowView)
            }
            val recapRow = recapRowList[i]

            // Odd rows get the stripe colour; their text turns black only for today or earlier.
            if (i % 2 == 1) {
                recapRowView.setBackgroundColor(VbusServiceManager.resolveThemeAttribute(requireActivity(), mAttrRes.colorLight))
                if (recapRow.date <= LocalDate.now()) {
                    val recapTextColor = ContextCompat.getColor(appContext, mColorRes.Black)
                    recapRowView.findViewById<TextView>(mIdRes.tvRecapDay).setTextColor(recapTextColor)
                    recapRowView.findViewById<TextView>(mIdRes.tvRecapLastDays).setTextColor(recapTextColor)
                    recapRowView.findViewById<TextView>(mIdRes.tvRecapHoursWorked).setTextColor(recapTextColor)
                    recapRowView.findViewById<TextView>(mIdRes.tvRecapAvailableTime).setTextColor(recapTextColor)
                    recapRowView.findViewById<TextView>(mIdRes.tvRecapGainTime).setTextColor(recapTextColor)
                }
            }
            if (recapRow.date.isEqual(LocalDate.now())) showCurrentDayTotals(recapRowView, recapRow)
            // A reset restarts the rolling total before this row's hours are added, so the window
            // begins at the reset.
            if (recapRow.adjustedTime != null) {
                showCycleReset(recapRowView, recapRow)
                hoursWorkedLastCycleDaysOrReset = Duration.ZERO
            }
            val hoursAvailable = recapRow.totalHoursAvailableTomorrow
            val hoursWorked = recapRow.totalHoursWorked
            // Add first, then showHoursWorkedSinceReset removes the row that has left the window;
            // that call must come after this addition.
            hoursWorkedLastCycleDaysOrReset += hoursWorked
            recapRowView.findViewById<TextView>(mIdRes.tvRecapDay).text = recapRow.date.toString("EE dd")
            recapRowView.findViewById<TextView>(mIdRes.tvRecapHoursWorked).text = TimeFormatter.formatElapsed(hoursWorked, false)
            showHoursWorkedSinceReset(recapRowView, i, recapRowList)
            recapRowView.findViewById<TextView>(mIdRes.tvRecapAvailableTime).text = TimeFormatter.formatElapsed(hoursAvailable, false)
            showHoursGained(recapRowView, i, recapRowList)

            if (i < recapRow.lastCycleDays) {
                recapRowView.findViewById<TextView>(mIdRes.tvRecapGainTime).visibility = View.INVISIBLE
                recapRowView.findViewById<TextView>(mIdRes.tvRecapAvailableTime).visibility = View.INVISIBLE
                recapRowView.findViewById<TextView>(mIdRes.tvRecapLastDays).visibility = View.INVISIBLE
            }
            // Rows after today get a grey background, replacing any stripe.
            if (recapRow.date > LocalDate.now()) recapRowView.setBackgroundResource(mColorRes.grey400) //disable view
        }
    }

    /**
     * The label reads since-reset when a reset restarted the sum, otherwise it shows
     * lastCycleDays, e.g. 6.
     */
    private fun showCurrentDayTotals(recapRowView: View, recapRow: RecapRow) {
        recapRowView.findViewById<View>(mIdRes.currentDayBarView).visibility = View.VISIBLE
        recapRowView.findViewById<View>(mIdRes.llTotalHoursWorkPreviousDays).visibility = View.VISIBLE
        recapRowView.findViewById<TextView>(mIdRes.tvTotalHoursWorkPreviousDays).text = TimeFormatter.formatElapsed(recapRow.hoursWorkedPrevDays, false)
        if (recapRow.isCycleReset) {
            recapRowView.findViewById<TextView>(mIdRes.tvTotalHoursWorkPreviousDaysLabel).text = getString(mStringResources.hos_recap_total_hours_since_cycle_reset_label)
        } else {
            val stringFormat = resources.getString(mStringResources.hos_recap_previous_total_hours_label)
            recapRowView.findViewById<TextView>(mIdRes.tvTotalHoursWorkPreviousDaysLabel).text = String.format(stringFormat, recapRow.lastCycleDays)
        }
    }

    private fun showCycleReset(recapRowView: View, recapRow: RecapRow) {
        recapRowView.findViewById<View>(mIdRes.llRecapCycleReset).visibility = View.VISIBLE
        recapRowView.findViewById<View>(mIdRes.llRecapCycleReset).setBackgroundColor(VbusServiceManager.resolveThemeAttribute(requireActivity(), mAttrRes.colorPrimaryDark))
        // Full weekday name of the reset day, placed into the reset message together with that
        // day's reset-limit hours.
        val day = recapRow.date.toString("EEEE")
        val stringFormat = appContext.getString(mStringResources.hos_recap_cycle_reset)
        val format1 = String.format(stringFormat, standardHours(hosAlgorithm.getDailyForDate(recapRow.date)))
        val stringFormat2 = appContext.getString(mStringResources.hos_recap_cycle_reset_on)
        val format2 = String.format(stringFormat2, format1, day)
        recapRowView.findViewById<TextView>(mIdRes.tvRecapCycleReset).text = format2
    }

    /**
     * Gain is the hours of the oldest row in the window, row i - lastCycleDays, which drops out
     * the next day; for lastCycleDays 6 and i 10 it is row 4. A reset anywhere in that span gives
     * zero, since the total already excludes those rows.
     */
    private fun showHoursGained(recapRowView: View, i: Int, recapRowList: List<RecapRow>) {
        if (i < recapRowList[i].lastCycleDays) return
        val index = i - recapRowList[i].lastCycleDays
        val cycleReset = (index..i).any { recapRowList[it].adjustedTime != null }

        val base = if (!cycleReset) recapRowList[index].totalHoursWorked else Duration.ZERO
        val tvGainTime = recapRowView.findViewById<TextView>(mIdRes.tvRecapGainTime)
        tvGainTime.text = TimeFormatter.formatElapsed(base, false)
    }

    /**
     * Trims the total to rows i - lastCycleDays through i by subtracting the row just before them.
     * For lastCycleDays 6 and i 7, the total holds rows 0 to 7; subtracting row 0 leaves rows 1 to
     * 7. At i equal to lastCycleDays, getOrNull(-1) yields null, so zero is subtracted.
     */
    private fun showHoursWorkedSinceReset(recapRowView: View, i: Int, recapRowList: List<RecapRow>) {
        if (i < recapRowList[i].lastCycleDays) return
        val index = i - recapRowList[i].lastCycleDays
        // With a reset in the window the total was zeroed at that row, so no older row remains to
        // subtract.
        val cycleReset = (index..i).any { recapRowList[it].adjustedTime != null }

        val hoursSum = if (!cycleReset) recapRowList.getOrNull(index - 1)?.totalHoursWorked
            ?: Duration.ZERO else Duration.ZERO
        val diff = hoursWorkedLastCycleDaysOrReset - hoursSum
        // After cycle reset hoursSum > hoursWorkedTotal and we need to show positive hoursWorked
        hoursWorkedLastCycleDaysOrReset = TimeFormatter.longerOf(diff, Duration.ZERO)
        val tvHoursLastDays = recapRowView.findViewById<TextView>(mIdRes.tvRecapLastDays)
        tvHoursLastDays.text = TimeFormatter.formatElapsed(hoursWorkedLastCycleDaysOrReset, false)
    }

    /**
     * One row per day. lastCycleDays holds cycleDays, one less than the cycle length, and
     * hoursWorkedPrevDays and isCycleReset are the running values from when the row was built.
     */
    private class RecapRow(
        val date: LocalDate,
        val totalHoursAvailableTomorrow: Duration,
        val totalHoursWorked: Duration,
        val hoursWorkedPrevDays: Duration,
        val isCycleReset: Boolean,
        val lastCycleDays: Int
    ) {
        /**
         * Reset time found within the row's day; non-null shows the reset banner and restarts the
         * rolling total.
         */
        var adjustedTime: DateTime? = null
    }

    companion object {
        fun newInstance(): RecapDialog = RecapDialog()
    }
}
