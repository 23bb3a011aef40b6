/*
 * Shows a text field with a title, a hint and some starting text. Either button reports to the
 * target fragment's onActivityResult, using the target request code and the button id as the
 * result code. The result intent always carries the caller's extras, and OK adds the entered text
 * and the original value. setTargetFragment must have been called before a button is pressed.
 */
package com.solnonia.vtlib.dialogs;

import com.solnonia.vtlib.R;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.solnonia.drivertraq.dialogs.BaseDialogFragment;

public class TextInputDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {

    /**
     * Captured in onCreateDialog so that onClick can report it as old_value next to the edited
     * text.
     */
    private String originalText;
    private EditText inputField;

    public TextInputDialogFragment() {
        super();
    }

    public static TextInputDialogFragment newInstance(String title, String hint, String oldText, Bundle extras) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("hint", hint);
        args.putString("text", oldText);
        // Defaults to an empty bundle so that putExtras in onClick always receives a non-null
        // bundle.
        args.putBundle("extras", extras != null ? extras : new Bundle());

        TextInputDialogFragment instance = new TextInputDialogFragment();
        instance.setArguments(args);

        return instance;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString("title");
        String hint = getArguments().getString("hint");
        originalText = getArguments().getString("text");

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_text_input, null);
        inputField = (EditText) view.findViewById(R.id.edit_text);
        inputField.setHint(hint);
        inputField.setText(originalText);

        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setNegativeButton(R.string.cancel, this)
                .setPositiveButton(R.string.ok, this)
                .setView(view)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent();

        // which is BUTTON_POSITIVE (-1) for OK and BUTTON_NEGATIVE (-2) for Cancel. The receiver
        // should compare against these constants: -1 happens to equal Activity.RESULT_OK, but -2
        // is not RESULT_CANCELED (0). Cancel sends only the extras.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            intent.putExtra("text", inputField.getText().toString());
            intent.putExtra("old_value", originalText);
        }

        // Extras are copied after the text keys, so an extras entry named text or old_value
        // overwrites the value set above.
        intent.putExtras(getArguments().getBundle("extras"));

        // Throws if no target fragment was set, because getTargetFragment then returns null.
        this.getTargetFragment().onActivityResult(getTargetRequestCode(), which, intent);
    }

}
