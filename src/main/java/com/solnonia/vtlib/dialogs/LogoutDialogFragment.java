/*
 * Asks the user to confirm logging out of one account, and can offer a checkbox to also go off
 * duty. On confirmation, the account is wrapped in a one-element list and sent with the checkbox
 * state to the hosting activity, but only if that activity implements LogoutConfirmListener. The
 * arguments hold the account and a hidden flag that is checked on every resume.
 */
package com.solnonia.vtlib.dialogs;

import com.solnonia.vtlib.R;

import android.accounts.Account;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.solnonia.drivertraq.dialogs.BaseDialogFragment;
import com.solnonia.hos.model.impl.EventType;

import java.util.ArrayList;

public class LogoutDialogFragment extends BaseDialogFragment {

    private static final String ARG_ACCOUNT = "account";
    /**
     * newInstance always stores false here, so onResume hides the dialog only when this argument
     * has been set to true.
     */
    private static final String ARG_IS_HIDDEN = "isHidden";

    /**
     * Kept as a field so the positive-button lambda can read the checkbox state long after
     * onCreateDialog returns.
     */
    private CheckBox createOffDutyOnLogout;

    public LogoutDialogFragment() {
    }

    public static LogoutDialogFragment newInstance(Account account) {

        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_HIDDEN, false);
        args.putParcelable(ARG_ACCOUNT, account);

        LogoutDialogFragment instance = new LogoutDialogFragment();
        instance.setArguments(args);

        return instance;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
    }

    @Override
    public void onResume() {
        super.onResume();

        // This runs on every resume, so a dialog flagged as hidden is hidden again each time the
        // fragment returns to the foreground.
        if (getArguments().getBoolean(ARG_IS_HIDDEN)) {
            getDialog().hide();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle icicle) {

        View launchContentView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_logout, null);
        createOffDutyOnLogout = (CheckBox) launchContentView.findViewById(R.id.cb_logout_go_off_duty);
        // The box always starts unchecked; if it stays hidden, isChecked later reports false.
        createOffDutyOnLogout.setChecked(false);

        // The box is made visible only when the preference is on and the current history event is
        // not already OffDuty. Otherwise it keeps the visibility set in the layout.
        if (getUserPreferenceUtil().isOffDutyOnLogoutEnabled() && getHosAlgUpdateManager().getHosAlgorithm().getCurrentHistory().getEventType() != EventType.OffDuty) {
            createOffDutyOnLogout.setVisibility(View.VISIBLE);
        }

        return
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.logout))
                        .setView(launchContentView)
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.logout), (dialog, id) -> {
                            // If the activity does not implement the listener, confirming only
                            // dismisses the dialog and nothing is logged out.
                            if (getActivity() instanceof LogoutConfirmListener) {
                                Account account = getArguments().getParcelable(ARG_ACCOUNT);
                                // The listener takes a list, so the single account from the
                                // arguments is wrapped in a one-element list.
                                ArrayList<Account> accounts = new ArrayList<>();
                                accounts.add(account);
                                ((LogoutConfirmListener)getActivity()).onLogoutConfirm(LogoutDialogFragment.this, accounts, createOffDutyOnLogout.isChecked());
                            }

                            // Unlike plain dismiss, this does not throw if the activity has
                            // already saved its state by the time the click is handled.
                            dismissAllowingStateLoss();
                        })
                        .setNegativeButton(getString(R.string.cancel), (dialog, id) -> {
                            dismiss();
                        })
                        .create();

    }

    public interface LogoutConfirmListener {

        void onLogoutConfirm(DialogFragment fragment, ArrayList<Account> logoutAccounts, boolean createOffDuty);
    }
}
