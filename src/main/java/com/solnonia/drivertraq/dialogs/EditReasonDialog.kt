/*
 * Shows a dialog that cannot be cancelled, with a text field, and hands back the typed reason when
 * OK is pressed. onCreateDialog inflates the layout and sends both buttons to onClick, which
 * ignores Cancel. The reason goes to one receiver only: the target fragment through
 * onActivityResult, otherwise the listener given to setListener, otherwise the hosting activity if
 * it implements EditReasonDialogListener. newInstance marks the fragment retained, and
 * onDestroyView depends on that flag.
 */
package com.solnonia.drivertraq.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.widget.EditText
import com.solnonia.vtlib.R

class EditReasonDialog : BaseDialogFragment(), DialogInterface.OnClickListener {

    private lateinit var editReasonET: EditText
    private var listener: EditReasonDialogListener? = null

    interface EditReasonDialogListener {
        fun onReasonEntered(reason: String)
    }

    fun setListener(listener: EditReasonDialogListener) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = requireActivity().layoutInflater.inflate(R.layout.dialog_note_reasons, null)
        editReasonET = view.findViewById(R.id.editReasonET)

        // Both the fragment and the builder are made non-cancelable, so Back and touches outside
        // do nothing and only the two buttons close the dialog.
        isCancelable = false
        return AlertDialog.Builder(requireContext())
                .setTitle(appContext.getString(R.string.enter_reason))
                .setView(view)
                .setPositiveButton(R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, this)
                .setCancelable(false)
                .create()
    }

    override fun onClick(dialog: DialogInterface?, which: Int) {
        if (which == DialogInterface.BUTTON_POSITIVE) {

            val enterredText = editReasonET.text.toString()

            if (targetFragment != null) {
                val intent = Intent().apply {
                    putExtra("EXTRA_EDIT_REASON", enterredText)
                }

                // The result code is which, here BUTTON_POSITIVE (-1), which has the same value as
                // Activity.RESULT_OK. The reason travels in the EXTRA_EDIT_REASON extra.
                targetFragment!!.onActivityResult(targetRequestCode, which, intent)

            } else if (listener != null) {
                listener!!.onReasonEntered(enterredText)
            } else if (activity is EditReasonDialogListener) {
                (activity as EditReasonDialogListener).onReasonEntered(enterredText)
            }
        }
    }

    override fun onDestroyView() {
        // Keep a retained dialog from being dismissed when its view is destroyed
        if (retainInstance) {
            dialog?.setDismissMessage(null)
        }

        super.onDestroyView()
    }

    companion object {

        fun newInstance(): EditReasonDialog {
            val f = EditReasonDialog()
            f.retainInstance = true
            return f
        }
    }
}
