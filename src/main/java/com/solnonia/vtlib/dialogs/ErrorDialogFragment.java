/*
 * Builds an alert dialog that reports a failed login. The message comes from the arguments set in
 * newInstance, with a stock error string as the fallback. Retry only closes the dialog, while exit
 * also finishes the hosting activity.
 */
package com.solnonia.vtlib.dialogs;

import com.solnonia.vtlib.R;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;


public class ErrorDialogFragment extends AppCompatDialogFragment {

    /**
     * newInstance writes the message under this key and onCreateDialog reads it back, so both must
     * use the same key.
     */
    private static String errorMessageKey = "errorMessage";

    public ErrorDialogFragment() {

    }

    public static ErrorDialogFragment newInstance(String errorMessage) {
        Bundle args = new Bundle();
        args.putString(errorMessageKey, errorMessage);

        ErrorDialogFragment instance = new ErrorDialogFragment();
        instance.setArguments(args);

        return instance;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The fallback is used when the key is absent or holds null, so newInstance(null) shows
        // the stock error string.
        return new AlertDialog
                .Builder(getActivity())
                .setTitle(R.string.error_login_failed)
                .setMessage(getArguments().getString(errorMessageKey, getString(R.string.error_occurred)))
                .setPositiveButton(R.string.retry, (dialog, id) -> {
                    dialog.cancel();
                })
                .setNegativeButton(R.string.exit, (dialog, which) -> {
                    dialog.cancel();
                    // Runs after cancel, so the dialog is closed before the hosting activity is
                    // finished.
                    getActivity().finish();
                })
                .create();

    }

}
