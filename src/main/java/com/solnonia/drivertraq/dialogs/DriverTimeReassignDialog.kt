/*
 * Lets the user either edit the note on one driver history record or hand that record's driving
 * time to one of its co-drivers. onCreateDialog loads the record by the id that newInstance stores
 * in the arguments, fills a spinner with a "no driver" entry followed by the co-driver names, and
 * pre-fills the note. onStart installs the button handlers. Choosing a co-driver opens a
 * ConfirmDialog targeted back at this fragment, and its OK result reaches onActivityResult, which
 * performs the swap. Both the note path and the swap path save through ConnectionEventWriter, show
 * a toast and dismiss.
 */
package com.solnonia.drivertraq.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast
import com.solnonia.drivertraq.certify.ClickGuard
import com.solnonia.hos.model.IDriverHistory
import com.solnonia.hos.model.impl.RecordOrigin
import com.solnonia.hos.model.impl.RecordStatus
import com.solnonia.vtlib.R
import com.solnonia.vtlib.commands.ConnectionEventWriter
import com.solnonia.vtlib.dialogs.ConfirmDialog

class DriverTimeReassignDialog : BaseDialogFragment() {

    /**
     * Identifies the confirmation dialog's result when it comes back in onActivityResult.
     */
    private val requestCode = 1

    private lateinit var driverHistory: IDriverHistory

    private lateinit var noteEditText: EditText
    /**
     * The chosen co-driver index is stored under this key in the confirm dialog's arguments and
     * read back from the result Intent.
     */
    private val selectedCoDriverIndexKey = "selectedCoDriverIndex"
    /**
     * coDriverIds and coDriverNames are parallel lists, so one index picks the same co-driver's id
     * and name.
     */
    private lateinit var coDriverIds: List<Long>
    private lateinit var coDriverNames: List<String>
    private lateinit var coDriversSpinner: Spinner

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = requireActivity()
        val inflater = activity.layoutInflater
        val dialogView =
            inflater.inflate(R.layout.dialog_reassign_driving_time, null)

        val args = arguments ?: throw IllegalArgumentException("historyId argument required")
        val historyId = args.getLong(ARGS_HISTORY_ID)
        // Throws if no history record exists for the id.
        driverHistory = getHosAlgorithm().getHistoryById(historyId)!!
        coDriverIds = driverHistory.coDriverUserIds
        coDriverNames = driverHistory.coDriverUsernames

        coDriversSpinner = dialogView.findViewById(R.id.co_drivers)
        // Until co-drivers are added, the spinner holds only the placeholder at position 0 and
        // stays disabled.
        coDriversSpinner.isEnabled = false
        val items = ArrayList<String>()
        items.add(0, getString(R.string.scd_no_driver))
        val spinnerAdapter = ArrayAdapter(
            activity,
            R.layout.lesspadding_spinner_item,
            items
        )
        coDriversSpinner.adapter = spinnerAdapter

        noteEditText = dialogView.findViewById(R.id.noteET)
        noteEditText.setText(driverHistory.note)

        val dialogBuilder = AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.rdt_dialog_title))
            .setView(dialogView)
            .setPositiveButton(R.string.ok, null)
            .setNegativeButton(android.R.string.cancel, null)

        // Names are appended after the placeholder, so spinner position p maps to co-driver index
        // p - 1; for example, position 2 is index 1.
        if (coDriverIds.isNotEmpty()) {
            items.addAll(coDriverNames)
            spinnerAdapter.notifyDataSetChanged()
            coDriversSpinner.isEnabled = true
        }

        return dialogBuilder.create()
    }

    override fun onStart() {
        super.onStart()

        val dialog = dialog as AlertDialog?

        if (dialog != null) {
            val positiveButton: Button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            val negativeButton: Button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            // The handler is set here, after the dialog is shown, instead of through the builder,
            // so that a failed validation does not close the dialog.
            positiveButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    if (ClickGuard.isDoubleClick()) return
                    //check if they are trying to save a note
                    val note = noteEditText.text.toString()
                    // The trim strips spaces and control characters. A note of 1 to 3 characters
                    // is rejected ("ab " trims to length 2), while an empty note is accepted.
                    val len = note.trim { it <= ' ' }.length
                    if (len in 1..3) {
                        noteEditText.error =
                            getString(R.string.scd_note_char_limit_error)
                        return
                    }

                    val codriverSpinnerPos = coDriversSpinner.selectedItemPosition
                    // Position 0 is the placeholder, so any other position means a co-driver was
                    // picked.
                    if (codriverSpinnerPos - 1 != -1) {
                        //means they are trying to assign a codriver, try to get confirmation
                        val args = Bundle()
                        args.putInt(selectedCoDriverIndexKey, codriverSpinnerPos - 1)
                        val confirmDialog = ConfirmDialog.newInstance(
                            getString(R.string.rdt_dialog_title),
                            getString(R.string.rdt_confirmation_message),
                            args
                        )
                        // Setting the target fragment with requestCode routes the confirm dialog's
                        // result to this fragment's onActivityResult.
                        confirmDialog.setTargetFragment(
                            this@DriverTimeReassignDialog,
                            requestCode
                        )

                        val fm = requireFragmentManager()
                        confirmDialog.show(fm, null)
                    } else {
                        saveNote()
                    }
                }
            })
            negativeButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    this@DriverTimeReassignDialog.dismiss()
                }
            })
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            this.requestCode -> {
                // Any result other than OK leaves this dialog open and unchanged.
                if (resultCode == Activity.RESULT_OK) {
                    val selectedCoDriverIndex = data!!.getIntExtra(selectedCoDriverIndexKey, -1)
                    reassignDrivingTime(selectedCoDriverIndex)
                }
            }

            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Writes the record only when the trimmed note differs from the stored one, but dismisses
     * either way.
     */
    private fun saveNote() {
        val note = noteEditText.text.toString().trim { it <= ' ' }

        if (note != driverHistory.note) {
            driverHistory.note = note

            val eventWriter = ConnectionEventWriter(userSession)
            eventWriter.saveHistory(driverHistory)

            Toast.makeText(
                activity,
                getString(R.string.alert_modified_exiting_event),
                Toast.LENGTH_SHORT
            ).show()
        }
        dismiss()
    }

    /**
     * Swaps the record's driver with the chosen co-driver. For example, with driver A and
     * co-drivers [B, C], choosing index 1 gives driver C and co-drivers [A, B].
     */
    private fun reassignDrivingTime(selectedCoDriverIndex: Int) {
        val note = noteEditText.text.toString().trim { it <= ' ' }
        val coDriverId = coDriverIds[selectedCoDriverIndex]
        val coDriverName = coDriverNames[selectedCoDriverIndex]
        val codriverIds = driverHistory.coDriverUserIds.toMutableList()
        val codriverNames = driverHistory.coDriverUsernames.toMutableList()

        //swap driver with the selected co-driver
        codriverIds.remove(coDriverId)
        // Removal is by value, so only the first matching id and the first matching name are
        // removed.
        codriverNames.remove(coDriverName)
        codriverIds.add(0, driverHistory.driverRefId)
        codriverNames.add(0, driverHistory.username)
        driverHistory.coDriverUserIds = codriverIds
        driverHistory.coDriverUsernames = codriverNames
        driverHistory.driverRefId = coDriverId
        driverHistory.username = coDriverName
        // The record is marked as driver-originated with status InactiveChangeRequested before it
        // is saved with the current note.
        driverHistory.recordOrigin = RecordOrigin.Driver
        driverHistory.recordStatus = RecordStatus.InactiveChangeRequested
        driverHistory.note = note

        val eventWriter = ConnectionEventWriter(userSession)
        eventWriter.saveHistory(driverHistory)

        val message =
            getString(R.string.alert_driving_time_reassigned_format)
        Toast.makeText(
            activity,
            String.format(message, coDriverName),
            Toast.LENGTH_SHORT
        ).show()
        dismiss()
    }

    companion object {

        private const val ARGS_HISTORY_ID = "historyId"

        /**
         * Builds the dialog with the history id that onCreateDialog requires in its arguments.
         */
        fun newInstance(historyId: Long): DriverTimeReassignDialog {
            val bundle = Bundle()
            bundle.putLong(ARGS_HISTORY_ID, historyId)

            val fragment = DriverTimeReassignDialog()
            fragment.arguments = bundle

            return fragment
        }
    }
}
