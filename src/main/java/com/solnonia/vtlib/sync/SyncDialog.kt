/*
 * Shows a non-cancelable progress dialog that enqueues one sync request per account, follows their
 * local broadcasts by request id, and reports the outcome to a target fragment or the hosting
 * activity. onAttach fetches the collaborators that onCreate needs; onCreate reads the arguments,
 * starts the syncs (or records an offline failure) and registers the receiver; onCreateDialog
 * binds the views. Each completed or cancelled broadcast removes its request from the pending map,
 * and failures collect in failedAccounts. Once nothing is pending, the dialog either finishes with
 * code 0 or offers a retry that re-syncs only the failed accounts. Codes passed on dismissal are 0
 * complete, 1 dismissed and 2 cancelled.
 */
package com.solnonia.vtlib.sync

import android.accounts.Account
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.SyncResult
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.util.LongSparseArray
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.solnonia.vtlib.R
import com.solnonia.vtlib.app.VtApplication
import com.solnonia.vtlib.authentication.account.AccountGeneral
import com.solnonia.vtlib.dialogs.ConfirmDialog
import com.solnonia.vtlib.dialogs.NoNetworkDialog
import com.solnonia.vtlib.exceptions.VtErrorCode
import com.solnonia.vtlib.sync.model.ObjectType
import com.solnonia.vtlib.sync.model.SyncType
import com.solnonia.vtlib.sync.syncadapter.SyncAdapter
import com.solnonia.vtlib.sync.syncadapter.SyncRequest
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager
import com.solnonia.vtlib.util.NetworkChecker

/**
 * Implements the NoNetworkDialog listener because showRetryDialog targets this fragment, so that
 * dialog's buttons call onRetry, onCancel, onContinueWithoutNetwork and onNegativeClick here.
 */
class SyncDialog : DialogFragment(), NoNetworkDialog.NoNetworkDialogListener {
    companion object {
        private const val LOGOUT_TAG = "syncDialogLogout"
        private const val SYNC_DIALOG_CLASS_NAME = "com.solnonia.vtlib.sync.SyncDialog"

        val logoutTag: String
            get() = LOGOUT_TAG

        val syncDialogClassName: String
            get() = SYNC_DIALOG_CLASS_NAME

        /**
         * Wraps the single account in a one-element list and delegates, so every instance is built
         * the same way.
         */
        fun newInstance(
            account: Account,
            syncRequestType: SyncType,
            dismissDialogSyncRequestType: ObjectType?,
            isDismissible: Boolean,
            cancelOnError: Boolean,
            allowSkipOnNetworkError: Boolean
        ): SyncDialog {
            val accounts = ArrayList<Account>()
            accounts.add(account)

            return newInstance(
                accounts,
                syncRequestType,
                dismissDialogSyncRequestType,
                isDismissible,
                cancelOnError,
                allowSkipOnNetworkError
            )
        }

        fun newInstance(
            accounts: ArrayList<Account>,
            syncRequestType: SyncType,
            dismissDialogSyncRequestType: ObjectType?,
            isDismissible: Boolean,
            cancelOnError: Boolean,
            allowSkipOnNetworkError: Boolean
        ): SyncDialog {

            // All options go into the arguments bundle so they survive fragment recreation;
            // onCreate and startSyncs read them back under these exact keys.
            val args = Bundle()
            args.putSerializable("syncRequestType", syncRequestType)
            args.putSerializable("dismissDialogSyncRequestType", dismissDialogSyncRequestType)
            args.putBoolean("allowSkipOnNetworkError", allowSkipOnNetworkError)
            args.putBoolean("isDismissible", isDismissible)
            args.putBoolean("cancelOnError", cancelOnError)
            args.putParcelableArrayList("accounts", accounts)

            val dialog = SyncDialog()
            dialog.arguments = args
            // Back presses don't close the dialog; it closes through dismissWithResult, which also
            // delivers the result code.
            dialog.isCancelable = false
            return dialog
        }
    }

    private lateinit var tvObject: TextView
    private lateinit var tvObjectProgress: TextView
    private lateinit var progressBarObject: ProgressBar
    /**
     * Progress is kept in fields rather than only in views, so bindObjectViews can restore the bar
     * when the dialog view is rebuilt.
     */
    private var objectProgress: Int = 0
    private var objectTotal: Int = 0

    private lateinit var tvAccount: TextView
    private lateinit var tvAccountProgress: TextView
    private lateinit var progressBarAccount: ProgressBar

    private lateinit var appContext: Context
    private lateinit var networkUtils: NetworkChecker
    private lateinit var syncHelper: SyncRequestManager
    private lateinit var accountGeneral: AccountGeneral

    /**
     * Maps the id returned by enqueueRequest to its account; broadcasts for ids not in here are
     * ignored, and an empty map means every request has resolved.
     */
    private val pendingAccounts = LongSparseArray<Account>()
    private var accounts = ArrayList<Account>()
    private var cancelOnError: Boolean = false
    private var allowSkipOnNetworkError: Boolean = false
    private var dismissRequestType: ObjectType? = null
    /**
     * Accounts whose request failed or was cancelled; restartSync narrows accounts down to this
     * list.
     */
    private val failedAccounts = ArrayList<Account>()
    /**
     * Chooses between the no-network dialog and the sync-failed ConfirmDialog, and makes onStart
     * show the no-network dialog.
     */
    private var networkFailed = false
    /**
     * -1 means no error recorded yet; -2 marks a cancelled request; the value is handed to
     * NoNetworkDialog.
     */
    private var resultCode = -1

    private val syncReceiver = SyncReceiver()

    private inner class SyncReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val requestId = intent.getLongExtra(SyncAdapter.Companion.getExtraSyncRequestId(), -1L)

            // Ignore broadcasts for requests this dialog did not start
            if (pendingAccounts.indexOfKey(requestId) < 0) {
                return
            }

            val action = intent.action

            if (action == SyncAdapter.Companion.getActionSyncRequestStarting()) {
                // A starting broadcast sets the total but leaves objectProgress from the previous
                // request, e.g. "5 / 40" until the first progress broadcast arrives.
                objectTotal = intent.getIntExtra(SyncAdapter.Companion.getExtraSyncCountTotal(), 0)
                val message = context.resources.getString(R.string.starting)
                updateObjectProgress(message)
            } else if (action == SyncAdapter.Companion.getActionSyncRequestProgress()) {
                handleSyncProgress(intent)
            } else if (action == SyncAdapter.Companion.getActionSyncRequestCompleted()) {
                // A completed broadcast while offline counts the account as a network failure;
                // otherwise its results decide.
                if (!networkUtils.isNetworkAvailable()) {
                    val account = pendingAccounts.get(requestId)
                    pendingAccounts.remove(requestId)
                    if (account != null) {
                        failedAccounts.add(account)
                        networkFailed = true
                        this@SyncDialog.resultCode = VtErrorCode.IoError.code
                        showSyncRetryDialog(context)
                    }
                } else {
                    handleSyncResult(context, intent, requestId)
                }
            } else if (action == SyncAdapter.Companion.getActionSyncRequestCancelled()) {
                // A cancelled request is treated as a network failure and shows the retry dialog
                // at once, without waiting for other pending accounts.
                val account = pendingAccounts.get(requestId)
                pendingAccounts.remove(requestId)
                if (account != null) {
                    failedAccounts.add(account)
                    networkFailed = true
                    this@SyncDialog.resultCode = -2
                    showSyncRetryDialog(context)
                }
            }
        }

        // Removes the request before updating the account row, so the finished account is counted
        // as completed.
        private fun handleSyncResult(context: Context, intent: Intent, requestId: Long) {
            val result = intent.getParcelableExtra<SyncResult>(SyncAdapter.Companion.getExtraSyncResults())
            val account = pendingAccounts.get(requestId)
            pendingAccounts.remove(requestId)
            updateAccountProgress()

            // A sync that ended without results failed before it could report them.
            if (result == null || result.hasError()) {
                // networkFailed only turns true here, never back to false; it flips when the
                // results report I/O exceptions.
                networkFailed = networkFailed || (result != null && result.stats.numIoExceptions > 0)
                if (account != null) failedAccounts.add(account)
            }

            // The first error code wins: later completions can't overwrite a code already set.
            if (this@SyncDialog.resultCode == -1 && intent.hasExtra(SyncAdapter.Companion.getExtraSyncLastErrorCode())) {
                this@SyncDialog.resultCode = intent.getIntExtra(SyncAdapter.Companion.getExtraSyncLastErrorCode(), -1)
            }

            // The decision waits until every enqueued request has resolved; with 3 accounts, the
            // first two completions only update progress.
            if (pendingAccounts.size() == 0) {
                if (failedAccounts.size > 0) {
                    showSyncRetryDialog(context)
                } else {
                    dismissWithResult(0)
                }
            }
        }

        private fun handleSyncProgress(intent: Intent) {
            objectProgress = intent.getIntExtra(SyncAdapter.Companion.getExtraSyncCountComplete(), 0)
            objectTotal = intent.getIntExtra(SyncAdapter.Companion.getExtraSyncCountTotal(), 0)

            val message = intent.getStringExtra(SyncAdapter.Companion.getExtraSyncProgressMessage())
            val eventName = intent.getStringExtra(SyncAdapter.Companion.getExtraSyncRequestProgressType())
            updateObjectProgress(message ?: "")

            // If dismissRequestType is null this comparison never matches, so the dialog waits for
            // all requests instead of closing early.
            val objectType = intent.getSerializableExtra(SyncAdapter.Companion.getExtraSyncProgressObjectType()) as ObjectType
            // The dialog closes early as complete when the object type it was told to wait for
            // has finished.
            if (SyncAdapter.Companion.getStatusFinishing() == eventName && objectType == dismissRequestType) {
                dismissWithResult(0)
            }
        }

        // Network failures go to NoNetworkDialog; other failures get a ConfirmDialog whose
        // positive button re-syncs the failed accounts.
        private fun showSyncRetryDialog(context: Context) {
            // Don't show dialogs when the fragment is not resumed
            if (isResumed) {

                if (networkFailed) { // Network failure
                    showRetryDialog(false)
                } else { // Sync failure
                    val dialog = ConfirmDialog.newInstance(
                        context.resources.getString(R.string.error_syncing_failed_title),
                        context.resources.getString(R.string.error_syncing_failed_message),
                        null
                    )
                    dialog.isCancelable = false
                    // Positive restarts the failed accounts, cancel reports code 2, and negative
                    // does nothing, leaving the progress dialog open.
                    dialog.setListener(object : ConfirmDialog.AlertDialogListener {
                        override fun onPositiveClick(dialog: DialogFragment) {
                            restartSync()
                        }

                        override fun onCancel(dialog: DialogFragment) {
                            dismissWithResult(2)
                        }

                        override fun onNegativeClick(dialog: DialogFragment) {}
                    })

                    dialog.show(requireFragmentManager(), "TAG_SYNC_RETRY_DIALOG")
                }
            } else {
                // When not resumed no dialog can be shown, so the outcome is reported as cancelled
                // instead.
                dismissWithResult(2)
            }
        }
    }

    /**
     * Used only when there is no target fragment; it receives the full account list from the
     * arguments, not the list narrowed by retries.
     */
    interface SyncDialogListener {
        fun onSyncComplete(accounts: ArrayList<Account>)
        fun onSyncDismissed(accounts: ArrayList<Account>)
        fun onSyncCancelled(accounts: ArrayList<Account>)
    }


    @Override
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Retained so the sync state and pending request ids survive configuration changes.
        retainInstance = true

        val args = arguments ?: throw IllegalArgumentException("Arguments are required.")

        // Arguments are read and syncs enqueued only while accounts is still empty, so an instance
        // that already loaded its list doesn't enqueue again.
        if (accounts.isEmpty()) {
            accounts = args.getParcelableArrayList<Account>("accounts") ?: ArrayList()
            dismissRequestType = args.getSerializable("dismissDialogSyncRequestType") as ObjectType?
            cancelOnError = args.getBoolean("cancelOnError", false)
            // Skipping on network error is offered only when there is a current account;
            // accountGeneral is already set because onAttach runs before onCreate.
            allowSkipOnNetworkError = args.getBoolean("allowSkipOnNetworkError", false) && accountGeneral.getCurrentAccount() != null

            if (networkUtils.isNetworkAvailable()) {
                startSyncs()
            } else {
                // Offline at start: no requests are enqueued, every account counts as failed, and
                // onStart then shows the no-network dialog.
                networkFailed = true
                resultCode = VtErrorCode.IoError.code
                failedAccounts.addAll(accounts)
            }
        }

        val intentFilter = IntentFilter()
        intentFilter.addAction(SyncAdapter.Companion.getActionSyncRequestProgress())
        intentFilter.addAction(SyncAdapter.Companion.getActionSyncRequestCompleted())
        intentFilter.addAction(SyncAdapter.Companion.getActionSyncRequestCancelled())
        intentFilter.addAction(SyncAdapter.Companion.getActionSyncRequestStarting())
        // Registered here and unregistered both in dismissWithResult and in onDestroy.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(syncReceiver, intentFilter)
    }

    @Override
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The application context is stored because the dialog reads resources from it after the
        // view is rebuilt.
        appContext = context.applicationContext
        val appComponent = VtApplication.instance.appComponent
        networkUtils = appComponent.networkUtils
        syncHelper = appComponent.syncHelper
        accountGeneral = appComponent.accountGeneral
    }

    @Override
    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = requireActivity()
        val view = activity.layoutInflater.inflate(R.layout.dialog_sync, null)

        bindAccountViews(view)
        bindObjectViews(view)

        val builder = AlertDialog.Builder(requireContext()).setView(view)
            .setTitle(appContext.resources.getString(R.string.sync_dialog_title))
            .setCancelable(false)

        val arguments = arguments
        // The dismiss button appears only when requested and reports code 1 without cancelling the
        // running syncs.
        if (arguments != null && arguments.getBoolean("isDismissible")) {
            builder.setNegativeButton(
                appContext.resources.getString(R.string.dismiss),
                DialogInterface.OnClickListener { dialog, _ -> dismissWithResult(1) })
        }

        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    override fun onStart() {
        super.onStart()
        // Reached after an offline start or a recorded network failure; showRetryDialog skips it
        // when a NoNetworkDialog is already shown under its tag.
        if (networkFailed) {
            showRetryDialog(false)
        }
    }

    @Override
    override fun onDestroy() {
        super.onDestroy()
        // Closes a leftover sync-failed dialog unless the activity is finishing.
        val dialog = requireFragmentManager().findFragmentByTag("TAG_SYNC_RETRY_DIALOG") as ConfirmDialog?
        val activity = activity
        if (dialog != null && activity != null && !activity.isFinishing) {
            dialog.dismissAllowingStateLoss()
        }

        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(syncReceiver)
    }

    /**
     * Clears the map first so ids from an earlier round can't be matched; the sync type is read
     * from the arguments and defaults to INCREMENTAL_SYNC when absent.
     */
    private fun startSyncs() {
        pendingAccounts.clear()

        for (account in accounts) {
            var syncRequestType = arguments?.getSerializable("syncRequestType") as SyncType?
            if (syncRequestType == null) {
                syncRequestType = SyncType.INCREMENTAL_SYNC
            }

            val request = SyncRequest.Builder()
                .setRequestType(syncRequestType)
                .setPriority(SyncRequestManager.SyncPriority.SYNC_EXPEDITED)
                .setServerObjectType(dismissRequestType)
                .setAccount(account)
                .setCancelOnError(cancelOnError)
                .build()

            val requestId = syncHelper.enqueueRequest(request)
            // The id returned by enqueueRequest is the key that onReceive matches against the
            // broadcast's request id extra.
            pendingAccounts.put(requestId, account)
        }
    }

    private fun bindObjectViews(rootViewGroup: View) {
        progressBarObject = rootViewGroup.findViewById<ProgressBar>(R.id.progress_object)!!
        tvObject = rootViewGroup.findViewById<TextView>(R.id.tv_object)!!
        tvObjectProgress = rootViewGroup.findViewById<TextView>(R.id.tv_object_progress)!!
        tvObject.text = appContext.resources.getString(R.string.initializing)

        // With no known total the bar keeps its layout defaults and only the "initializing" text
        // shows.
        if (objectTotal > 0) {
            progressBarObject.max = objectTotal
            progressBarObject.progress = objectProgress
        }
    }


    private fun updateObjectProgress(message: String) {
        progressBarObject.progress = objectProgress
        progressBarObject.max = objectTotal
        // Shows counts such as "12 / 40" next to the latest progress message.
        tvObjectProgress.text = "$objectProgress / $objectTotal"
        tvObject.text = message
    }

    private fun bindAccountViews(rootViewGroup: View) {
        progressBarAccount = rootViewGroup.findViewById<ProgressBar>(R.id.progress_account)!!
        tvAccount = rootViewGroup.findViewById<TextView>(R.id.tv_account)!!
        tvAccountProgress = rootViewGroup.findViewById<TextView>(R.id.tv_account_progress)!!

        // The account row is shown only for two or more accounts; with one account its views are
        // bound but stay hidden.
        if (accounts.size > 1) {
            val accountProgressContainer = rootViewGroup.findViewById<View>(R.id.container_account_progress)!!
            accountProgressContainer.visibility = View.VISIBLE

            progressBarAccount.max = accounts.size
            updateAccountProgress()
        }
    }

    private fun updateAccountProgress() {
        // With 4 accounts and 1 still pending this gives 3; the label names the pending account
        // with the smallest request id, since valueAt(0) follows key order.
        val numCompleted = accounts.size - pendingAccounts.size()

        if (pendingAccounts.size() > 0) {
            val message = String.format(
                appContext.resources.getString(R.string.syncing_account),
                pendingAccounts.valueAt(0).name
            )
            tvAccount.text = message
        }

        tvAccountProgress.text = "$numCompleted / ${accounts.size}"
        progressBarAccount.progress = numCompleted
    }

    /**
     * Unregisters first so no broadcast can reach a fragment that is being dismissed.
     */
    private fun dismissWithResult(result: Int) {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(syncReceiver)

        val targetFragment = targetFragment
        if (targetFragment != null) {
            // The target fragment gets the code as its resultCode; codes other than 0, 1 and 2
            // reach an activity listener as no call at all.
            targetFragment.onActivityResult(targetRequestCode, result, Intent())
        } else if (activity is SyncDialogListener) {
            val arguments = arguments
            val accounts = arguments?.getParcelableArrayList<Account>("accounts") ?: ArrayList()

            when (result) {
                0 -> (activity as SyncDialogListener).onSyncComplete(accounts)
                1 -> (activity as SyncDialogListener).onSyncDismissed(accounts)
                2 -> (activity as SyncDialogListener).onSyncCancelled(accounts)
            }
        }

        dismissAllowingStateLoss()
    }

    private fun showRetryDialog(allowSkipSync: Boolean) {
        // A second NoNetworkDialog is shown only when allowSkipSync is true, which onRetry passes
        // when the network is still down.
        if (requireFragmentManager().findFragmentByTag(NoNetworkDialog.tag) == null || allowSkipSync) {
            val dialog = NoNetworkDialog.newInstance(
                resources, "", resultCode, allowSkipOnNetworkError, networkUtils.isNetworkAvailable(), true)
            // Targeting this fragment routes the dialog's button callbacks back to the listener
            // methods below.
            dialog.setTargetFragment(this, -1)
            dialog.show(requireFragmentManager(), NoNetworkDialog.tag)
        }
    }

    @Override
    override fun onDestroyView() {
        // For a retained instance, clearing the dismiss message stops the view teardown from
        // dismissing the dialog during a configuration change.
        if (dialog != null && retainInstance) {
            dialog.setDismissMessage(null)
        }
        super.onDestroyView()
    }

    @Override
    override fun onRetry(dialog: DialogFragment?) {
        // Retries only with the network back; otherwise shows the no-network dialog again.
        if (networkUtils.isNetworkAvailable()) {
            restartSync()
        } else {
            showRetryDialog(true)
        }
    }

    @Override
    override fun onCancel(dialog: DialogFragment?) {
        dismissWithResult(2)
    }

    @Override
    override fun onContinueWithoutNetwork(dialog: DialogFragment?, causedByLogout: String?) {
        // Continuing without network is reported as complete, code 0.
        dismissWithResult(0)
    }

    @Override
    override fun onNegativeClick(dialog: DialogFragment?) {
        dismissWithResult(2)
    }

    private fun restartSync() {
        // Keeps only the failed accounts, e.g. [A, B, C] with B failed becomes [B]; then state
        // resets and the account bar restarts from 0 of the new count.
        accounts.retainAll(failedAccounts)
        failedAccounts.clear()
        networkFailed = false
        resultCode = -1
        startSyncs()
        progressBarAccount!!.progress = 0
        progressBarAccount!!.max = accounts.size
        updateAccountProgress()
    }
}
