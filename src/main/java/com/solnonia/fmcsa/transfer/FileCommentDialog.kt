/*
 * Asks the user for a comment on the output file, showing how many characters remain and turning
 * the count red when it reaches zero. OK sends the text to the target fragment through
 * onActivityResult under commentExtraKey and then closes. Cancel closes without sending anything.
 */
package com.solnonia.fmcsa.transfer

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView
import com.solnonia.drivertraq.dialogs.BaseDialogFragment
import com.solnonia.vtlib.R

class FileCommentDialog : BaseDialogFragment(), TextWatcher {

    private var maxLength: Int = 0
    private var defaultTextColor: Int = 0

    private lateinit var charsLeftLabel: TextView
    private lateinit var charsLeftTv: TextView
    private lateinit var commentEditText: EditText

    override fun onCreateDialog(bundle: Bundle?): Dialog {
        val ctx = requireActivity()
        val view = ctx.layoutInflater.inflate(R.layout.dialog_comment_output_file, null)

        // The limit is read from resources and used only to compute the remaining count.
        maxLength = resources.getInteger(R.integer.comment_annotation_max_length)

        charsLeftLabel = view.findViewById(R.id.charsLeftLabel)!!
        charsLeftTv = view.findViewById(R.id.charsLeftTv)!!

        commentEditText = view.findViewById(R.id.fileCommentET)!!
        commentEditText.addTextChangedListener(this)

        // Saved so the counter can return to its normal colour when the remaining count is no
        // longer zero.
        defaultTextColor = charsLeftTv.currentTextColor

        return AlertDialog.Builder(requireContext())
                .setTitle(R.string.transfer_eld_output_file_comment_title)
                .setView(view)
                .setPositiveButton(R.string.ok, null as DialogInterface.OnClickListener?)
                .setNegativeButton(android.R.string.cancel, null as DialogInterface.OnClickListener?)
                .create()
    }

    override fun onStart() {
        super.onStart()

        val alertDialog = dialog as AlertDialog
        val okButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
        // Set here rather than in the builder because getButton is only non-null after the dialog
        // is shown.
        okButton.setOnClickListener { sendResultAndDismiss() }
    }

    private fun sendResultAndDismiss() {
        val comment = commentEditText.text.toString()

        // With no target fragment, the comment is dropped and the dialog simply closes.
        val target = targetFragment
        if (target != null) {
            val bundle = Bundle()
            bundle.putString(commentExtraKey, comment)

            // The target's onActivityResult is called directly with a RESULT_OK intent holding the
            // comment.
            target.onActivityResult(targetRequestCode, Activity.RESULT_OK, Intent().putExtras(bundle))
        }

        dismiss()
    }

    // TextWatcher methods
    override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

    override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
        // For example, with a limit of 100 and 40 characters typed, the counter shows 60.
        val remaining = maxLength - charSequence.length
        // Red only at exactly zero; any other count uses the saved colour.
        val color = if (remaining == 0) Color.RED else defaultTextColor
        charsLeftLabel.setTextColor(color)
        charsLeftTv.setTextColor(color)
        charsLeftTv.text = remaining.toString()
    }

    override fun afterTextChanged(editable: Editable) {}

    companion object {
        val commentExtraKey = "EXTRA_OUTPUT_FILE_COMMENT"
        fun newInstance(): FileCommentDialog {
            return FileCommentDialog()
        }
    }
}
