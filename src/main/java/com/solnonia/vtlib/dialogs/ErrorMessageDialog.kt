/*
 * A dialog fragment that keeps its message in the fragment arguments, so the text is read back
 * from them each time the dialog is built, including after the fragment is recreated.
 */
package com.solnonia.vtlib.dialogs

import android.app.Dialog
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatDialogFragment
import com.solnonia.vtlib.R

/**
 * The app's one generic error dialog: an error title, the given message and an OK button.
 */
class ErrorMessageDialog : AppCompatDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.error)
            .setMessage(arguments?.getString(ARG_MESSAGE))
            .setPositiveButton(R.string.ok, null)
            .create()
    }

    companion object {
        private const val ARG_MESSAGE = "ARG_MESSAGE"

        @JvmStatic
        fun newInstance(message: String?): ErrorMessageDialog {
            val dialog = ErrorMessageDialog()
            // The message is stored in arguments rather than a field because arguments outlive
            // recreation; a null message is stored as is and setMessage then receives null.
            dialog.arguments = Bundle().apply { putString(ARG_MESSAGE, message) }
            return dialog
        }
    }
}
