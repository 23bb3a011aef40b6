/*
 * Shows the driver's pending history suggestions in a dialog and routes each accept or reject to a
 * follow-up dialog. reloadSuggestions fills HistorySuggestionsAdapter with the driver's inactive
 * change requests, then with the selected asset's history from a computed start time. A
 * ContentObserver, registered only between onResume and onPause, reruns that load whenever the
 * driver history table changes, and an empty result dismisses the dialog. Accept first passes
 * checkPrimaryDriver, then opens UncertifyLogDialog for entries older than the current window or
 * AcceptHistoryDialog otherwise. The row a button last touched is kept in selectedPosition, saved
 * across recreation and read back by onConfirmed.
 */
package com.solnonia.drivertraq.dialogs

import android.app.Dialog
import android.content.ContentResolver
import android.content.Context
import android.content.DialogInterface
import android.database.ContentObserver
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AlertDialog
import android.text.format.DateFormat
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.solnonia.hos.clock.TimeFormatter
import com.solnonia.hos.model.IDriverHistory
import com.solnonia.hos.model.impl.EventType
import com.solnonia.hos.model.impl.RecordOrigin
import com.solnonia.hvat.adapter.ArrayAdapterBase
import com.solnonia.vtlib.R
import com.solnonia.vtlib.dialogs.ErrorMessageDialog
import com.solnonia.vtlib.dialogs.MessageDialog
import com.solnonia.vtlib.preferences.VtDevicePreferences
import com.solnonia.vtlib.provider.VtProviderContract
import com.solnonia.vtlib.provider.asset.DriverHistoryDao
import com.solnonia.vtlib.util.DriverDailyManager
import com.solnonia.vtlib.util.LocalizedStrings
import org.joda.time.DateTime

/**
 * Implements MessageDialogListener so a confirmation from a message dialog can accept the row
 * recorded in the adapter's selectedPosition.
 */
class HistorySuggestionsDialog : BaseDialogFragment(), MessageDialog.MessageDialogListener {

    private lateinit var resolver: ContentResolver
    private lateinit var devicePrefs: VtDevicePreferences
    private lateinit var driverHistoryDbHelper: DriverHistoryDao
    private lateinit var historySuggestionsCursorAdapter: HistorySuggestionsAdapter

    /**
     * Bundle key under which onSaveInstanceState stores the adapter's selectedPosition and
     * onCreateDialog reads it back.
     */
    private val argLastSelectedPosition = "ARG_LAST_SELECTED_POSITION"

    /**
     * Optional; when set, it is told on dismissal whether any suggestions were still listed.
     */
    private var dismissListener: SuggestionDismissListener? = null

    /**
     * The Handler is created with the fragment, so change callbacks are posted to the looper of
     * the thread that built it.
     */
    private val contentObserver = object : ContentObserver(Handler()) {
        override fun onChange(selfChange: Boolean) {
            // Passing a null uri means this overload never matches the table URI below, so only
            // URI-carrying notifications trigger a reload.
            this.onChange(selfChange, null)
        }

        override fun onChange(selfChange: Boolean, uri: Uri?) {
            // Kotlin == compares the URIs with equals, so only a notification for exactly the
            // driver history content URI reloads the list.
            if (uri == VtProviderContract.DriverHistoryTable.HELPER.contentUri) {
                reloadSuggestions()
            }
        }
    }

    fun setDismissListener(listener: HistorySuggestionsDialog.SuggestionDismissListener) {
        dismissListener = listener
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Fetched at attach time because onCreateDialog needs devicePrefs and reloadSuggestions
        // needs the DAO before the dialog exists.
        resolver = appContext.contentResolver
        devicePrefs = appComponent.devicePrefs
        driverHistoryDbHelper = appComponent.driverHistoryDbHelper
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val themeRes = devicePrefs.themeResId

        val inflater = LayoutInflater.from(ContextThemeWrapper(activity, themeRes))

        val parent = inflater.inflate(R.layout.dialog_view_history_suggestions, null)

        // Falls back to -1 both when there is no saved state and when the key is absent.
        val lastSelectedPos = savedInstanceState?.getInt(argLastSelectedPosition, -1) ?: -1

        // Starts with an empty backing list; reloadSuggestions fills it before the dialog is
        // returned.
        historySuggestionsCursorAdapter =
                HistorySuggestionsAdapter(requireContext(), 0, arrayListOf(), lastSelectedPos, inflater)

        (parent.findViewById<View>(android.R.id.list) as ListView).apply {
            adapter = historySuggestionsCursorAdapter
            emptyView = parent.findViewById(android.R.id.empty)

            // Tapping a row body only opens it for viewing; accepting or rejecting goes through
            // the row's own buttons.
            onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
                val data = historySuggestionsCursorAdapter.getItem(position)
                AcceptHistoryDialog.newInstance(data.localId, AcceptHistoryDialog.ChangeType.VIEW)
                        .show(requireFragmentManager(), "EditSuggestionView")
            }
        }

        // Load suggestions before the dialog is shown
        reloadSuggestions()

        return AlertDialog
                .Builder(requireContext(), R.style.AppTheme_Dialog_Large)
                .setView(parent)
                .setTitle(resources.getString(R.string.es_dialog_title))
                .setNegativeButton(getString(R.string.cancel), null)
                .create()
    }

    override fun onResume() {
        super.onResume()
        // Registered in onResume and removed in onPause so reloads only happen while the dialog is
        // in the foreground.
        resolver.registerContentObserver(VtProviderContract.DriverHistoryTable.HELPER.contentUri, false, contentObserver)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Keeps the last accepted or rejected row so onConfirmed still finds it after recreation.
        outState.putInt(argLastSelectedPosition, historySuggestionsCursorAdapter.selectedPosition)
        super.onSaveInstanceState(outState)
    }

    override fun onPause() {
        super.onPause()
        resolver.unregisterContentObserver(contentObserver)
    }

    override fun onConfirmed(fragment: android.support.v4.app.DialogFragment?) {
        // selectedPosition is whatever row an accept or reject button last set. getItemId returns
        // that row's localId.
        val position = historySuggestionsCursorAdapter.selectedPosition
        val itemId = historySuggestionsCursorAdapter.getItemId(position)
        AcceptHistoryDialog.newInstance(itemId, AcceptHistoryDialog.ChangeType.ACCEPT)
                .show(requireFragmentManager(), "EditSuggestionAccept")
    }

    override fun onDismissed(fragment: android.support.v4.app.DialogFragment?) {
        // No-op
    }

    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)
        // The flag tells the listener whether rows remained when the dialog closed; an empty list
        // closes it through reloadSuggestions with false.
        dismissListener?.onDismissed(dialog, !historySuggestionsCursorAdapter.isEmpty)
    }

    /**
     * Rebuilds the list from scratch: clear, add driver suggestions, then add asset suggestions,
     * so row numbers follow that order. Records returned by both queries are appended without
     * merging.
     */
    private fun reloadSuggestions() {
        val alg = hosAlgorithm
        val now = DateTime.now()
        val daily = alg.getDailyAt(now)

        val numShortDays = DriverDailyManager.computeDayOffset(daily, userPreferenceUtil.country)
        // numShortDays = 1 keeps the current daily's start; numShortDays = 3 moves the start back
        // two days.
        val startDateCmp = daily.startTime.minusDays(numShortDays - 1)

        // Clear out existing suggestions before reloading
        historySuggestionsCursorAdapter.clear()

        // Start with the suggestions for the driver and continue...
        val newSuggestions = driverHistoryDbHelper.findInactiveChangeRequests(userServerId)
        historySuggestionsCursorAdapter.addAll(newSuggestions)

        // ...with the history of the current asset
        appState.selectedAssetId?.let { assetId ->
            val primaryUserServerId = appState.getPrimarySession()?.userPreferenceUtil?.userServerId ?: -1L
            // Queries the selected asset's history from startDateCmp on, passing both the primary
            // session's user id (-1 when there is no primary session) and this user's id; skipped
            // entirely when no asset is selected.
            val assetSuggestions = driverHistoryDbHelper.findByAssetAndTime(
                    assetId,
                    primaryUserServerId,
                    userPreferenceUtil.userServerId,
                    startDateCmp
            )
            historySuggestionsCursorAdapter.addAll(assetSuggestions)
        }

        // Closing on an empty result also covers the case where the last suggestion was just
        // accepted or rejected and the observer reloaded.
        if (historySuggestionsCursorAdapter.isEmpty) {
            dismiss()
        } else {
            historySuggestionsCursorAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Returns false and shows an error dialog when the entry would be refused; callers stop
     * handling the click on false.
     */
    private fun checkPrimaryDriver(dh: IDriverHistory): Boolean {
        val currDh = hosAlgUpdateManager.hosAlgorithm.currentHistory

        // Refused only when all three hold: the user is not subscribed, the entry is Driving, and
        // it is later than the algorithm's current history event.
        val primaryViolation = !userSession.isSubscribed
                && dh.eventType == EventType.Driving
                && dh.eventTime.compareTo(currDh.eventTime) > 0

        return if (primaryViolation) {
            // Prevent picking up driving when not primary driver
            val errorMsg = getString(R.string.es_error_not_primary_driver)
            ErrorMessageDialog.newInstance(errorMsg).show(requireFragmentManager(), "ErrorNotPrimary")
            false
        } else {
            true
        }
    }

    /**
     * Array adapter over IDriverHistory whose buttons record the touched row and launch the
     * accept, reject or uncertify dialogs of the outer fragment.
     */
    private inner class HistorySuggestionsAdapter(
            context: Context,
            resource: Int,
            historySuggestions: List<IDriverHistory>,
            selectedPosition: Int,
            private val inflater: LayoutInflater
    ) :
            ArrayAdapterBase<IDriverHistory>(context, resource, historySuggestions) {
        /**
         * Written only by the row buttons, and set before checkPrimaryDriver runs, so even a
         * refused click changes it.
         */
        var selectedPosition = selectedPosition
            private set

        private inner class SuggestionRowHolder(row: View) {
            val dateView: TextView = row.findViewById(R.id.listViewDateTV)
            val eventTypeView: TextView = row.findViewById(R.id.listViewEventTypeTV)
            val fromView: TextView = row.findViewById(R.id.listViewFromTV)
            val rowNumView: TextView = row.findViewById(R.id.listViewRowNumTV)
            val startTimeView: TextView = row.findViewById(R.id.listViewStartTimeTV)

            val acceptButton: Button = row.findViewById(R.id.listViewAcceptBtn)
            val rejectButton: Button = row.findViewById(R.id.listViewRejectBtn)
        }

        /**
         * Row ids are localIds, not list positions.
         */
        override fun getItemId(position: Int): Long = getItem(position).localId

        override fun getView(position: Int, view: View?, parent: ViewGroup): View {
            var row = view
            if (row == null) {
                row = inflater.inflate(R.layout.dialog_view_history_suggestions_list_row, parent, false)
            }

            // The holder is cached in the row tag, so a recycled row skips the findViewById
            // lookups.
            var holder = row.tag as? SuggestionRowHolder
            if (holder == null) {
                holder = SuggestionRowHolder(row)
            }
            row.tag = holder

            val logEntry = getItem(position)
            val is24hr = DateFormat.is24HourFormat(appContext)

            val eventLabel = LocalizedStrings.getString(
                    appContext, logEntry.eventType.labelKey, logEntry.eventType.label
            )

            holder.dateView.text = logEntry.eventTime.toString("MMM dd, yyyy")
            holder.eventTypeView.text = eventLabel
            holder.startTimeView.text = TimeFormatter.formatTime(logEntry.eventTime, is24hr)
            // Row numbers are 1-based: position 0 shows "1".
            holder.rowNumView.text = (position + 1).toString()

            // The unidentified driver's (primary account's) session; may be null while rows are drawn.
            val session = appState.getPrimarySession()
            // The first matching branch wins. An entry whose driverRefId equals the primary
            // session's user id is labelled "Unidentified" whatever its recordOrigin.
            val origin = when {
                session != null && session.userPreferenceUtil.userServerId == logEntry.driverRefId -> {
                    "Unidentified"
                }
                logEntry.recordOrigin == RecordOrigin.EditRequest -> {
                    "Personnel"
                }
                logEntry.recordOrigin == RecordOrigin.Driver -> {
                    "Co-Driver"
                }
                else -> {
                    logEntry.recordOrigin.label
                }
            }
            holder.fromView.text = origin

            holder.acceptButton.setOnClickListener {
                // Recorded so onConfirmed can later resolve this row through getItemId.
                selectedPosition = position
                // Warn on prohibited edits, like driving inserts as a co-driver
                if (!checkPrimaryDriver(logEntry)) {
                    return@setOnClickListener
                }

                // Check what we're accepting and warn if it will uncertify our log
                val dailyStartTime = hosAlgorithm.getDailyAt(DateTime.now())
                        .let { daily ->
                            val numShortDays = DriverDailyManager.computeDayOffset(daily, userSession.userPreferenceUtil.country)
                            daily.startTime.minusDays(numShortDays - 1)
                        }

                // Entries older than the start of the current window (same computation as
                // reloadSuggestions) go to UncertifyLogDialog with a custom success message
                // instead of straight to AcceptHistoryDialog.
                val shouldWarn = logEntry.eventTime < dailyStartTime
                if (shouldWarn) {
                    val args = Bundle().apply {
                        putString(
                                "message_success",
                                getString(R.string.uncertify_old_log_success_message)
                        )
                    }

                    val date = logEntry.eventTime.toLocalDate()
                    // Uses childFragmentManager, unlike the accept and reject dialogs, which go to
                    // requireFragmentManager.
                    UncertifyLogDialog.newInstance(date, args).show(childFragmentManager, "ConfirmUncertifyDialog")
                } else {
                    val changeType = AcceptHistoryDialog.ChangeType.ACCEPT
                    AcceptHistoryDialog.newInstance(logEntry.localId, changeType)
                            .show(requireFragmentManager(), "EditSuggestionAccept")
                }
            }

            holder.rejectButton.setOnClickListener {
                // Reject runs the same primary-driver check but never the uncertify check,
                // whatever the entry's age.
                selectedPosition = position

                // Warn on prohibited edits, like driving inserts as a co-driver
                if (!checkPrimaryDriver(logEntry)) {
                    return@setOnClickListener
                }

                val changeType = AcceptHistoryDialog.ChangeType.REJECT
                AcceptHistoryDialog.newInstance(logEntry.localId, changeType)
                        .show(requireFragmentManager(), "EditSuggestionReject")
            }

            // Position 0 and every other even row get the even background, so stripes stay fixed
            // to list positions when rows are reused.
            if (position % 2 == 0) {
                row.setBackgroundResource(R.drawable.list_view_even_row)
            } else {
                row.setBackgroundResource(R.drawable.list_view_odd_row)
            }

            return row
        }
    }

    /**
     * Implemented by whoever opened the dialog; called from onDismiss.
     */
    interface SuggestionDismissListener {
        fun onDismissed(dialog: DialogInterface?, hasSuggestions: Boolean)
    }

    /**
     * The factory takes no arguments; the dismiss listener must be set separately through
     * setDismissListener.
     */
    companion object Factory {
        fun newInstance(): HistorySuggestionsDialog {
            return HistorySuggestionsDialog()
        }
    }
}
