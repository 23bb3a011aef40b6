/*
 * Builds a single-choice dialog of account names from a sorted copy of the app state's logged-in
 * sessions, with the row of the first foreground session preselected. Taps reach two Function2
 * objects made in the constructor, each wrapped in a FunctionClickListener. A tap on any other row
 * opens DriverAuthenticationDialog with this fragment as listener and target. That dialog then
 * calls back onAuthenticated, which switches the active account, or onAccountNotFound, which
 * closes this chooser. findLoggedInIndex reads loggedInSessions, so it depends on onCreateDialog
 * having filled that list first.
 */
package com.solnonia.drivertraq.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.model.IUserSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Lists the logged-in driver sessions, with the first foreground session checked. Choosing another
 * driver opens an authentication dialog, and the switch happens only after that driver
 * authenticates.
 */
public final class ChooseDriverDialog extends BaseDialogFragment implements DriverAuthenticationDialog.OnAuthenticationListener, DriverAuthenticationDialog.OnAccountNotFoundListener {

    /**
     * Factory's constructor is private, so outside code gets new dialogs only through this shared
     * instance.
     */
    public static final ChooseDriverDialog.Factory factory = new ChooseDriverDialog.Factory();
    /**
     * Sorted copy filled in onCreateDialog; adapter rows are added in the same order, so a row
     * position is also an index into this list.
     */
    private List<? extends IUserSession> loggedInSessions;
    private ArrayAdapter<String> arrayAdapter;
    /**
     * Handles the negative button; it dismisses only when which is -2, the value of
     * DialogInterface.BUTTON_NEGATIVE.
     */
    private final Function2<DialogInterface, Integer, Unit> cancelListener;
    /**
     * Handles row taps, where which is the tapped row's position.
     */
    private final Function2<DialogInterface, Integer, Unit> chooseListener;

    public ChooseDriverDialog() {
        final class CancelClickListener implements Function2<DialogInterface, Integer, Unit> {
            @Override
            public Unit invoke(DialogInterface dialogInterface, Integer which) {
                if (which == -2) {
                    dismiss();
                }
                return Unit.INSTANCE;
            }
        }
        cancelListener = new CancelClickListener();
        final class ChooseDriverClickListener implements Function2<DialogInterface, Integer, Unit> {
            @Override
            public Unit invoke(DialogInterface dialog, Integer which) {
                // Tapping the driver who is already in the foreground does nothing.
                if (which != findLoggedInIndex()) {
                    boolean hide;
                    Bundle arguments = getArguments();
                    // Missing arguments or a missing key both count as false.
                    if (arguments != null && arguments.getBoolean("HIDE_MAKE_DRIVER", false)) {
                        hide = true;
                    } else {
                        hide = false;
                    }

                    boolean hideMakeDriver = hide;
                    // Keep the current driver checked until the new one has authenticated
                    ((AlertDialog) dialog).getListView().setItemChecked(findLoggedInIndex(), true);
                    // The auth dialog gets the account name shown at the tapped row and reports
                    // back through this fragment's listener methods.
                    DriverAuthenticationDialog dialogInvite = DriverAuthenticationDialog.Companion.newInstance(arrayAdapter.getItem(which), hideMakeDriver)
                            .setListener(ChooseDriverDialog.this);
                    dialogInvite.setTargetFragment(ChooseDriverDialog.this, 0);
                    FragmentManager fragmentManager = requireFragmentManager();
                    dialogInvite.show(fragmentManager, "SwitchDriverAuthenticationDialog");
                }
                return Unit.INSTANCE;
            }
        }
        this.chooseListener = new ChooseDriverClickListener();
    }

    /**
     * Returns the position of the first foreground session, or -1 if there is none. A -1 leaves no
     * entry checked in the list.
     */
    private final int findLoggedInIndex() {
        // Throws NullPointerException if called before onCreateDialog has set loggedInSessions.
        List<? extends IUserSession> sessions = loggedInSessions;
        int index = 0;
        for (IUserSession session : sessions) {
            if (session.isForeground()) {
                return index;
            }
            index++;
        }
        // Example: sessions [A background, B foreground] give 1. If every session is in the
        // background, the result is -1.
        index = -1;
        return index;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Copies the list so that sorting does not reorder the app state's list; the sort uses
        // IUserSession's natural ordering.
        loggedInSessions = new ArrayList<>(getAppState().getLoggedInSessions());
        Collections.sort(loggedInSessions);
        arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.select_dialog_singlechoice);

        for (IUserSession session : loggedInSessions) {
            // Passing one name to addAll adds exactly one row per session.
            arrayAdapter.addAll(session.getVtAccount().getAccountName());
        }

        // -1 leaves every row unchecked.
        int selectedIndex = findLoggedInIndex();
        AlertDialog.Builder builder = (new AlertDialog.Builder(requireContext())).setTitle((CharSequence) getString(R.string.choose_driver));
        builder.setSingleChoiceItems((ListAdapter) arrayAdapter, selectedIndex, new FunctionClickListener(chooseListener));
        builder.setNegativeButton(android.R.string.cancel, new FunctionClickListener(cancelListener));
        AlertDialog dialog = builder.create();
        return (Dialog) dialog;
    }

    @Override
    public void onAccountNotFound(String accountName) {
        // The auth dialog could not find the chosen account, so the chooser closes without
        // switching.
        dismiss();
    }

    @Override
    public void onAuthenticated(String accountName, DriverAuthenticationDialog dialogInviteDriver, boolean makePrimary) {
        // makePrimary is passed through unchanged from the auth dialog.
        getAppState().switchActiveAccount(accountName, makePrimary);
    }

    public static final class Factory {
        private Factory() {
        }

        /**
         * The flag is stored in the arguments and later read by chooseListener, which hands it to
         * the auth dialog.
         */
        public final ChooseDriverDialog newInstance(boolean hideMakeDriver) {
            Bundle args = new Bundle();
            args.putBoolean("HIDE_MAKE_DRIVER", hideMakeDriver);
            ChooseDriverDialog fragment = new ChooseDriverDialog();
            fragment.setArguments(args);
            return fragment;
        }

        // Uses false for hideMakeDriver when bit 0 of the mask is set
        public static ChooseDriverDialog newInstance$default(ChooseDriverDialog.Factory factory, boolean hideMakeDriver, int mask, Object marker) {
            if ((mask & 1) != 0) {
                hideMakeDriver = false;
            }

            return factory.newInstance(hideMakeDriver);
        }
    }
}
