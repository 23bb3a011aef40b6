/*
 * Wraps a platform ProgressDialog in a fragment that shows a title and message from its arguments.
 * Back presses and outside touches cannot close it; the only way out is an optional Cancel button.
 * onCreate resolves the listener, checking the parent fragment before the activity, and the Cancel
 * button reports to it. showDialog adds the fragment at most once per tag, and dismissIfResumed
 * removes it only while it is resumed.
 */
package com.solnonia.vtlib.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatDialogFragment;

import com.solnonia.vtlib.R;

public class ProgressDialogFragment extends AppCompatDialogFragment {

    /**
     * Stays null when neither the parent fragment nor the activity implements the interface;
     * Cancel then only dismisses the dialog.
     */
    private ProgressResultListener listener;

    public ProgressDialogFragment() { }

    /**
     * hasCancelButton must not be null, because putBoolean unboxes it to a primitive.
     */
    public static ProgressDialogFragment newInstance(String title, String msg, Boolean hasCancelButton) {
        Bundle args = new Bundle();
        ProgressDialogFragment instance = new ProgressDialogFragment();

        args.putBoolean("ARG_HAS_CANCEL_BUTTON", hasCancelButton);
        args.putString("ARG_MESSAGE", msg);
        args.putString("ARG_TITLE", title);
        instance.setArguments(args);

        return instance;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // When the dialog is nested in a fragment that implements the listener, that fragment
        // receives the result even if the activity also implements it.
        if (getParentFragment() instanceof ProgressResultListener) {
            listener = (ProgressResultListener) getParentFragment();
        } else if (getActivity() instanceof ProgressResultListener) {
            listener = (ProgressResultListener) getActivity();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle icicle) {
        boolean hasCancel = getArguments().getBoolean("ARG_HAS_CANCEL_BUTTON");

        android.app.ProgressDialog dialog = new android.app.ProgressDialog(getActivity());
        dialog.setTitle(getArguments().getString("ARG_TITLE", ""));
        dialog.setMessage(getArguments().getString("ARG_MESSAGE", ""));
        // These settings, together with setCancelable(false) in showDialog, leave the Cancel
        // button as the only way for the user to close the dialog.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        if (hasCancel) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), (di, which) -> {
                di.dismiss();
                // The dialog is dismissed first, so the listener never sees it still on screen.
                if (listener != null) {
                    listener.onDialogResult(ProgressDialogFragment.this, which); //which = -2
                }
            });
        }

        return dialog;
    }

    public boolean isDialogShowing() {
        // getDialog returns null before onCreateDialog has run and after the dialog is torn down;
        // both cases count as not showing.
        return getDialog() != null && getDialog().isShowing();
    }
    public void showDialog(FragmentManager fragmentManager) {
        showDialog(fragmentManager, "ProgressDialog");
    }

    public void showDialog(FragmentManager fragmentManager, String tag) {
        Fragment existingFragment = fragmentManager.findFragmentByTag(tag);

        // All three guards must pass. Once a first add under a tag has gone through, a later call
        // with the same tag finds the existing fragment and does nothing.
        if (!isAdded() && existingFragment == null && !isDialogShowing()) {
            setCancelable(false);
            // Allows showing the dialog after the host has saved its state, at the cost of the
            // fragment being lost if that state is restored.
            fragmentManager.beginTransaction().add(this, tag).commitAllowingStateLoss();
        }
    }

    public void dismissIfResumed() {
        // If the fragment is not added and resumed, the call does nothing and the dialog stays.
        if (this.isAdded() && this.isResumed()) {
            this.dismissAllowingStateLoss();
        }
    }

    public interface ProgressResultListener {
        void onDialogResult(DialogFragment fragment, int which);
    }

}
