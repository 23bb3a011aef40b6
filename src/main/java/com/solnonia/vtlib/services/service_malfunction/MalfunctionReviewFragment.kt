/*
 * Lists the ELD malfunction rows for one selected day, with arrow buttons that step back a day or
 * forward up to today. The selected date is held in editDate and survives recreation through the
 * saved-instance bundle. Every date change goes through refreshDisplay, which restarts the loader
 * and updates the header and the right arrow. The loader queries the malfunction content provider
 * for the current user's rows or unidentified diagnostic rows, limited to the selected asset and
 * to the day window that hosAlg gives. An inner CursorAdapter binds each row using the malfunction
 * and asset helpers obtained in onAttach.
 */
package com.solnonia.vtlib.services.service_malfunction

import android.content.Context
import android.database.Cursor
import android.os.Bundle
import android.support.v4.app.LoaderManager
import android.support.v4.content.CursorLoader
import android.support.v4.content.Loader
import android.text.TextUtils
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CursorAdapter
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView

import com.solnonia.drivertraq.certify.DebouncedClickListener
import com.solnonia.hos.clock.TimeFormatter
import com.solnonia.hos.model.impl.EventType
import com.solnonia.vtlib.R
import com.solnonia.vtlib.exceptions.ObjectNotFoundException
import com.solnonia.vtlib.preferences.VtDevicePreferences
import com.solnonia.vtlib.provider.VtProviderContract
import com.solnonia.vtlib.provider.asset.AssetTable
import com.solnonia.vtlib.provider.asset.EldMalfunctionProvider
import com.solnonia.vtlib.util.BaseUserFragment
import com.solnonia.vtlib.util.VbusServiceManager

import org.joda.time.DateTime
import org.joda.time.Duration
import org.joda.time.LocalDate

/**
 * Review the ELD malfunction events for a given date
 *
 */

class MalfunctionReviewFragment : BaseUserFragment(), LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Only used to label the exception thrown when a row's asset cannot be found.
     */
    private val tag = MalfunctionReviewFragment::class.java.simpleName

    private val loaderId = 1///EldMalfunction
    private val dateKey = "DATE"
    private lateinit var editLogDateTV: TextView
    private lateinit var rightArrowIB: ImageButton
    /**
     * Defaults to today and is replaced by the saved value in onCreateView.
     */
    private var editDate = LocalDate.now()

    private lateinit var adapter: MonitorReviewCursorAdapter
    private lateinit var eldMalfunctionDbHelper: EldMalfunctionProvider
    private lateinit var assetDbHelper: AssetTable
    private lateinit var devicePrefs: VtDevicePreferences

    /**
     * changeCursor closes the previous cursor as it swaps in the new one.
     */
    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor) {
        swapCursor(loader, cursor)
    }

    companion object {
        fun newInstance() = MalfunctionReviewFragment().apply {
            arguments = Bundle()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // These are assigned here so they are ready before onCreateView builds the adapter that
        // uses them.
        eldMalfunctionDbHelper = appComponent.eldMalfunctionDbHelper
        assetDbHelper = appComponent.assetDbHelper
        devicePrefs = appComponent.devicePrefs
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stored as LocalDate.toString() text, which the LocalDate constructor parses back in
        // onCreateView.
        outState.putString(dateKey, editDate.toString())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Restored before the loader is created, so the first query uses the saved day.
        savedInstanceState?.getString(dateKey)?.let { editDate = LocalDate(it) }

        val view = inflater.inflate(R.layout.fragment_malfunction_review, container, false)
        adapter = MonitorReviewCursorAdapter(requireContext(), null)

        val listView = view.findViewById<View>(R.id.list) as ListView
        listView.adapter = adapter

        editLogDateTV = view.findViewById(R.id.viewLogDateTV)
        view.findViewById<View>(R.id.viewLogLeftArrowIB).setOnClickListener(clickListener)

        rightArrowIB = view.findViewById(R.id.viewLogRightArrowIB)
        rightArrowIB.setOnClickListener(clickListener)

        loaderManager.initLoader(loaderId, null, this)
        // Restarts the loader that initLoader just created, so the query always reflects the
        // current editDate.
        refreshDisplay()

        return view
    }

    private fun refreshDisplay() {
        loaderManager.restartLoader(loaderId, null, this)
        editLogDateTV.text = TimeFormatter.formatDayOfWeekMmDdYy(editDate)
        // Disabled on today, so the arrow cannot move past the current date.
        rightArrowIB.isEnabled = !editDate.isEqual(LocalDate.now())
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {

        if (id != loaderId) {
            throw IllegalArgumentException("No loader found for Id: " + id)
        }

        val assetServerId = appState.selectedAssetId

        // Four conditions with four placeholders; selectionArgs must keep the same order. The
        // unidentified-diagnostic clause is a literal, so those rows match whatever the user id
        // is.
        val selectionFields = arrayOf(
                "(" + VtProviderContract.CommonColumns.NAMES.userId + "==? OR event_type=='${EventType.DiagUnidentified}')",
                "asset_id==?",
                "begin_timestamp>=?",
                "begin_timestamp<=?"
        )

        val hosAlg = hosAlg
        // The window starts at the daily start that hosAlg gives, not necessarily calendar
        // midnight, and both bounds are inclusive. A row beginning exactly at the next day's start
        // therefore matches as well.
        val startOfDay = hosAlg.getDailyForDate(editDate).startTime
        val endOfDay = startOfDay.plusDays(1)

        val selectionArgs = arrayOf(
                userServerId.toString(),
                assetServerId.toString(),
                startOfDay.millis.toString(),
                endOfDay.millis.toString()
        )

        // Rows are sorted by begin_timestamp in ascending order.
        return CursorLoader(
                requireContext(),
                VtProviderContract.EldMalfunctionTable.HELPER.getContentUri(),
                null,
                TextUtils.join(" and ", selectionFields),
                selectionArgs,
                "begin_timestamp"
        )
    }

    fun swapCursor(loader: Loader<Cursor>, cursor: Cursor) {
        adapter.changeCursor(cursor)
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        adapter.changeCursor(null)
    }

    private val clickListener = object : DebouncedClickListener() {

        override fun onSingleClick(v: View) {
            if (v.id == R.id.viewLogLeftArrowIB) {
                editDate = editDate.minusDays(1)
            } else if (v.id == R.id.viewLogRightArrowIB) {
                editDate = editDate.plusDays(1)

                // Clamps the date to today even if a click arrives before refreshDisplay has
                // disabled the button.
                if (editDate > LocalDate.now()) {
                    editDate = LocalDate.now()
                }
            }

            refreshDisplay()
        }
    }

    private inner class MonitorReviewCursorAdapter(context: Context, c: Cursor?) : CursorAdapter(context, c, 0) {

        /**
         * Indexed by position % 2: even positions get the first drawable and odd positions the
         * second.
         */
        private val rowColors = intArrayOf(R.drawable.list_view_even_row, R.drawable.list_view_odd_row)

        override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View {
            return LayoutInflater.from(context).inflate(R.layout.list_row_malfunciton_review, parent, false)
        }

        override fun bindView(view: View, context: Context, cursor: Cursor) {

            val is24HourFormat = DateFormat.is24HourFormat(context)

            // Reuses a Holder stored in the view's tag when one exists, and otherwise looks the
            // child views up again.
            val holder = if (view.tag == null) Holder(view) else view.tag as Holder

            view.setBackgroundResource(rowColors[cursor.position % 2])

            val ev = eldMalfunctionDbHelper.cursorToMalfunction(cursor)

            val hosAlg = hosAlg
            val startOfDay = hosAlg.getDailyForDate(editDate).startTime
            val evEndTime = ev.endTimestamp
            // One millisecond before the next day's start, so only events ending after the
            // displayed day are shown with a date.
            val endOfDay = startOfDay.plusDays(1).minus(1L)
            // Open events are measured up to now, so their duration grows each time the row is
            // bound.
            val dt = Duration(ev.beginTimestamp, evEndTime ?: DateTime.now())

            val eventTypeString = VbusServiceManager.getStringResource(
                context, ev.eventType.getDescKey(), ev.eventType.getDescription())

            holder.eventTypeTv.text = eventTypeString

            // A missing asset throws and aborts binding this row.
            val asset = assetDbHelper.findById(ev.assetId)
                    ?: throw ObjectNotFoundException("$tag asset")
            holder.assetIdTv.text = asset.assetId.toString()

            holder.userIdTv.text = ev.userId.toString()

            holder.startTimeTv.text = TimeFormatter.formatTimeWithSeconds(ev.beginTimestamp, is24HourFormat)

            val endTimeString: String

            if (evEndTime != null) {
                // For example, an event that ends the following morning shows its end as date plus
                // time, while one ending the same day shows only the time.
                if (evEndTime.compareTo(endOfDay) > 0) {
                    endTimeString = TimeFormatter.formatDateTime("MM/dd/yy hh:mm:ss a", "MM/dd/yy HH:mm:ss",
                            evEndTime, is24HourFormat)
                } else {
                    endTimeString = TimeFormatter.formatTimeWithSeconds(evEndTime, is24HourFormat)
                }
            } else {
                // Open events have no end time, so the column stays blank while the duration keeps
                // counting.
                endTimeString = ""
            }

            holder.endTimeTv.text = endTimeString

            holder.durationTv.text = TimeFormatter.formatElapsed(dt, false)
        }

        private inner class Holder(v: View) {
            val eventTypeTv: TextView
            val assetIdTv: TextView
            val userIdTv: TextView
            val startTimeTv: TextView
            val endTimeTv: TextView
            val durationTv: TextView

            init {
                eventTypeTv = v.findViewById(R.id.tv_event_type)
                assetIdTv = v.findViewById(R.id.tv_asset_id)
                userIdTv = v.findViewById(R.id.tv_user_id)
                startTimeTv = v.findViewById(R.id.tv_start_time)
                endTimeTv = v.findViewById(R.id.tv_end_time)
                durationTv = v.findViewById(R.id.viewLogDurationTv)
            }
        }
    }

}
