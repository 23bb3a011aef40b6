/*
 * Lists DVIR forms from an adapter supplied by the caller and reports the choice: tapping a row
 * calls the listener with that adapter's form, its position and the anchor view, then dismisses.
 * Every dismissal, whether by a pick or by cancel, also notifies the listener. The adapter,
 * listener and anchor live only in fields, and the fragment retains its instance so they survive
 * configuration changes.
 */
package com.solnonia.drivertraq.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.solnonia.drivertraq.dvir.DvirFormArrayAdapter;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.model.impl.DvirForm;

public class FormSelectionDialog extends AppCompatDialogFragment implements AdapterView.OnItemClickListener {

    /**
     * After a pick the listener gets onFormSelected first and then, through dismiss,
     * onFormListDismissed.
     */
    public interface FormSelectionListener {
        void onFormSelected(DvirForm form, int position, View anchorView);
        void onFormListDismissed(DialogInterface dialog, View anchorView);
    }

    private DvirFormArrayAdapter formsAdapter;
    private FormSelectionListener listener;
    /**
     * Never read by the dialog itself; it is only handed back in both listener calls so the caller
     * can tell which view opened the list.
     */
    private View anchorView;

    /**
     * The adapter is held only in a field, not in the arguments. The instance retained in onAttach
     * keeps it across configuration changes; after the process is killed it is gone (onCreate).
     */
    public static FormSelectionDialog newInstance(DvirFormArrayAdapter adapter, String title) {
        Bundle args = new Bundle();
        FormSelectionDialog dialog = new FormSelectionDialog();
        args.putString("dialog_title", title);

        dialog.setFormsAdapter(adapter);
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * The setters return this for chaining; like the adapter, the listener and anchor are not
     * saved in the arguments.
     */
    public FormSelectionDialog setFormsAdapter(DvirFormArrayAdapter adapter) {
        this.formsAdapter = adapter;
        return this;
    }

    public FormSelectionDialog setListener(FormSelectionListener listener) {
        this.listener = listener;
        return this;
    }

    public FormSelectionDialog setAnchorView(View anchorView) {
        this.anchorView = anchorView;
        return this;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Retaining the instance keeps the adapter, listener and anchor fields across rotation.
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored after the process was killed, the dialog has no adapter to list, so it closes
        // without building a dialog.
        if (formsAdapter == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_form_selection, null);
        String title = getArguments().getString("dialog_title");
        ListView formList = (ListView) view.findViewById(R.id.lvForms);
        // Selection is switched on in the adapter before the ListView gets it.
        formsAdapter.setSelectionEnabled(true);
        formList.setAdapter(formsAdapter);
        formList.setOnItemClickListener(this);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AppBaseTheme_Dialog_HosRecap);

        dialogBuilder
                .setTitle(title)
                .setView(view)
                .setNegativeButton(R.string.cancel, null);

        return dialogBuilder.create();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With no listener a tap simply closes the list.
        if (listener != null)
            listener.onFormSelected(formsAdapter.getForm(position), position, anchorView);

        dismiss();
    }

    @Override
    public void onDestroyView() {
        // Clearing the dismiss message keeps the retained dialog's teardown on a configuration
        // change from dismissing the fragment itself.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);

        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs for both cancel and item picks, before the framework's own dismiss handling.
        if (listener != null)
            listener.onFormListDismissed(dialog, anchorView);


        super.onDismiss(dialog);
    }
}
