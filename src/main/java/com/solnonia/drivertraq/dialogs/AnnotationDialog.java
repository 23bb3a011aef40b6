/*
 * Lets the driver view and change the note on one driver history event. The event is identified by
 * the id passed to newInstance and looked up through the HOS algorithm when the dialog is built.
 * Pressing OK runs saveNote, which checks the trimmed text and writes an updated copy of the event
 * through ConnectionEventWriter.
 */
package com.solnonia.drivertraq.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.solnonia.hos.model.IDriverHistory;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.commands.ConnectionEventWriter;
import com.solnonia.vtlib.dialogs.ErrorMessageDialog;
import com.solnonia.vtlib.model.impl.DriverHistory;
import com.solnonia.vtlib.util.LocalizedStrings;

/**
 * Dialog used to allow the driver to annotate log items
 */
public class AnnotationDialog extends BaseDialogFragment implements DialogInterface.OnClickListener {

    private EditText noteEditText;
    /**
     * Loaded in onCreateDialog; saveNote compares the new note against it and builds the modified
     * copy from it.
     */
    private IDriverHistory driverHistory;

    public AnnotationDialog() {
    }

    public static AnnotationDialog newInstance(long historyId) {
        Bundle args = new Bundle();
        args.putLong("historyId", historyId);

        AnnotationDialog fragment = new AnnotationDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View annotationView = getActivity().getLayoutInflater().inflate(R.layout.dialog_annotation, null);
        long historyId = getArguments().getLong("historyId");
        // The id is looked up each time the dialog is created, so a recreated dialog reloads the
        // event's current note.
        driverHistory = getHosAlgorithm().getHistoryById(historyId);

        noteEditText = (EditText) annotationView.findViewById(R.id.noteET);
        noteEditText.setText(driverHistory.getNote());
        String titleTemplate = getString(R.string.aod_title_format);
        // The event type's label key and label are both passed to LocalizedStrings, and the result
        // fills the aod_title_format template.
        String title = LocalizedStrings.getString(getAppContext(), driverHistory.getEventType().getLabelKey(),
                driverHistory.getEventType().getLabel());

        return new AlertDialog.Builder(getActivity())
            .setTitle(String.format(titleTemplate, title))
            .setView(annotationView)
            .setPositiveButton(R.string.ok, this)
            .setNegativeButton(android.R.string.cancel, null)
            .create();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // OK
        if (which == DialogInterface.BUTTON_POSITIVE) {
            saveNote();
        }
    }

    private void saveNote() {
        String note = noteEditText.getText().toString().trim();

        // Notes of 1 to 3 characters are rejected with an error dialog. An empty note passes, so
        // clearing a note is allowed: "ab" shows the error, while "" replacing "abcd" writes an
        // empty note.
        if (note.length() > 0 && note.length() < 4) {
            ErrorMessageDialog.newInstance(
                getString(R.string.scd_note_char_limit_error)).show(requireFragmentManager(), "ErrorDialog"
            );
        } else if (!note.equals(driverHistory.getNote())) {
            DriverHistory.Builder builder = new DriverHistory.Builder(driverHistory).withNote(note);
            (new ConnectionEventWriter(getUserSession())).write(builder.build());
            Toast.makeText(getActivity(), getString(R.string.alert_modified_event_note), Toast.LENGTH_SHORT).show();
        }
    }
}
