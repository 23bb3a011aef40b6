/*
 * Confirms going off duty, with a positive button labeled certify_now and a cancel button, both
 * handled by onClick. Confirming notifies the hosting activity if it implements Listener, and
 * cancelling shows a toast. Either way a target fragment, if one is set, receives the button code
 * as its result before the dialog is cancelled.
 */
package com.solnonia.drivertraq.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.widget.Toast;

import com.solnonia.vtlib.R;

public class GoOffDutyDialog extends AppCompatDialogFragment implements DialogInterface.OnClickListener {

    public GoOffDutyDialog() {
    }

    public static GoOffDutyDialog newInstance() {
        GoOffDutyDialog fragment = new GoOffDutyDialog();
        Bundle bundle = new Bundle();
        // An empty bundle is attached; this dialog reads no arguments.
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setTitle(getString(R.string.go_off_duty));
        b.setMessage(getString(R.string.confirm_go_off_duty));
        b.setPositiveButton(R.string.certify_now, this);
        b.setNegativeButton(getString(R.string.cancel), this);
        return b.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case -2:
                Toast.makeText(getActivity(), getString(R.string.user_canceled), Toast.LENGTH_SHORT).show();
                break;
            case -1:
                if (getActivity() instanceof Listener) {
                    ((Listener) getActivity()).onConfirmed(this);
                }
                break;
            default:
                break;
        }
        // The button code is passed as resultCode, so the target receives -1 for confirm and -2
        // for cancel.
        if (getTargetFragment() != null) {
            Intent intent = new Intent();
            getTargetFragment().onActivityResult(getTargetRequestCode(), which, intent);
        }
        dialog.cancel();
    }

    public interface Listener {
        void onConfirmed(DialogFragment dialog);
    }
}
