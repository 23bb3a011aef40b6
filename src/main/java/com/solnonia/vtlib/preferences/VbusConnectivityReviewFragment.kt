/*
 * Shows, for one selected day, the periods when the device connection was recorded as disconnected
 * for the current user, plus a total for the day. Arrow clicks move editDate by one day, never
 * past today. updateUI then restarts the loader, so onCreateLoader rebuilds its query for the new
 * day window. onLoadFinished adds up the clipped durations into the total label and hands the
 * cursor to the inner CursorAdapter, which clips and formats each row. The day window comes from
 * hosAlg.getDailyForDate, not from calendar midnight.
 */
package com.solnonia.vtlib.preferences

import android.content.Context
import android.database.Cursor
import android.os.Bundle
import android.support.v4.app.LoaderManager
import android.support.v4.content.CursorLoader
import android.support.v4.content.Loader
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CursorAdapter
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import com.solnonia.drivertraq.certify.DebouncedClickListener
import com.solnonia.hos.clock.TimeFormatter
import com.solnonia.vtlib.R
import com.solnonia.vtlib.model.impl.ConnectionStatus
import com.solnonia.vtlib.provider.VtProviderContract
import com.solnonia.vtlib.util.BaseUserFragment
import org.joda.time.DateTime
import org.joda.time.Duration
import org.joda.time.LocalDate
import org.joda.time.format.PeriodFormatterBuilder

class VbusConnectivityReviewFragment : BaseUserFragment(), LoaderManager.LoaderCallbacks<Cursor> {

    private val DATE = "DATE"
    private val LOADER_ID = 1
    /**
     * Column positions within PROJECTION: begin_timestamp is index 2 and end_timestamp is index 3,
     * so reordering PROJECTION means updating these.
     */
    private val BEGIN_TIMESTAMP_IDX = 2
    private val END_TIMESTAMP_IDX = 3
    private val PROJECTION = arrayOf(
            "_id",
            "connection_status",
            "begin_timestamp",
            "end_timestamp"
    )

    private lateinit var adapter: DeviceManagerConnectionStatusCursorAdapter
    private lateinit var editLogDateTV: TextView
    private lateinit var rightArrowIB: ImageButton
    private lateinit var durationTV: TextView

    private var editDate: LocalDate = LocalDate.now()

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(DATE, editDate.toString())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Reads back the ISO date string written under DATE in onSaveInstanceState, so the viewed
        // day survives recreation.
        editDate = LocalDate(savedInstanceState?.getString(DATE))

        val view = inflater.inflate(R.layout.fragment_vbus_connectivity_review, container, false)

        durationTV = view.findViewById<TextView>(R.id.viewLogDurationTv)!!
        adapter = DeviceManagerConnectionStatusCursorAdapter(requireContext(), null)
        val listView = view.findViewById<View>(R.id.list) as ListView
        listView.adapter = adapter
        editLogDateTV = view.findViewById<TextView>(R.id.viewLogDateTV)!!
        view.findViewById<View>(R.id.viewLogLeftArrowIB)!!.setOnClickListener(singleClickListener)
        rightArrowIB = view.findViewById<ImageButton>(R.id.viewLogRightArrowIB)!!
        rightArrowIB.setOnClickListener(singleClickListener)
        // The loader must be initialised before updateUI, because updateUI restarts this same
        // loader id.
        loaderManager.initLoader(LOADER_ID, Bundle(), this)

        updateUI()

        return view
    }

    /**
     * Both arrows share this listener and are told apart by view id.
     */
    private val singleClickListener = object : DebouncedClickListener() {
        override fun onSingleClick(v: View) {
            if (v.id == R.id.viewLogLeftArrowIB) {
                editDate = editDate.minusDays(1)
            } else if (v.id == R.id.viewLogRightArrowIB) {
                editDate = editDate.plusDays(1)
                // Clamps to today so the forward arrow can never move the view into the future.
                if (editDate > LocalDate.now())
                    editDate = LocalDate.now()
            }
            updateUI()
        }
    }

    private fun updateUI() {
        // Restarting, rather than initialising, makes onCreateLoader run again so the query uses
        // the current editDate.
        loaderManager.restartLoader(LOADER_ID, Bundle(), this)
        editLogDateTV.text = TimeFormatter.formatDayOfWeekMmDdYy(editDate)
        // The forward arrow is disabled only while today is shown.
        rightArrowIB.isEnabled = !editDate.isEqual(LocalDate.now())
    }

    override fun onCreateLoader(i: Int, bundle: Bundle?): Loader<Cursor> {

        return when (i) {

            LOADER_ID -> {
                // This is an overlap test: a disconnection matches if it began before the window's
                // end and either ended at or after the window's start or is still open (null end).
                // Example: for a window from 06:00 to 06:00 the next day, a record from 04:00 to
                // 07:00 matches and is later clipped to 06:00–07:00.
                val query = arrayOf(
                        "connection_status = ?",
                        "begin_timestamp < ?",
                        "(end_timestamp >= ? OR end_timestamp IS NULL)",
                        "${VtProviderContract.CommonColumns.NAMES.userId} = ?"
                )

                val startTime = hosAlg.getDailyForDate(editDate).startTime
                val endTime = startTime.plusDays(1)
                // The order here must match the order of the ? placeholders in query.
                val params = arrayOf(
                        ConnectionStatus.DISCONNECTED.name,
                        endTime.millis.toString(),
                        startTime.millis.toString(),
                        userServerId.toString()
                )

                CursorLoader(
                        requireContext(),
                        VtProviderContract.DeviceConnectionStatusTable.HELPER.contentUri,
                        PROJECTION,
                        TextUtils.join(" and ", query),
                        params,
                        "begin_timestamp")
            }

            else -> throw IllegalArgumentException("No loader found for Id: $i")
        }
    }

    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor) {

        // Prints a total such as "2 hours and 5 minutes". printZeroRarelyLast makes a zero total
        // print as "0 minutes" instead of an empty string.
        val formatter = PeriodFormatterBuilder().printZeroNever().appendHours().appendSuffix(" hour", " hours").appendSeparator(" and ").printZeroRarelyLast().appendMinutes().appendSuffix(" minute", " minutes").toFormatter()

        var duration = Duration.millis(0)

        val beginningOfTheDay = hosAlg.getDailyForDate(editDate).startTime
        val endOfTheDay = beginningOfTheDay.plusDays(1).minus(1) // Minus the 1ms to make sure that it ends just before the next daily start

        // Rewinds to before the first row so the loop reads every row, even if the cursor was
        // moved earlier.
        cursor.moveToPosition(-1)
        while (cursor.moveToNext()) {
            var begin = DateTime(cursor.getLong(BEGIN_TIMESTAMP_IDX))

            // Threshold the beginning time to the daily start
            if (begin < beginningOfTheDay)
                begin = beginningOfTheDay

            var end: DateTime? = if (cursor.isNull(END_TIMESTAMP_IDX)) null else DateTime(cursor.getLong(END_TIMESTAMP_IDX))

            // Threshold the end time to the end of the daily window
            if (end != null && end > endOfTheDay) {
                end = endOfTheDay
            }

            // An open record counts up to the current time. Example: a begin of 05:00 is clipped
            // to the 06:00 day start, the end is null and it is now 09:30, so 3 hours 30 minutes
            // are added.
            val d = Duration(begin, end ?: DateTime.now())
            duration = duration.plus(d)
        }

        durationTV.text = "Total Time Disconnected: ${formatter.print(duration.toPeriod())}"

        // Repositions the cursor after the summing loop. The adapter moves the cursor to each row
        // itself when binding.
        cursor.moveToFirst()
        adapter.swapCursor(cursor)
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        // Detaches the cursor from the list when the loader resets. changeCursor also closes the
        // old cursor.
        adapter.changeCursor(null)
    }

    private inner class DeviceManagerConnectionStatusCursorAdapter constructor(context: Context, cursor: Cursor?) : CursorAdapter(context, cursor, 0) {

        private val rowBackgrounds = intArrayOf(R.drawable.list_view_even_row, R.drawable.list_view_odd_row)

        override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View {
            return LayoutInflater.from(context).inflate(R.layout.list_row_vbus_connection_status, parent, false)
        }

        override fun bindView(view: View, context: Context, cursor: Cursor) {
            val holder: DeviceManagerConnectionStatusCursorAdapter.Holder

            val is24HourFormat = android.text.format.DateFormat.is24HourFormat(context)

            holder = if (view.tag == null) {
                Holder(view)
            } else {
                view.tag as DeviceManagerConnectionStatusCursorAdapter.Holder
            }

            // Alternates row backgrounds by cursor position: even positions use index 0 and odd
            // positions use index 1.
            val backgroundId = rowBackgrounds[cursor.position % 2]
            view.setBackgroundResource(backgroundId)

            val beginDate = DateTime(cursor.getLong(BEGIN_TIMESTAMP_IDX))

            val daily = hosAlg.getDailyForDate(editDate)

            // Uses the same start clipping as onLoadFinished, so a disconnection that began the
            // previous day shows the day start as its begin time.
            val begin = if (beginDate < daily.startTime) daily.startTime else beginDate

            val end: DateTime? = if (cursor.isNull(END_TIMESTAMP_IDX)) null else DateTime(cursor.getLong(END_TIMESTAMP_IDX))

            val midnight = begin.plusDays(1).minus(1)
            // Clamp the end date to just under one day after the begin date
            val clampEnd = if (end != null && end > midnight) midnight else end

            // An open record's duration runs to the current time, and its end label is left blank.
            val duration = Duration(begin, clampEnd ?: DateTime.now())

            holder.beginDate.text = TimeFormatter.formatTimeWithSeconds(begin, is24HourFormat)
            holder.endDate.text = if (clampEnd != null) TimeFormatter.formatTimeWithSeconds(clampEnd, is24HourFormat) else ""
            holder.duration.text = TimeFormatter.formatElapsed(duration, true)
        }

        private inner class Holder(v: View) {
            internal var beginDate: TextView = v.findViewById<TextView>(R.id.tv_begin_date)!!
            internal var endDate: TextView = v.findViewById<TextView>(R.id.tv_end_date)!!
            internal var duration: TextView = v.findViewById<TextView>(R.id.viewLogDurationTv)!!
        }

    }

    companion object {

        /**
         * Supplies an empty arguments bundle. The fragment reads no arguments in the code shown.
         */
        fun newInstance(): VbusConnectivityReviewFragment {
            return VbusConnectivityReviewFragment().apply {
                arguments = Bundle()
            }
        }
    }
}
