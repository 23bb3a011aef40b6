package com.solnonia.vtlib.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatDialogFragment
import com.solnonia.vtlib.R

/**
 * A modal dialog fragment for displaying informational messages to the user.
 *
 * This dialog displays a simple message with a single confirmation button.
 *
 * Usage:
 * ```
 * MessageDialog.newInstance(
 *   title = "Information",
 *   message = "Your operation was completed successfully.",
 *   buttonText = "OK",
 *   extras = null
 * ).show(supportFragmentManager, "tag")
 * ```
 */
class MessageDialog : AppCompatDialogFragment() {

    /**
     * The listener is held only in this field, not in the arguments. It lasts across configuration
     * changes only because the instance is retained.
     */
    private var listener: MessageDialogListener? = null

    /**
     * Associates a listener with this dialog for callback events.
     *
     * @param listener The listener that will receive dialog events
     * @return The MessageDialog instance for method chaining
     */
    fun setListener(listener: MessageDialogListener): MessageDialog {
        this.listener = listener
        return this
    }

    /**
     * Creates and configures the modal message dialog.
     *
     * @param savedInstanceState Bundle containing the dialog's prior state
     * @return Configured message dialog
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Extract dialog configuration from arguments
        val title = arguments?.getString("ARG_TITLE")
        val message = arguments?.getString("ARG_MESSAGE")
        // Bundle.getString with a default also returns the default when the stored value is null.
        // A null buttonText from newInstance therefore shows the "ok" string.
        val buttonText = arguments?.getString("ARG_BUTTON_TEXT", getString(R.string.ok))
        val extras = arguments?.getBundle("ARG_EXTRAS")
        // Cancelability is read from the caller's extras. It defaults to true when the key is
        // absent.
        val isCancelable = extras?.getBoolean("EXTRA_IS_CANCELABLE", true) ?: true

        // Build and configure the dialog
        val builder = AlertDialog.Builder(requireContext(), R.style.AppBaseTheme_Dialog_HosRecap)
            .setMessage(message)
            .setTitle(title)
            .setPositiveButton(buttonText) { _, _ ->
                // Deliver the positive result to the appropriate listener
                when {
                    // Check for a target fragment that should handle the result
                    targetFragment != null -> {
                        // The first matching branch wins, so only one receiver is notified. The
                        // order is target fragment, activity, parent fragment, then the directly
                        // set listener. The target fragment gets result code 1 and no Intent
                        // instead of onConfirmed.
                        targetFragment?.onActivityResult(targetRequestCode, 1, null)
                    }
                    // Check if the parent activity is a listener
                    activity is MessageDialogListener -> {
                        (activity as MessageDialogListener).onConfirmed(this)
                    }
                    // Check if the parent fragment is a listener
                    parentFragment is MessageDialogListener -> {
                        (parentFragment as MessageDialogListener).onConfirmed(this)
                    }
                    // Check if a listener was directly set on this dialog
                    listener != null -> {
                        // This branch is reached only when there is no target fragment and neither
                        // the activity nor the parent fragment is a listener.
                        listener?.onConfirmed(this)
                    }
                }
            }
            .setCancelable(isCancelable)

        // Create the final dialog
        val dialog = builder.create()
        // Outside taps follow the same flag as Back, so a non-cancelable dialog can close only
        // through its button.
        dialog.setCanceledOnTouchOutside(isCancelable)

        return dialog
    }

    /**
     * Interface for receiving callbacks when the dialog button is clicked.
     */
    interface MessageDialogListener {
        /**
         * Called when the user presses the confirmation button.
         *
         * @param dialog The dialog that received the action
         */
        fun onConfirmed(dialog: DialogFragment?)

        /**
         * This is called only on a listener set through setListener, never on the activity or
         * parent fragment.
         */
        fun onDismissed(dialog: DialogFragment?)
    }

    /**
     * Handles cleanup when the dialog's view is destroyed but the fragment is retained.
     * Prevents the dialog from dismissing when the device rotates.
     */
    override fun onDestroyView() {
        if (dialog != null && retainInstance) {
            dialog!!.setDismissMessage(null)
        }
        super.onDestroyView()
    }

    /**
     * This runs on every dismissal, including after the button press. A directly set listener can
     * get onDismissed even when another receiver handled the click.
     */
    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)
        // Notify the listener that the dialog has been dismissed
        listener?.onDismissed(this)
    }

    companion object {
        /**
         * Creates and returns a new instance of the dialog.
         *
         * @param title The dialog title (optional)
         * @param message The dialog message text (optional)
         * @param buttonText Text for the confirmation button (optional)
         * @param extras Additional data to pass to the callback (optional)
         * @return A configured MessageDialog instance
         */
        fun newInstance(title: String?, message: String?, buttonText: String?, extras: Bundle?): MessageDialog {
            val args = Bundle()
            // A null title is stored as "", but message and button text keep null. A null button
            // text later falls back to "ok".
            args.putString("ARG_TITLE", title ?: "")
            args.putString("ARG_MESSAGE", message)
            args.putString("ARG_BUTTON_TEXT", buttonText)
            args.putBundle("ARG_EXTRAS", extras ?: Bundle())

            val dialog = MessageDialog()
            dialog.arguments = args
            dialog.retainInstance = true
            return dialog
        }
    }
}
