package com.solnonia.vtlib.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatDialogFragment
import android.text.TextUtils
import android.widget.CheckBox
import com.solnonia.vtlib.R

/**
 * A modal dialog fragment for confirming actions with a checkbox.
 *
 * The current state of the checkbox is passed to the listener when a button is clicked.
 */
class ConfirmationDialogWithCheckbox : AppCompatDialogFragment(), DialogInterface.OnClickListener {

    // Result code to identify the source of the dialog request
    private var resultCode: Int? = null
    // Reference to the checkbox UI element
    lateinit var checkbox: CheckBox

    /**
     * Creates and returns a new instance of the dialog with custom configuration.
     *
     * @param title The dialog title
     * @param message The dialog message/body text
     * @param checkboxLayoutId Resource ID for the checkbox layout
     * @param checkboxLabel Text label to display next to the checkbox
     * @param checkboxDefault Initial checked state of the checkbox
     * @param positiveButtonText Text for positive button (optional, defaults to "Yes")
     * @param neutralButtonText Text for neutral button (optional)
     * @param negativeButtonText Text for negative button (optional, defaults to "No")
     * @param extras Additional data to pass to callback (optional)
     * @param resultCode Result code to identify the source of the dialog (defaults to Activity.RESULT_OK)
     * @return A configured ConfirmationDialogWithCheckbox instance
     */
    companion object {
        /**
         * All settings go into the arguments Bundle rather than fields, so they are still there
         * when onCreateDialog rebuilds the dialog.
         */
        fun newInstance(
            title: String,
            message: String,
            checkboxLayoutId: Int,
            checkboxLabel: String,
            checkboxDefault: Boolean,
            positiveButtonText: String? = null,
            neutralButtonText: String? = null,
            negativeButtonText: String? = null,
            extras: Bundle? = null,
            resultCode: Int = Activity.RESULT_OK
        ): ConfirmationDialogWithCheckbox {
            val args = Bundle()
            args.putString("title", title)
            args.putString("message", message)
            args.putString("positiveButtonText", positiveButtonText)
            args.putString("negativeButtonText", negativeButtonText)
            args.putString("neutralButtonText", neutralButtonText)
            // A null extras is stored as an empty Bundle, so the "extras" key is always present.
            args.putBundle("extras", extras ?: Bundle())
            args.putInt("resultCode", resultCode)
            // Store checkbox-specific arguments
            args.putInt("checkboxLayoutId", checkboxLayoutId)
            args.putString("checkboxLabel", checkboxLabel)
            args.putBoolean("checkboxDefault", checkboxDefault)

            val dialog = ConfirmationDialogWithCheckbox()
            dialog.arguments = args
            // The instance is kept across configuration changes. onDestroyView depends on this
            // flag to keep the dialog from being dismissed on rotation.
            dialog.retainInstance = true
            return dialog
        }
    }

    /**
     * Interface for receiving callbacks when dialog buttons are clicked.
     * Provides the checkbox state when buttons are clicked.
     */
    interface ConfirmationDialogWithCheckboxListener {
        /**
         * Positive and negative have empty default bodies, so implementers may skip them.
         * onNeutralClick has no body and must always be implemented. The requestCode argument
         * receives the resultCode given to newInstance.
         */
        fun onPositiveClick(dialog: ConfirmationDialogWithCheckbox, isChecked: Boolean, requestCode: Int?) {}
        fun onNegativeClick(dialog: ConfirmationDialogWithCheckbox, isChecked: Boolean, requestCode: Int?) {}
        fun onNeutralClick(dialog: ConfirmationDialogWithCheckbox, isChecked: Boolean, requestCode: Int?)
    }

    /**
     * Creates and configures the dialog including a checkbox.
     *
     * @param savedInstanceState Bundle containing the dialog's prior state
     * @return Configured confirmation dialog with checkbox
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Extract dialog configuration from arguments
        val title = arguments?.getString("title")
        // A missing or null title or message is passed to the builder as null, which leaves that
        // part out.
        val message = arguments?.getString("message")
        // A null positive label falls back to the "yes" string resource.
        val positiveText = arguments?.getString("positiveButtonText")
            ?: resources.getString(R.string.yes)
        // A null negative label falls back to the "no" string resource. The positive and negative
        // buttons are therefore always shown.
        val negativeText = arguments?.getString("negativeButtonText")
            ?: resources.getString(R.string.no)
        // The neutral label has no fallback. Null or empty means there is no neutral button.
        val neutralText = arguments?.getString("neutralButtonText")
        // Extract checkbox configuration from arguments
        val checkboxLayoutRes = arguments?.getInt("checkboxLayoutId") ?: -1

        // Inflate the custom view containing the checkbox
        val checkboxView = requireActivity().layoutInflater.inflate(checkboxLayoutRes, null)
        // Extract the result code for later identification
        resultCode = arguments?.getInt("resultCode") ?: Activity.RESULT_OK
        // Get reference to the checkbox from the inflated view
        checkbox = checkboxView.findViewById<CheckBox>(R.id.confirmationDialogCheckbox)!!

        // Configure checkbox with provided settings
        checkbox.text = arguments?.getString("checkboxLabel") ?: ""
        // Bundle.getBoolean returns false for a missing key, so the elvis only covers null
        // arguments.
        checkbox.isChecked = arguments?.getBoolean("checkboxDefault") ?: false

        // Build the dialog with all configured elements
        val builder = AlertDialog.Builder(requireActivity(), R.style.AppBaseTheme_Dialog_HosRecap)
            .setNegativeButton(negativeText, this)
            .setPositiveButton(positiveText, this)
            .setCancelable(false)
            .setTitle(title)
            .setMessage(message)
            .setView(checkboxView)

        // Add neutral button if text is provided
        if (!TextUtils.isEmpty(neutralText)) {
            // Both null and "" skip the neutral button, because TextUtils.isEmpty treats them the
            // same.
            builder.setNeutralButton(neutralText, this)
        }

        // Create the final dialog
        val dialog = builder.create()
        // With setCancelable(false), neither Back nor an outside tap closes the dialog. A button
        // press is the only way out, so a result is always chosen.
        dialog.setCanceledOnTouchOutside(false)
        isCancelable = false

        return dialog
    }

    /**
     * Handles dialog button clicks by delivering results to the appropriate listener.
     * Includes the current checkbox state in the callbacks.
     *
     * @param dialog The dialog that was clicked
     * @param which Identifier of which button was clicked
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        // Create result intent and include optional extras
        val result = Intent()
        arguments?.getBundle("extras")?.let { result.putExtras(it) }

        // Find appropriate listener and deliver the result with checkbox state
        when (which) {
            DialogInterface.BUTTON_NEUTRAL -> {
                // The parent fragment is checked before the activity. If neither implements the
                // listener, the click is dropped but the dialog still closes.
                val neutralTarget: ConfirmationDialogWithCheckboxListener? =
                    if (parentFragment is ConfirmationDialogWithCheckboxListener) {
                        parentFragment as ConfirmationDialogWithCheckboxListener
                    } else if (activity is ConfirmationDialogWithCheckboxListener) {
                        activity as ConfirmationDialogWithCheckboxListener
                    } else null
                // The checkbox is read at click time, so the callback sees any toggling the user
                // did after the default was applied.
                neutralTarget?.onNeutralClick(this, checkbox.isChecked, resultCode)
            }

            DialogInterface.BUTTON_NEGATIVE -> {
                val negativeTarget: ConfirmationDialogWithCheckboxListener? =
                    if (parentFragment is ConfirmationDialogWithCheckboxListener) {
                        parentFragment as ConfirmationDialogWithCheckboxListener
                    } else if (activity is ConfirmationDialogWithCheckboxListener) {
                        activity as ConfirmationDialogWithCheckboxListener
                    } else null
                negativeTarget?.onNegativeClick(this, checkbox.isChecked, resultCode)
            }

            DialogInterface.BUTTON_POSITIVE -> {
                val positiveTarget: ConfirmationDialogWithCheckboxListener? =
                    if (parentFragment is ConfirmationDialogWithCheckboxListener) {
                        parentFragment as ConfirmationDialogWithCheckboxListener
                    } else if (activity is ConfirmationDialogWithCheckboxListener) {
                        activity as ConfirmationDialogWithCheckboxListener
                    } else null
                positiveTarget?.onPositiveClick(this, checkbox.isChecked, resultCode)
            }

            else -> {}
        }

        // This runs after the callback, for every button, including when no listener was found.
        dialog.cancel()
    }

    /**
     * Handles cleanup when the dialog's view is destroyed but fragment is retained.
     * Prevents the dialog from dismissing when the device rotates.
     */
    override fun onDestroyView() {
        // Clearing the dismiss message stops the retained dialog from sending its dismiss when the
        // view is torn down on rotation. It applies only while retainInstance is true, which
        // newInstance always sets.
        if (dialog != null && retainInstance) {
            dialog!!.setDismissMessage(null)
        }
        super.onDestroyView()
    }
}
