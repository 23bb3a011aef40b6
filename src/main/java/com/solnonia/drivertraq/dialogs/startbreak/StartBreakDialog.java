/*
 * Builds the start-break dialog from a layout, hands itself to the injected presenter, and sends
 * button clicks on to it. The presenter fills the spinner and sets the alarm switch while the
 * dialog is being created. Start passes the chosen position, its label and the switch state to the
 * presenter, which returns the result to the target fragment. Cancel goes through the presenter
 * and back to cancelDialog.
 */
package com.solnonia.drivertraq.dialogs.startbreak;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Switch;

import com.solnonia.drivertraq.dialogs.BaseDialogFragment;
import com.solnonia.hos.model.impl.Country;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.di.component.AppComponent;

import kotlin.NoWhenBranchMatchedException;

public final class StartBreakDialog extends BaseDialogFragment implements StartBreakContract.View {

    /**
     * Shared creator of instances; its constructor is private, so this field holds the only one.
     */
    public static final Factory factory = new Factory();

    /**
     * Set by the component's inject call in injectComponent; it must be non-null before
     * onCreateDialog reaches attachView.
     */
    public StartBreakContract.Presenter presenter;
    private Switch alarmSwitch;
    private Button cancelButton;
    private Button startBreakButton;
    private Spinner spinnerBreaks;

    public final StartBreakContract.Presenter getPresenter() {
        return presenter;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_start_break, null);
        spinnerBreaks = (Spinner) view.findViewById(R.id.spinnerBreaks);
        alarmSwitch = (Switch) view.findViewById(R.id.alarmSwitch);
        startBreakButton = (Button) view.findViewById(R.id.startBreakBtn);
        cancelButton = (Button) view.findViewById(R.id.cancelBtn);
        // Must come after the lookups above, because attachView at once calls showBreakOptions and
        // enableAlarm or disableAlarm, which use spinnerBreaks and alarmSwitch.
        presenter.attachView(this);
        return new AlertDialog.Builder(requireContext()).setView(view).create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog is null when no dialog exists, and then no listeners are set.
        final AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog == null) {
            return;
        }
        startBreakButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ArrayAdapter item ids are positions, so breakId is the index in the country's
                // option array (the third entry gives 2), and the label text becomes the note.
                getPresenter().onStartBreak(spinnerBreaks.getSelectedItemId(), spinnerBreaks.getSelectedItem().toString(), alarmSwitch.isChecked());
                dialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No dismiss here; the presenter answers by calling cancelDialog.
                getPresenter().onCancel();
            }
        });
    }

    // region override
    @Override
    public void cancelDialog() {
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.cancel();
        }
    }

    @Override
    public void showBreakOptions(Country country) {
        int resId;
        switch (country) {
            case Canada:
                resId = R.array.hos_start_break_canada_options;
                break;
            case Mexico:
                resId = R.array.hos_start_break_usa_options;
                break;
            case USA:
                resId = R.array.hos_start_break_usa_options;
                break;
            default:
                // Reached for any Country value other than these three; Mexico shares the USA
                // list, as it shares the USA durations in the presenter.
                throw new NoWhenBranchMatchedException();
        }
        // Create the array adapter
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), resId,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerBreaks.setAdapter(adapter);
    }

    @Override
    public void disableAlarm() {
        alarmSwitch.setChecked(false);
    }

    @Override
    public void enableAlarm() {
        alarmSwitch.setChecked(true);
    }

    @Override
    public void finishWithResult(Intent data) {
        // Only a target fragment gets the result, with its request code; with none set, the chosen
        // break goes nowhere.
        Fragment targetFragment = getTargetFragment();
        if (targetFragment != null) {
            targetFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
        }
    }

    @Override
    protected void injectComponent(AppComponent applicationComponent) {
        // Builds a component with this dialog as its view and injects into it, which fills
        // presenter.
        applicationComponent.startBreakComponentBuilder().view(this).build().inject(this);
    }
    // endregion

    public static final class Factory {

        private Factory() {
        }

        public final StartBreakDialog create() {
            return new StartBreakDialog();
        }
    }
}
