/*
 * Shows a filtered list of work orders from the content provider and offers per-row actions to
 * check in, edit, navigate to or delete each one. onCreateLoader turns the two user preferences
 * (all users, closed orders) plus the display mode and chosen date into a SQL selection, and the
 * resulting CursorLoader cursor feeds the inner adapter, which reads each row into a WorkOrder and
 * looks up its job site. Sync broadcasts, content observers and a preference listener are
 * registered in onResume and removed in onPause; they switch the empty text between loading and
 * empty, and restart the loader. displayMode and chosenDate survive through the instance bundle
 * and are also written to shared preferences on every pause. Deletion goes through a confirm
 * dialog that marks the record DELETING, and the loader's selection always excludes DELETING rows.
 */
package com.solnonia.hvat.workorder

import android.app.AlertDialog
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.LoaderManager
import android.support.v4.content.CursorLoader
import android.support.v4.content.Loader
import android.support.v4.content.LocalBroadcastManager
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CursorAdapter
import android.widget.DatePicker
import android.widget.TextView
import android.widget.Toast

import com.solnonia.drivertraq.dialogs.BaseDialogFragment
import com.solnonia.hos.model.IDriverDaily
import com.solnonia.hos.model.impl.RestState
import com.solnonia.vtlib.R
import com.solnonia.vtlib.model.OnUserPreferenceChangeListener
import com.solnonia.vtlib.model.impl.JobSite
import com.solnonia.vtlib.model.impl.WorkOrder
import com.solnonia.vtlib.model.impl.WorkOrder.WorkOrderStatus
import com.solnonia.vtlib.provider.VtProviderContract
import com.solnonia.vtlib.provider.asset.JobSiteProvider
import com.solnonia.vtlib.provider.asset.WorkOrderProvider
import com.solnonia.vtlib.sync.model.ObjectType
import com.solnonia.vtlib.sync.model.SyncType
import com.solnonia.vtlib.sync.syncadapter.SyncAdapter
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager
import com.solnonia.vtlib.util.BaseFragment
import com.solnonia.vtlib.util.RequestDateFormatter
import com.solnonia.vtlib.util.UserPermissionChecker

import java.util.Calendar

import org.joda.time.DateTime
import org.joda.time.LocalDate

/**
 * Implements the loader callbacks for a single cursor loader, WORKORDER_LOADER_ID. Any other id
 * passed to onCreateLoader throws.
 */
class WorkOrderListFragment : BaseFragment(), LoaderManager.LoaderCallbacks<Cursor> {

    private lateinit var jobSiteDbHelper: JobSiteProvider
    private lateinit var workOrderDbHelper: WorkOrderProvider
    private lateinit var syncHelper: SyncRequestManager
    private lateinit var userUtils: UserPermissionChecker
    private lateinit var contentResolver: ContentResolver
    private lateinit var workOrderCursorAdapter: WorkOrderCursorAdapter

    private var optionsMenu: Menu? = null
    private var selectedDateText: TextView? = null
    private lateinit var emptyTextView: TextView
    private var canCreateWorkOrders: Boolean = false
    private var displayMode: DisplayMode = DisplayMode.ALL_DAYS
    /**
     * LocalDate(0) is the date of epoch millisecond 0 in the default zone. showDatePicker treats
     * any date not after it as "nothing chosen" and leaves the picker at its own default.
     */
    private var chosenDate: LocalDate = LocalDate(0)
    private lateinit var datePicker: DatePicker
    private lateinit var dateTimeDialog: Dialog
    private lateinit var addWorkOrderButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Restore state
        if (savedInstanceState != null) {
            // Both keys are written by onSaveInstanceState. getString(...)!! throws if VIEW_DATE
            // is absent, and valueOf throws for a name that is not a DisplayMode. CHOSEN_DATE is
            // the ISO text produced by LocalDate.toString, such as yyyy-MM-dd.
            displayMode = DisplayMode.valueOf(savedInstanceState.getString(VIEW_DATE)!!)
            chosenDate = LocalDate(savedInstanceState.getString(CHOSEN_DATE))
        }

        setHasOptionsMenu(true)

        // These collaborators must be set here, because onCreateView already uses syncHelper and
        // userUtils.
        contentResolver = appComponent.contentResolver
        jobSiteDbHelper = appComponent.jobSiteDbHelper
        syncHelper = appComponent.syncHelper
        userUtils = appComponent.userUtils
        workOrderDbHelper = appComponent.workOrderDbHelper
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A retained instance keeps this object, and so displayMode and chosenDate, across
        // configuration changes, while the view is still rebuilt.
        retainInstance = true

        val root = inflater.inflate(R.layout.workorder_list, container, false)

        emptyTextView = root.findViewById<View>(android.R.id.empty) as TextView
        selectedDateText = root.findViewById<View>(R.id.tvSelectedDate) as TextView?

        workOrderCursorAdapter = WorkOrderCursorAdapter(requireActivity(), null)
        setListAdapter(workOrderCursorAdapter)

        // Requests a full sync and then an incremental sync each time the view is created.
        syncHelper.syncWorkOrders(SyncType.FULL_SYNC, userSession)
        syncHelper.syncWorkOrders(SyncType.INCREMENTAL_SYNC, userSession)

        // Restart a loader that was reset; otherwise create it or reconnect to it
        val loader = loaderManager.getLoader<Cursor>(WORKORDER_LOADER_ID)
        if (loader != null && loader.isReset) {
            loaderManager.restartLoader(WORKORDER_LOADER_ID, null, this)
        } else {
            loaderManager.initLoader(WORKORDER_LOADER_ID, null, this)
        }

        // This admin flag gates the add button, the visibility of the "display all" menu item, and
        // each row's edit and delete buttons.
        canCreateWorkOrders = userUtils.isAccountOrUserAdmin(userId)

        addWorkOrderButton = root.findViewById<View>(R.id.workorderAddNewBtn) as Button
        addWorkOrderButton.setOnClickListener { startAddWorkOrder() }
        addWorkOrderButton.visibility = if (canCreateWorkOrders) View.VISIBLE else View.GONE

        setHasOptionsMenu(true)

        return root
    }

    override fun onResume() {
        super.onResume()

        syncHelper.syncWorkOrders(SyncType.INCREMENTAL_SYNC, userSession)

        // With notifyForDescendants set to false, only notifications for these exact URIs arrive.
        // mContentObserver tells the two apart by the URI it receives.
        contentResolver.registerContentObserver(VtProviderContract.JobsiteTable.HELPER.contentUri, false, mContentObserver)
        contentResolver.registerContentObserver(VtProviderContract.UserTable.HELPER.contentUri, false, mContentObserver)
        userPreferences.addListener(preferenceListener)

        // Broadcasts sent while paused were missed, so the loading or empty text is recomputed
        // from pending sync state.
        updateSyncState()

        val filter = IntentFilter()
        filter.addAction(SyncAdapter.Companion.getActionSyncRequestStarting())
        filter.addAction(SyncAdapter.Companion.getActionSyncRequestProgress())
        filter.addAction(SyncAdapter.Companion.getActionSyncRequestCompleted())
        filter.addAction(SyncAdapter.Companion.getActionSyncRequestCancelled())
        LocalBroadcastManager.getInstance(appContext).registerReceiver(syncReceiver, filter)
    }

    override fun onPause() {
        super.onPause()

        contentResolver.unregisterContentObserver(mContentObserver)
        userPreferences.removeListener(preferenceListener)
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(syncReceiver)

        // Runs on every pause, so the stored view state matches the last mode and date the user
        // picked.
        saveViewState()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putString(VIEW_DATE, displayMode.name)
        outState.putString(CHOSEN_DATE, chosenDate.toString())
    }

    /**
     * Saves the view state to shared preferences.
     */
    private fun saveViewState() {
        // Writes the same two keys as onSaveInstanceState, with the same formats. apply() persists
        // asynchronously.
        appContext.getSharedPreferences(WORKORDER_PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(VIEW_DATE, displayMode.name)
                .putString(CHOSEN_DATE, chosenDate.toString())
                .apply()
    }

    /**
     * findItem results are dereferenced directly, so the menu passed in must already contain these
     * item ids. Exactly one display-mode item is checked, matching displayMode.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        this.optionsMenu = menu

        when (displayMode) {
            DisplayMode.TODAY -> menu.findItem(R.id.menu_workorders_display_today).isChecked = true
            DisplayMode.CHOOSE_DATE -> menu.findItem(R.id.menu_workorders_display_date).isChecked = true
            DisplayMode.ALL_DAYS -> menu.findItem(R.id.menu_workorders_display_all_days).isChecked = true
        }

        // Called here so the preference-driven check marks and admin visibility are set as soon as
        // the menu exists.
        onPrepareOptionsMenu(menu)
    }

    /**
     * The display_all and display_closed items only write the preference. The check mark and the
     * loader restart follow from preferenceListener when that preference changes. display_date
     * only opens the picker; the mode changes once the user confirms a date.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_refresh -> {
                showLoadingState()
                syncHelper.syncWorkOrders(SyncType.FULL_SYNC, userSession)
                syncHelper.syncWorkOrders(SyncType.INCREMENTAL_SYNC, userSession)
            }

            // Writes the inverse of the current check. For example, a checked item writes false,
            // and the listener then unchecks it and reloads without other users' orders.
            R.id.menu_workorders_display_all -> userPreferences.workOrderDisplayAllUsers = !item.isChecked

            R.id.menu_workorders_display_closed -> userPreferences.workOrderDisplayClosed = !item.isChecked

            R.id.menu_workorders_display_today -> {
                item.isChecked = true
                displayMode = DisplayMode.TODAY
                // Restarting, rather than re-initialising, makes onCreateLoader run again, so the
                // selection is rebuilt with the new mode.
                loaderManager.restartLoader(WORKORDER_LOADER_ID, null, this)
            }

            R.id.menu_workorders_display_date -> showDatePicker()

            R.id.menu_workorders_display_all_days -> {
                item.isChecked = true
                displayMode = DisplayMode.ALL_DAYS
                loaderManager.restartLoader(WORKORDER_LOADER_ID, null, this)
            }

            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        menu.findItem(R.id.menu_workorders).isVisible = true
        // The "all users" item is shown only to admins, while its check state always mirrors the
        // preference.
        menu.findItem(R.id.menu_workorders_display_all).setChecked(
                userPreferences.workOrderDisplayAllUsers).isVisible = canCreateWorkOrders
        menu.findItem(R.id.menu_workorders_display_closed).isChecked = userPreferences.workOrderDisplayClosed
    }

    private fun showLoadingState() {
        emptyTextView.setText(R.string.workorder_loading)
        // Swaps the refresh icon for a progress indicator. This step is skipped when the menu has
        // not been created yet.
        optionsMenu?.findItem(R.id.menu_refresh)?.setActionView(R.layout.actionbar_indeterminate_progress)
    }

    private fun showEmptyState() {
        emptyTextView.setText(R.string.workorder_no_workorders)
        // Clearing the action view restores the normal refresh icon.
        optionsMenu?.findItem(R.id.menu_refresh)?.actionView = null
    }

    private fun updateSyncState() {
        if (syncHelper.hasPendingWorkOrderSync(userSession)) {
            showLoadingState()
        } else {
            showEmptyState()
        }
    }

    /**
     * Handler() binds to the looper of the thread constructing the fragment, and onChange
     * callbacks are delivered there.
     */
    private val mContentObserver = object : ContentObserver(android.os.Handler()) {
        override fun onChange(selfChange: Boolean) {
            // The one-argument overload forwards with a null URI, which falls to the else branch
            // and rechecks permissions.
            this.onChange(selfChange, null)
        }

        override fun onChange(selfChange: Boolean, uri: Uri?) {
            // Job site changes reload the list, because every row shows job site fields. Any other
            // URI, in practice the user table, re-evaluates admin rights and the add button. Rows
            // already bound keep their button visibility until they are bound again.
            if (uri == VtProviderContract.JobsiteTable.HELPER.contentUri) {
                loaderManager.restartLoader(WORKORDER_LOADER_ID, null, this@WorkOrderListFragment)
            } else {
                canCreateWorkOrders = userUtils.isAccountOrUserAdmin(userId)
                addWorkOrderButton.visibility = if (canCreateWorkOrders) View.VISIBLE else View.GONE
            }
        }
    }

    private val preferenceListener = object : OnUserPreferenceChangeListener {
        override fun onUserPreferenceChanged(key: String) {
            // getString and loaderManager need an attached fragment, so changes arriving while
            // detached are ignored.
            if (isAdded) {
                // Both preferences are read by onCreateLoader, so either change needs a loader
                // restart to rebuild the selection.
                if (key == getString(R.string.preference_workorder_display_closed_key)) {
                    loaderManager.restartLoader(WORKORDER_LOADER_ID, null, this@WorkOrderListFragment)
                    optionsMenu?.findItem(R.id.menu_workorders_display_closed)?.isChecked =
                            userPreferences.workOrderDisplayClosed

                } else if (key == getString(R.string.preference_workorder_display_all_users_key)) {
                    loaderManager.restartLoader(WORKORDER_LOADER_ID, null, this@WorkOrderListFragment)
                    optionsMenu?.findItem(R.id.menu_workorders_display_all)?.isChecked =
                            userPreferences.workOrderDisplayAllUsers
                }
            }
        }

        override fun onUserPreferenceReinitialized() {}
    }

    private val syncReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Only broadcasts for WORK_ORDER, USER or ALL object types matter; names are compared
            // case-insensitively. A missing extra is null, which matches none of them, so that
            // broadcast is ignored.
            val objectType = intent.getStringExtra(ObjectType.extraObjectType)
            val workOrdersUpdated = ObjectType.WORK_ORDER.typeName.equals(objectType, true) ||
                    ObjectType.USER.typeName.equals(objectType, true) ||
                    ObjectType.ALL.typeName.equals(objectType, true)

            if (!workOrdersUpdated) return

            // A progress broadcast for anything but users also ends the loading state
            val progressReported = !ObjectType.USER.typeName.equals(objectType, true) &&
                    intent.action == SyncAdapter.Companion.getActionSyncRequestProgress()

            // A starting broadcast returns early, so the date label is not refreshed. Completed,
            // cancelled and qualifying progress broadcasts show the empty text. All non-starting
            // broadcasts, including USER progress, then refresh the label.
            if (intent.action == SyncAdapter.Companion.getActionSyncRequestStarting()) {
                showLoadingState()
                return
            } else if (intent.action == SyncAdapter.Companion.getActionSyncRequestCompleted() ||
                       intent.action == SyncAdapter.Companion.getActionSyncRequestCancelled() ||
                       progressReported) {
                showEmptyState()
            }

            // The !! throws if the layout has no tvSelectedDate view.
            RequestDateFormatter.showRequestDate(selectedDateText!!, userPreferences, DateTime.now())
        }
    }

    /**
     * ALL_DAYS applies no time filter. TODAY uses the daily for LocalDate.now(), and CHOOSE_DATE
     * uses the daily for chosenDate.
     */
    private enum class DisplayMode {
        ALL_DAYS,
        TODAY,
        CHOOSE_DATE
    }

    /**
     * Each clause appends its placeholder arguments in the same order as its text, so the
     * arguments line up with the "?" marks. For example, with both preferences off and mode TODAY
     * the selection is "userId=? and completeTime=0  and requestedStartTime>=? and
     * requestedStartTime<? and restState!=?". Its arguments are userId, start millis, end millis
     * and "DELETING", written here with the contract column names.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        var whereClause = ""
        val selectionArgs = ArrayList<String>()

        if (!userPreferences.workOrderDisplayAllUsers) {
            whereClause = VtProviderContract.CommonColumns.NAMES.userId + "=?"
            selectionArgs.add(userId.toString())
        }

        if (!userPreferences.workOrderDisplayClosed) {
            if (whereClause.length > 0) {
                whereClause += " and "
            }
            // Keeps only orders whose complete time is 0. The trailing space leaves a harmless
            // double space before the next " and ".
            whereClause += VtProviderContract.WorkorderTable.HELPER.completeTime + "=0 "
        }

        if (displayMode != DisplayMode.ALL_DAYS) {
            val daily: IDriverDaily
            if (displayMode == DisplayMode.CHOOSE_DATE) {
                daily = hosAlgorithm.getDailyForDate(chosenDate)
            } else {
                daily = hosAlgorithm.getDailyForDate(LocalDate.now())
            }
            // The window starts at the daily's startTime and runs one calendar day later. It is
            // half-open: the start is included, the end excluded.
            val start = daily.startTime
            val end = start.plusDays(1)

            if (whereClause.length > 0) {
                whereClause += " and "
            }

            whereClause += VtProviderContract.WorkorderTable.HELPER.requestedStartTime + ">=? and " +
                    VtProviderContract.WorkorderTable.HELPER.requestedStartTime + "<?"
            selectionArgs.add(start.millis.toString())
            selectionArgs.add(end.millis.toString())
        }

        if (whereClause.length > 0) {
            whereClause += " and "
        }
        // This clause is always added, so the final selection is never empty. The earlier length
        // checks only decide whether a joining " and " is needed.
        whereClause += VtProviderContract.CommonColumns.NAMES.restState + "!=?"
        selectionArgs.add(RestState.DELETING.name)

        // Orders the list with the newest requested start first.
        val order = VtProviderContract.WorkorderTable.HELPER.requestedStartTime + " DESC"

        return when (id) {
            // activity!! throws if the fragment is detached when the loader is created.
            WORKORDER_LOADER_ID -> CursorLoader(activity!!, VtProviderContract.WorkorderTable.HELPER.contentUri, null,
                    whereClause, selectionArgs.toTypedArray(), order)
            else -> throw IllegalArgumentException("No loader found for Id: $id")
        }
    }

    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor) {
        // changeCursor closes the previous cursor, so the adapter never holds two open cursors.
        workOrderCursorAdapter.changeCursor(cursor)
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        // Drops the adapter's reference before the loader closes the cursor, so the list stops
        // reading from it.
        workOrderCursorAdapter.changeCursor(null)
    }

    private fun startAddWorkOrder() {
        // With no "workOrderId" extra, the add or edit activity is started for a new work order.
        val intent = Intent(requireActivity(), AddOrEditWorkOrderActivity::class.java)
        requireActivity().startActivity(intent)
    }

    private fun startCheckIn(workOrder: WorkOrder) {
        val intent = Intent(requireActivity(), CheckInActivity::class.java)
        // Passes the local row id, not the server id, under the key "workOrderId".
        intent.putExtra("workOrderId", workOrder.localId)
        requireActivity().startActivity(intent)
    }

    private fun startEditWorkOrder(workOrder: WorkOrder) {
        val intent = Intent(requireActivity(), AddOrEditWorkOrderActivity::class.java)
        intent.putExtra("workOrderId", workOrder.localId)
        requireActivity().startActivity(intent)
    }

    /**
     * A nested class rather than an inner class, so it can be recreated from its arguments alone.
     * newInstance is the only path that sets the required "workOrder" argument.
     */
    class ConfirmDeleteDialogFragment : BaseDialogFragment() {

        private lateinit var syncHelper: SyncRequestManager

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            syncHelper = appComponent.syncHelper
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // Throws when the dialog is created without arguments, for example when constructed
            // directly instead of through newInstance.
            val args = arguments ?: throw IllegalArgumentException("Arguments required")

            return AlertDialog.Builder(activity)
                .setTitle("Work Order Not Complete")
                .setMessage("Are you sure you want to delete this work order?")
                .setPositiveButton("OK") { dialog, _ ->
                    val workOrder = args.getSerializable("workOrder") as WorkOrder
                    deleteWorkOrder(workOrder)
                    dialog.dismiss()
                }
                .setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
                .create()
        }

        /**
         * This is a soft delete: the record is stored with the DELETING rest state and an
         * incremental sync is requested. The fragment's selection excludes DELETING rows, so the
         * order vanishes from the list once it reloads.
         */
        private fun deleteWorkOrder(workOrder: WorkOrder) {
            workOrder.setRestState(RestState.DELETING)
            appComponent.workOrderDbHelper.update2(workOrder)
            syncHelper.syncWorkOrders(SyncType.INCREMENTAL_SYNC, userSession)
        }

        companion object {
            fun newInstance(workOrder: WorkOrder): ConfirmDeleteDialogFragment {
                val args = Bundle()
                args.putSerializable("workOrder", workOrder)
                return ConfirmDeleteDialogFragment().apply {
                    arguments = args
                }
            }
        }
    }

    /**
     * An inner class, so it reads the fragment's canCreateWorkOrders, helpers and userPreferences
     * directly.
     */
    private inner class WorkOrderCursorAdapter(context: Context, c: Cursor?) : CursorAdapter(context, c, 0) {

        private val inflater: LayoutInflater

        // Backgrounds used for alternating rows
        private val rowColors = intArrayOf(R.drawable.list_view_even_row, R.drawable.list_view_odd_row)

        init {
            this.inflater = LayoutInflater.from(context)
        }

        override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View {
            return inflater.inflate(R.layout.workorder_list_row, parent, false)
        }

        override fun bindView(view: View, context: Context, cursor: Cursor) {
            // Recycled rows keep their holder in the view tag, so findViewById runs only once per
            // row view.
            var holder = view.tag as WorkOrderRowHolder?
            if (holder == null) {
                holder = WorkOrderRowHolder(view)
                view.tag = holder
            }

            // Load the workorder for this row
            val workOrder = workOrderDbHelper.readWorkOrder(cursor)

            // Ownership here is checked against userPreferences.userServerId, whereas
            // stampWorkOrder compares against userId.
            val unassigned = workOrder.assignedUserId == null
            val ownedByCurrentUser = (workOrder.assignedUserId != null &&
                    workOrder.assignedUserId == userPreferences.userServerId)

            holder.descriptionText.text = workOrder.description

            // Load the job site for this row
            val jobId = workOrder.jobSiteId
            // The !! and cast throw if the work order's job site row is missing.
            val jobSite = jobSiteDbHelper.findById(jobId)!! as JobSite

            holder.jobSiteNameText.text = jobSite.name
            holder.jobSiteNoteText.text = jobSite.note

            val city = jobSite.city.trim()
            val state = jobSite.state.trim()
            val postalCode = jobSite.postalCode.trim()
            // For example, city "Springfield", state "IL" and postal code "62701" give
            // "Springfield IL, 62701". Blank parts leave the separators behind, such as " , " when
            // all three are empty.
            holder.cityStateText.text = String.format("%s %s, %s", city, state, postalCode)

            holder.addressText.text =
                    if (jobSite.street.isNotBlank()) jobSite.street else jobSite.fullAddress

            when (workOrder.status) {
                WorkOrderStatus.NEW -> view.setBackgroundResource(R.drawable.list_view_green)
                WorkOrderStatus.IN_PROGRESS -> view.setBackgroundResource(R.drawable.list_view_red)
                WorkOrderStatus.CLOSED -> view.setBackgroundResource(R.drawable.list_view_blue)
                // Only NOT_STARTED rows alternate by cursor position: position 0 gets the even
                // background and position 3 the odd one.
                WorkOrderStatus.NOT_STARTED -> view.setBackgroundResource(rowColors[cursor.position % 2])
            }

            // Listeners are set again on every bind, so each captures this row's workOrder rather
            // than one from an earlier use of the recycled view.
            holder.deleteButton.setOnClickListener {
                val fragment = ConfirmDeleteDialogFragment.newInstance(workOrder)
                fragment.show(requireFragmentManager(), "ConfirmWorkOrderDelete")
            }

            holder.checkInButton.setOnClickListener {
                // The order is stamped as viewed before the next screen opens.
                stampWorkOrder(workOrder)
                startCheckIn(workOrder)
            }

            holder.editButton.setOnClickListener {
                stampWorkOrder(workOrder)
                startEditWorkOrder(workOrder)
            }

            holder.navigateButton.setOnClickListener {
                stampWorkOrder(workOrder)

                // The Google navigation URI with the full address is tried first. If no app
                // handles it, a Maps web URL built from the latitude and longitude is tried. If
                // that also fails to resolve, a toast is shown and nothing starts.
                val navigationIntentUri = Uri.parse(
                        "google.navigation:q=" + jobSite.fullAddress)
                val mapIntent = Intent(Intent.ACTION_VIEW, navigationIntentUri)
                val activity = requireActivity()
                if (mapIntent.resolveActivity(activity.packageManager) == null) {
                    val mapIntentAlt = String.format("http://maps.google.com/maps?daddr=%s,%s",
                            jobSite.latitude.toString(), jobSite.longitude.toString())
                    val mapIntent2 = Intent(Intent.ACTION_VIEW, Uri.parse(mapIntentAlt))
                    val activity2 = requireActivity()
                    if (mapIntent2.resolveActivity(activity2.packageManager) == null) {
                        Toast.makeText(requireActivity(), "No navigation applications found.", Toast.LENGTH_SHORT)
                        .show()
                        return@setOnClickListener
                    } else {
                        requireActivity().startActivity(mapIntent2)
                    }
                } else {
                    requireActivity().startActivity(mapIntent)
                }
            }

            // Only admins see edit and delete. Check-in is enabled only for an unlocked order
            // assigned to the current user's server id, and edit only for an unlocked order.
            holder.deleteButton.visibility = if (canCreateWorkOrders) View.VISIBLE else View.GONE
            holder.editButton.visibility = if (canCreateWorkOrders) View.VISIBLE else View.GONE
            holder.checkInButton.isEnabled = !workOrder.isLocked && !unassigned && ownedByCurrentUser
            holder.editButton.isEnabled = !workOrder.isLocked
        }

        /**
         * Acts only on an assigned, unviewed order whose assignee equals userId; every other case
         * returns without writing.
         */
        private fun stampWorkOrder(workOrder: WorkOrder) {
            if (workOrder.assignedUserId == null || !workOrder.isUnviewed) {
                return
            }

            val workOrderOwnedByMe = workOrder.assignedUserId!! == userId

            if (!workOrderOwnedByMe) {
                return
            }

            val handler = Handler()
            // Posting defers the write until after the click handling, on the looper this Handler
            // was created on. The record is re-read by its local id, so the stored row is updated
            // rather than the adapter's copy.
            handler.post {
                val workOrderFromDb = workOrderDbHelper.findById(workOrder.localId)!! as WorkOrder
                val now = DateTime.now()
                workOrderFromDb.markViewed(now)
                // Flags the record DIRTY after recording the view time.
                workOrderFromDb.setRestState(RestState.DIRTY)
                workOrderDbHelper.update2(workOrderFromDb)
            }
        }

        private inner class WorkOrderRowHolder(row: View) {
            /**
             * Each cast or !! throws if workorder_list_row lacks that view id.
             */
            val addressText: TextView = row.findViewById<View>(R.id.workorderStreetAddress) as TextView
            val cityStateText: TextView = row.findViewById<View>(R.id.workorderCityState) as TextView
            val jobSiteNameText: TextView = row.findViewById<View>(R.id.workOrderJobSiteName) as TextView
            val jobSiteNoteText: TextView = row.findViewById<View>(R.id.workOrderJobSiteNote) as TextView
            val descriptionText: TextView = row.findViewById<View>(R.id.workOrderDescTv) as TextView
            val checkInButton: View = row.findViewById<View>(R.id.workorderActionCheckInBtn)!!
            val editButton: View = row.findViewById<View>(R.id.workorderActionEditBtn)!!
            val navigateButton: View = row.findViewById<View>(R.id.workorderActionNavigateBtn)!!
            val deleteButton: View = row.findViewById<View>(R.id.workorderActionDeleteBtn)!!
        }
    }

    /**
     * month is 0-based, as the DatePicker returns it, so month 0 is January. The Calendar keeps
     * the current time of day, but only the date survives in the LocalDate.
     */
    private fun setChosenDate(year: Int, month: Int, day: Int) {
        val cal = Calendar.getInstance()
        cal.set(year, month, day)
        displayMode = DisplayMode.CHOOSE_DATE
        chosenDate = LocalDate(cal.time)
    }

    private fun applyDateSelection() {
        // Reads the last picker shown, so this only works after showDatePicker has created it.
        val year = datePicker.getYear()
        val month = datePicker.getMonth()
        val day = datePicker.getDayOfMonth()
        setChosenDate(year, month, day)
        optionsMenu?.findItem(R.id.menu_workorders_display_date)?.isChecked = true
        // The mode switch and the menu check happen only here, after confirmation; cancelling the
        // dialog keeps the previous mode.
        loaderManager.restartLoader(WORKORDER_LOADER_ID, null, this)
    }

    private fun showDatePicker() {
        // A new dialog is built on every call, and the datePicker and dateTimeDialog fields point
        // at the latest one.
        dateTimeDialog = Dialog(activity!!)
        dateTimeDialog.setContentView(R.layout.date_picker)
        datePicker = dateTimeDialog.findViewById<View>(R.id.datePicker2) as DatePicker
        if (chosenDate.isAfter(LocalDate(0))) {
            // Joda months are 1-based and DatePicker months are 0-based, hence the minus one.
            datePicker.updateDate(
                    chosenDate.year,
                    chosenDate.monthOfYear - 1,
                    chosenDate.dayOfMonth)
        }

        val setDateButton = dateTimeDialog.findViewById<View>(R.id.displayDateBtn) as Button
        val cancelButton = dateTimeDialog.findViewById<View>(R.id.cancelDateBtn) as Button

        setDateButton.setOnClickListener {
            applyDateSelection()
            dateTimeDialog.dismiss()
        }

        cancelButton.setOnClickListener { dateTimeDialog.dismiss() }

        dateTimeDialog.show()
    }

    /**
     * The three string keys name both the instance-bundle entries and the shared-preference file
     * and entries. newInstance attaches an empty arguments bundle.
     */
    companion object WorkOrderListFragmentFactory {
        const val WORKORDER_PREFS = "com.solnonia.hvat.workorder.WORKORDER_PREFS"
        const val VIEW_DATE = "com.solnonia.hvat.workorder.VIEW_DATE"
        const val CHOSEN_DATE = "com.solnonia.hvat.workorder.CHOSEN_DATE"

        private const val WORKORDER_LOADER_ID = 1

        fun newInstance(): WorkOrderListFragment {
            val args = Bundle()

            val fragment = WorkOrderListFragment()
            fragment.arguments = args

            return fragment
        }
    }
}
