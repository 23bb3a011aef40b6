package com.solnonia.vtlib.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.content.res.Resources
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.text.TextUtils
import com.solnonia.vtlib.R

/**
 * A modal dialog fragment that handles network connectivity errors.
 *
 * This dialog is shown when an operation requires network access but the device is offline
 * or the network is unreachable. It provides options for:
 * - Retrying the operation
 * - Continuing without network access (if allowed)
 * - Canceling the operation
 *
 * Usage:
 * ```
 * // Create the dialog
 * NoNetworkDialog.newInstance(
 *   resources,
 *   accountName,
 *   errorCode,
 *   allowContinueWithoutNetwork = true,
 *   isOfflineMode = true,
 *   isCriticalOperation = false
 * ).show(supportFragmentManager, NoNetworkDialog.tag)
 * ```
 */
class NoNetworkDialog : DialogFragment(), DialogInterface.OnClickListener {

    /**
     * tag is the fixed fragment tag callers pass to show().
     */
    companion object {
        /**
         * Returns a unique tag for the dialog for fragment transaction purposes.
         */
        val tag: String = "tag_no_network_dialog"

        /**
         * Creates a new instance of the NoNetworkDialog with appropriate messages and options.
         */
        fun newInstance(
            resources: Resources,
            account: String,
            errorCode: Int, // Connection error code
            allowContinueWithoutNetwork: Boolean,
            isOfflineMode: Boolean, // Selects the general connectivity title instead of the no-internet title
            isCriticalOperation: Boolean // Adds a retry button
        ): NoNetworkDialog {
            // Get retry button text if a retry is offered
            val retryButtonText = if (isCriticalOperation)
                // Retry is offered only for critical operations. A null label means buildArguments
                // stores no neutral text, so there is no retry button.
                resources.getString(R.string.retry) else null

            // Select appropriate title based on network situation
            val title: String = if (isOfflineMode) {
                // The offline-mode flag only selects the title. The message comes from
                // allowContinueWithoutNetwork.
                resources.getString(R.string.error_connectivity_title)
            } else {
                resources.getString(R.string.error_connectivity_no_internet_title)
            }

            // Configure the dialog based on available options
            val arguments = if (allowContinueWithoutNetwork) {
                // Dialog with options to continue without network
                val message: String = resources.getString(
                    R.string.error_connectivity_no_sync, errorCode
                )
                // When continuing is allowed, the positive button means "continue without syncing"
                // and a cancel button is added as negative.
                val okButtonText: String = resources.getString(R.string.continue_without_syncing)
                val cancelButtonText: String = resources.getString(R.string.cancel)

                // The argument order is positive, neutral, negative. Retry is the neutral button
                // and cancel is the negative button.
                buildArguments(title, message, okButtonText, retryButtonText, cancelButtonText)
            } else {
                // Simpler dialog with just OK/Retry options
                val message: String = resources.getString(R.string.error_connectivity, errorCode)
                val okButtonText: String = resources.getString(R.string.ok)

                // With no negative text, onCreateDialog adds no negative button. Only OK and an
                // optional Retry remain.
                buildArguments(title, message, okButtonText, retryButtonText, null)
            }

            // Add account and network options to the arguments
            arguments.putBoolean("allow_continue_without_network", allowContinueWithoutNetwork)
            // The account name is stored here only so that onContinueWithoutNetwork can hand it
            // back.
            arguments.putString("account_name", account)

            // Create and configure the dialog
            val dialog = NoNetworkDialog()
            dialog.arguments = arguments
            dialog.retainInstance = true

            return dialog
        }

        /**
         * Helper method to build the dialog arguments bundle.
         */
        private fun buildArguments(
            title: String?,
            message: String?,
            positiveText: String?,
            neutralText: String?,
            negativeText: String?
        ): Bundle {
            val arguments = Bundle()
            arguments.putString("title", title)
            arguments.putString("message", message)
            arguments.putString("positiveButtonText", positiveText)
            arguments.putString("negativeButtonText", negativeText)
            arguments.putString("neutralButtonText", neutralText)
            return arguments
        }
    }

    /**
     * Interface for communication between the dialog and its listener.
     */
    interface NoNetworkDialogListener {
        /**
         * Called when the user chooses to retry the network operation.
         */
        fun onRetry(dialog: DialogFragment?)

        /**
         * Called when the user chooses to continue without network access.
         */
        fun onContinueWithoutNetwork(dialog: DialogFragment?, accountName: String?)

        /**
         * Called when the user confirms and continuing without network is not allowed.
         */
        fun onCancel(dialog: DialogFragment?)

        /**
         * Called when the user clicks the negative button.
         */
        fun onNegativeClick(dialog: DialogFragment?)
    }

    /**
     * Creates and configures the modal dialog based on the provided arguments.
     *
     * @param savedInstanceState Bundle containing the dialog's prior state
     * @return Configured alert dialog
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // newInstance always sets arguments. This guard fails fast if the dialog was built some
        // other way.
        val arguments = arguments ?: throw IllegalArgumentException("Arguments are required")

        // Extract dialog configuration from arguments
        val title = arguments.getString("title")
        val message = arguments.getString("message")
        val positiveText = arguments.getString("positiveButtonText")
        val negativeText = arguments.getString("negativeButtonText")
        val neutralText = arguments.getString("neutralButtonText")


        // Build and configure the dialog
        val dialogBuilder = AlertDialog.Builder(requireContext(), R.style.AppBaseTheme_Dialog_HosRecap)
        // The positive button is always added. Only negative and neutral depend on their text
        // being non-empty.
        dialogBuilder
            .setPositiveButton(positiveText, this)
            .setCancelable(false)
            .setTitle(title)
            .setMessage(message)

        // Add negative button if text provided
        if (!TextUtils.isEmpty(negativeText)) {
            dialogBuilder.setNegativeButton(negativeText, this)
        }

        // Add neutral button if text provided
        if (!TextUtils.isEmpty(neutralText)) {
            dialogBuilder.setNeutralButton(neutralText, this)
        }

        // Create the final dialog
        val dialog = dialogBuilder.create()
        // Together with setCancelable(false), this means only a button press closes the dialog.
        dialog.setCanceledOnTouchOutside(false)
        isCancelable = false

        return dialog
    }

    /**
     * Handles dialog button clicks by delivering results to the appropriate listener.
     *
     * @param dialog The dialog that was clicked
     * @param which Identifier of which button was clicked
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        val arguments = arguments ?: throw IllegalArgumentException("Arguments are required")
        val accountName = arguments.getString("account_name")
        // A missing flag reads as false, so the positive button then reports onCancel.
        val allowContinueWithoutNetwork = arguments.getBoolean("allow_continue_without_network")

        // The listener is resolved again on each click rather than cached, so it tracks the
        // current activity or target fragment.
        val listener = this.listener
        if (listener != null) {
            // Call the appropriate listener method based on which button was clicked
            when (which) {
                // The positive button's meaning depends on the flag. Continuing sends accountName;
                // otherwise the OK press is reported as onCancel.
                DialogInterface.BUTTON_POSITIVE ->                     // User chose to continue without network or cancel
                    if (allowContinueWithoutNetwork) {
                        listener.onContinueWithoutNetwork(this, accountName)
                    } else {
                        listener.onCancel(this)
                    }

                // A neutral click occurs only when newInstance added Retry, which needs
                // isCriticalOperation.
                DialogInterface.BUTTON_NEUTRAL ->                     // User chose to retry the operation
                    listener.onRetry(this)
                // A negative button exists only when continuing without network was allowed.
                DialogInterface.BUTTON_NEGATIVE -> listener.onNegativeClick(this)
                else -> {}
            }
        }

        // The dialog closes after the callback, and also when no listener was found.
        dialog.cancel()
    }

    /**
     * Handles cleanup when the dialog's view is destroyed but the fragment is retained.
     * Prevents the dialog from dismissing when the device rotates.
     */
    override fun onDestroyView() {
        // This keeps the retained dialog from dismissing itself when the view is destroyed on
        // rotation.
        if (dialog != null && retainInstance) {
            dialog!!.setDismissMessage(null)
        }
        super.onDestroyView()
    }

    /**
     * Retrieves the listener that should receive dialog events.
     *
     * @return The dialog listener, or null if none is available
     */
    private val listener: NoNetworkDialogListener?
        get() {
            // First check if target fragment implements the listener interface
            if (targetFragment is NoNetworkDialogListener) {
                // The target fragment takes precedence over the activity. The parent fragment is
                // not consulted, unlike in the other dialogs.
                return targetFragment as NoNetworkDialogListener
            } else if (activity is NoNetworkDialogListener) {
                // Then check if parent activity implements the listener interface
                return activity as NoNetworkDialogListener
            } else {
                // No suitable listener found
                return null
            }
        }
}
