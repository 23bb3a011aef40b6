/*
 * Shows a dialog listing the open ELD malfunction or data-diagnostic events for an asset, and lets
 * the user clear one event or all of them. newInstance stores the mode and asset id as arguments,
 * and onCreate reads them back. onCreateDialog builds the dialog and starts the matching
 * CursorLoader; onCreateLoader builds that loader's selection against the malfunction content
 * provider. Each clear is confirmed through a ConfirmDialog that has this fragment as its target,
 * and the confirmed result reaches onActivityResult, which runs ClearMalfunctionCommand and an
 * incremental sync on an RxJava io thread. When the loader delivers an empty cursor, the
 * notification is cancelled and the dialog is dismissed, and onDismiss then finishes the host
 * activity.
 */
package com.solnonia.vtlib.compliance_tests

import android.app.Activity
import android.app.Dialog
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.support.v4.app.LoaderManager
import android.support.v4.content.CursorLoader
import android.support.v4.content.Loader
import android.support.v7.app.AlertDialog
import android.text.TextUtils
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CursorAdapter
import android.widget.ListView
import android.widget.TextView
import com.solnonia.drivertraq.certify.DebouncedClickListener
import com.solnonia.drivertraq.dialogs.BaseDialogFragment
import com.solnonia.hos.clock.TimeFormatter
import com.solnonia.hos.model.impl.EventType
import com.solnonia.hos.model.impl.RestState
import com.solnonia.vtlib.R
import com.solnonia.vtlib.commands.malfunction.ClearMalfunctionCommand
import com.solnonia.vtlib.dialogs.ConfirmDialog
import com.solnonia.vtlib.dialogs.ProgressDialogFragment
import com.solnonia.vtlib.events.VbusDataHolder
import com.solnonia.vtlib.model.impl.EldMalfunction
import com.solnonia.vtlib.provider.VtProviderContract
import com.solnonia.vtlib.provider.asset.EldMalfunctionProvider
import com.solnonia.vtlib.sync.model.SyncType
import com.solnonia.vtlib.util.VbusServiceManager
import java.util.concurrent.Callable
import org.joda.time.DateTime

/**
 * Implements LoaderCallbacks so that the cursor for the list is delivered to onLoadFinished and
 * onLoaderReset.
 */
class MalfunctionListDialog : BaseDialogFragment(), LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Bundle key for the row's EldMalfunction: bindView puts it in the confirm dialog's args, and
     * onActivityResult reads it back from the result Intent under the same key.
     */
    private val malfunctionKey = "malfunction_to_clear"
    /**
     * Loader ids choose which selection onCreateLoader builds; any other id throws.
     */
    private val malfunctionLoaderId = 1
    private val diagnosticLoaderId = 2
    /**
     * Request codes passed to setTargetFragment, so onActivityResult can tell a single clear from
     * a clear-all.
     */
    private val clearRequestCode = 1
    private val clearAllRequestCode = 2

    private lateinit var eldMalfunctionDbhelper: EldMalfunctionProvider
    private lateinit var adapter: CursorAdapter
    private lateinit var empty: TextView
    /**
     * Nullable because onActivityCreated first looks for an existing instance by tag and only
     * creates one if none is found.
     */
    private var progressDialog: ProgressDialogFragment? = null
    private var assetId = 0L
    private var isMalfunction = false
    /**
     * True from the start of startClearAll until its subscriber runs on the main thread; onResume
     * reads it to show the progress dialog again after a pause.
     */
    private var clearInProgress = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        eldMalfunctionDbhelper = appComponent.eldMalfunctionDbHelper
        // Keeps this instance, and with it clearInProgress and progressDialog, across
        // configuration changes; onDestroyView depends on this flag.
        retainInstance = true
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Reuses a progress dialog already registered under the "ProgressDialog" tag, so a
        // recreated activity does not get a second one.
        progressDialog = requireFragmentManager().findFragmentByTag("ProgressDialog") as ProgressDialogFragment?

        if (progressDialog == null) {
            // A newly created dialog is not shown here; it is shown only by startClearAll or by
            // onResume while a clear is running.
            progressDialog = ProgressDialogFragment.newInstance("", "Clearing all diagnostics", false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments

        // The arguments are required: without them onCreate throws IllegalArgumentException.
        if (args != null) {
            assetId = args.getLong("asset_id")
            isMalfunction = args.getBoolean("is_malfunction")

            // Only diagnostic mode calls NotificationHelper().show here.
            if (!isMalfunction) {
                NotificationHelper().show(userSession, false)
            }
        } else {
            throw IllegalArgumentException("Arguments are required.")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = requireActivity()

        val layoutInflater = activity.layoutInflater
        val view = layoutInflater.inflate(R.layout.dialog_malfunction_clear_list, null)

        val dialogBuilder = AlertDialog.Builder(requireContext(), R.style.AppTheme_Dialog_Large)

        val loaderId: Int

        // The mode picks both the title and the loader, so malfunctions and diagnostics never
        // share a list.
        if (isMalfunction) {
            dialogBuilder.setTitle(getString(R.string.malfunctions))
            loaderId = malfunctionLoaderId
        } else {
            dialogBuilder.setTitle(getString(R.string.data_diagnostics))
            loaderId = diagnosticLoaderId
        }

        // The cancel button has no listener, so AlertDialog simply dismisses, and onDismiss then
        // finishes the activity.
        dialogBuilder.setView(view).setNegativeButton(android.R.string.cancel, null)

        if (!isMalfunction) {
            // The neutral button is added with a null listener; onStart attaches the real listener
            // after the dialog is shown, which overrides AlertDialog's automatic dismiss so the
            // list stays open behind the confirmation.
            dialogBuilder.setNeutralButton(R.string.clear_all, null)
        }

        // The adapter starts with no cursor and is filled by onLoadFinished.
        adapter = MfAdapter(requireContext(), null)
        empty = view.findViewById<View>(android.R.id.empty) as TextView
        val malfunctionsList = view.findViewById<View>(R.id.list) as ListView
        malfunctionsList.adapter = adapter
        // initLoader reuses a loader that already has this id, so a recreated dialog view gets the
        // existing cursor instead of a new query.
        loaderManager.initLoader(loaderId, null, this)

        return dialogBuilder.create()
    }

    override fun onStart() {
        super.onStart()
        // The buttons exist only once super.onStart has shown the dialog, which is why the
        // listener is attached here and not in onCreateDialog.
        val dialog = dialog as AlertDialog

        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {

                val confirmDialog = ConfirmDialog.newInstance(
                        getString(R.string.clear_all),
                        getString(R.string.clear_all_confirmation_message),
                        resources.getString(R.string.yes),
                        resources.getString(R.string.no),
                        null)

                // The confirmation result returns to onActivityResult with clearAllRequestCode,
                // and there a RESULT_OK starts startClearAll.
                confirmDialog.setTargetFragment(this@MalfunctionListDialog, clearAllRequestCode)
                confirmDialog.show(requireFragmentManager(), null)
            }
        })
    }

    override fun onResume() {
        super.onResume()

        // Brings the progress dialog back if a clear-all was still running when the fragment
        // paused.
        if (clearInProgress && progressDialog != null) {
            progressDialog!!.showDialog(requireFragmentManager())
        }
    }

    override fun onPause() {
        super.onPause()

        if (progressDialog != null) {
            // Hides the progress dialog while paused; clearInProgress decides whether onResume
            // shows it again.
            progressDialog!!.dismissIfResumed()
        }
    }

    override fun onCreateLoader(i: Int, bundle: Bundle?): Loader<Cursor> {
        val selection: String?
        val selectionArgs: Array<String>

        // Rows whose rest state is DELETING are left out so that malfunctions being deleted are not shown.
        if (i == malfunctionLoaderId) {
            // Malfunction query: the seven Mal* event types that are not being deleted and have no
            // end_timestamp. Unlike the diagnostic query, it has no user or asset filter.
            val selections = arrayOf(
                    "event_type in ('" +
                            EventType.MalPower + "','" +
                            EventType.MalSync + "','" +
                            EventType.MalTime + "','" +
                            EventType.MalPos + "','" +
                            EventType.MalRecord + "','" +
                            EventType.MalTransfer + "','" +
                            EventType.MalOther +
                            "')",
                    VtProviderContract.CommonColumns.NAMES.restState + "!=?",
                    "end_timestamp IS NULL")

            // The clauses are joined with " and ", and the single ? is bound to the DELETING name.
            selection = TextUtils.join(" and ", selections)
            selectionArgs = arrayOf(RestState.DELETING.name)

        } else if (i == diagnosticLoaderId) {
            // Diagnostic query: the six Diag* types, limited to the current user's rows or
            // DiagUnidentified rows from any user, on this asset, not being deleted, and still
            // open.
            val selections = arrayOf(
                    "event_type in ('" +
                            EventType.DiagPower + "','" +
                            EventType.DiagSync + "','" +
                            EventType.DiagMissing + "','" +
                            EventType.DiagTransfer + "','" +
                            EventType.DiagUnidentified + "','" +
                            EventType.DiagOther +
                            "')",
                    "(" + VtProviderContract.CommonColumns.NAMES.userId + "==? OR event_type=='" + EventType.DiagUnidentified + "')",
                    "asset_id==?",
                    VtProviderContract.CommonColumns.NAMES.restState + "!=?",
                    "end_timestamp IS NULL")

            selection = TextUtils.join(" and ", selections)
            // The arguments must follow the order of the ? placeholders: user, then asset, then
            // rest state. For example, with assetId 42, "asset_id==?" is bound to "42".
            selectionArgs = arrayOf(userServerId.toString(), assetId.toString(), RestState.DELETING.name)
        } else {
            throw IllegalArgumentException("No loader found for Id: $i")
        }

        // Rows are sorted newest first by begin_timestamp.
        return CursorLoader(
                appContext,
                VtProviderContract.EldMalfunctionTable.HELPER.getContentUri(),
                null,
                selection,
                selectionArgs,
                "begin_timestamp DESC")
    }

    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor) {
        // changeCursor closes the previous cursor, so no earlier cursor may be kept elsewhere.
        adapter.changeCursor(cursor)
        empty.visibility = if (adapter.count > 0) View.GONE else View.VISIBLE

        // An empty result closes the screen, both on the first load and after the last open event
        // is cleared: the notification is cancelled and dismiss triggers onDismiss, which finishes
        // the activity.
        if (adapter.isEmpty) {
            cancelNotification()

            if (dialog != null) {
                dialog.dismiss()
            }
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        // Releases the cursor so the adapter never reads one the loader has closed.
        adapter.changeCursor(null)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == clearRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // A single clear runs the command off the main thread. No progress dialog is
                // shown, and the Boolean result is not used.
                io.reactivex.Observable.fromCallable(Callable {
                    // This is the EldMalfunction that bindView serialized into the confirm
                    // dialog's args.
                    val m = data?.getSerializableExtra(malfunctionKey) as EldMalfunction

                    // The vbus data comes from the last sticky VbusDataHolder event posted on the
                    // default EventBus.
                    val vbusData = org.greenrobot.eventbus.EventBus.getDefault().getStickyEvent(VbusDataHolder::class.java).vbusData
                    ClearMalfunctionCommand(userSession, vbusData, m, DateTime.now()).execute()
                    // Syncs incrementally after the clear, so the server receives the change.
                    appComponent.syncService.syncEldMalfunction(SyncType.INCREMENTAL_SYNC, userSession)

                    true
                }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe()
            }
        } else if (requestCode == clearAllRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                startClearAll()
            }
        }
    }

    private fun startClearAll() {
        // The flag is set before anything else, so that a pause at any later point still lets
        // onResume restore the progress dialog.
        clearInProgress = true

        if (progressDialog != null) {
            progressDialog!!.showDialog(requireFragmentManager())
        }

        // Every row is copied out of the cursor here, on the main thread that also draws the
        // list, before any command runs, so the clears work over a fixed list.
        val count = adapter.count
        // For example, with three rows, getItem moves the shared cursor to positions 0, 1 and 2,
        // and cursorToMalfunction copies each row before the cursor moves on.
        val allMf = ArrayList<EldMalfunction>()

        for (i in 0 until count) {
            val cursor = adapter.getItem(i) as Cursor
            allMf.add(eldMalfunctionDbhelper.cursorToMalfunction(cursor))
        }

        io.reactivex.Observable

                .fromCallable(Callable {
                    // The sticky vbus data is read once and reused for every command in this
                    // batch.
                    val vbusData = org.greenrobot.eventbus.EventBus.getDefault().getStickyEvent(VbusDataHolder::class.java).vbusData

                    for (eldMalfunction in allMf) {
                        // Each command gets its own DateTime.now(), so clears in one batch can
                        // carry slightly different times.
                        ClearMalfunctionCommand(userSession, vbusData, eldMalfunction, DateTime.now()).execute()
                    }


                    // One incremental sync runs after all the clears, not one per row.
                    appComponent.syncService.syncEldMalfunction(SyncType.INCREMENTAL_SYNC, userSession)
                    true
                })

                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(io.reactivex.functions.Consumer<Boolean> {
                    // Runs on the main thread: it ends the clear state and hides the progress
                    // dialog. The list itself is refreshed only through the loader.
                    clearInProgress = false

                    if (progressDialog != null) {
                        progressDialog!!.dismissIfResumed()
                    }
                })
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Closing the list by any path (cancel, an empty result, or dismissal) finishes the host
        // activity, when one is attached.
        val activity = activity

        if (activity != null) {
            activity.finish()
        }
    }

    override fun onDestroyView() {
        // Clear the dismiss message so a retained dialog is not dismissed along with its view.
        if (dialog != null && retainInstance)
            dialog.setDismissMessage(null)

        super.onDestroyView()
    }

    /**
     * The notification id to cancel follows the mode, so clearing diagnostics leaves the
     * malfunction notification in place, and the reverse.
     */
    private fun cancelNotification() {
        val nm = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val id: Int

        if (isMalfunction) {
            id = NotificationHelper.malfunctionNotificationId
        } else {
            id = NotificationHelper.diagnosticNotificationId
        }

        nm.cancel(id)
    }

    /**
     * An inner class, so that row binding can use the fragment's helper, its mode and its fragment
     * manager.
     */
    private inner class MfAdapter(context: Context, cursor: Cursor?) : CursorAdapter(context, cursor, 0) {
        private val inflater: LayoutInflater = LayoutInflater.from(context)
        private val rowColors = intArrayOf(
                R.drawable.list_view_even_row,
                R.drawable.list_view_odd_row
        )

        override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View {
            return inflater.inflate(R.layout.list_row_malfunction_clear_list, parent, false)
        }

        override fun bindView(view: View, context: Context, cursor: Cursor) {
            val holder = if (view.tag == null) Holder(view) else view.tag as Holder

            // Alternates the row backgrounds by cursor position: position 0 uses the even
            // drawable, and position 3 uses index 1, the odd drawable.
            view.setBackgroundResource(rowColors[cursor.position % 2])

            val eldMalfunction = eldMalfunctionDbhelper.cursorToMalfunction(cursor)

            holder.codeView.text = eldMalfunction.eventType.getMalDiagCode().toString()
            holder.dateView.text = TimeFormatter.formatDayOfWeekMmDdYy(eldMalfunction.beginTimestamp.toLocalDate())

            holder.timeView.text = TimeFormatter.formatTimeWithSeconds(
                    eldMalfunction.beginTimestamp,
                    DateFormat.is24HourFormat(appContext))

            // The default description is looked up through VbusServiceManager from the event
            // type's description key and its description.
            var desc = VbusServiceManager.getStringResource(appContext, eldMalfunction.eventType.getDescKey(), eldMalfunction.eventType.getDescription())


            // For DiagMissing and DiagSync events that have a relatedId, the note of the first
            // history record with that uuid replaces the description; if no record is found, the
            // default stays.
            if ((eldMalfunction.eventType === EventType.DiagMissing || eldMalfunction.eventType === EventType.DiagSync) && eldMalfunction.relatedId != null) {
                val history = hosAlgorithm.getHistoryByUuid(eldMalfunction.relatedId)

                if (!history.isEmpty()) {
                    desc = history[0].note
                }
            }

            holder.descriptionView.text = desc

            // A new listener is set on every bind because row views are recycled, so the click
            // must capture this row's malfunction and not an earlier one.
            holder.actionButton.setOnClickListener(object : DebouncedClickListener() {
                override fun onSingleClick(v: View) {
                    val args = Bundle()
                    args.putSerializable(malfunctionKey, eldMalfunction)

                    val clearRes: String

                    // The confirmation title follows the mode; the message format takes the
                    // description first and the code second.
                    if (isMalfunction) {
                        clearRes = getString(R.string.clear_malfunction)
                    } else {
                        clearRes = getString(R.string.clear_data_diagnostic)
                    }

                    val message = String.format(
                            getString(R.string.clear_malfunction_confirmation_message_format),
                            VbusServiceManager.getStringResource(appContext, eldMalfunction.eventType.getDescKey(), eldMalfunction.eventType.getDescription()),
                            eldMalfunction.eventType.getMalDiagCode())

                    val dialog = ConfirmDialog.newInstance(
                            clearRes,
                            message,
                            resources.getString(R.string.yes),
                            resources.getString(R.string.no),
                            args)

                    // The result returns to onActivityResult with clearRequestCode, and the args
                    // carry the malfunction to clear.
                    dialog.setTargetFragment(this@MalfunctionListDialog, clearRequestCode)
                    dialog.show(requireFragmentManager(), null)
                }
            })
        }

        /**
         * Holds the five views of one row, found by id in the row layout.
         */
        private inner class Holder {
            val codeView: TextView
            val dateView: TextView
            val timeView: TextView
            val descriptionView: TextView
            val actionButton: Button

            constructor(v: View) {
                codeView = v.findViewById<View>(R.id.mf_code) as TextView
                dateView = v.findViewById<View>(R.id.mf_date) as TextView
                timeView = v.findViewById<View>(R.id.mf_time) as TextView
                descriptionView = v.findViewById<View>(R.id.mf_description) as TextView
                actionButton = v.findViewById<View>(R.id.mf_action) as Button
            }

        }
    }

    companion object {

        /**
         * The argument keys must match the ones onCreate reads; a fragment created without this
         * method has no arguments, and onCreate throws.
         */
        fun newInstance(assetId: Long, isMalfunction: Boolean): MalfunctionListDialog {
            val dialog = MalfunctionListDialog()
            val args = Bundle()
            args.putLong("asset_id", assetId)
            args.putBoolean("is_malfunction", isMalfunction)
            dialog.arguments = args
            return dialog
        }
    }
}
