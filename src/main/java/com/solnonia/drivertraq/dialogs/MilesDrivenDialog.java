/*
 * Lets the user view and edit six rows of per-state values (code, state, loaded, empty, routed,
 * fuel) for one calendar date. They are stored as string fields in that date's driver daily.
 * onAttach resolves the date from the "editDate" argument and falls back to today from the HOS
 * algorithm. onCreateDialog then finds each row's EditTexts by building resource id names from a
 * prefix plus the row number, fills them from the daily's field map, and sums the loaded and empty
 * values into two total fields. Any text change in a loaded or empty field triggers a full
 * recount. OK writes all 36 row fields back onto the daily and passes it to
 * DriverDailyManager.updateDaily.
 */
package com.solnonia.drivertraq.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.solnonia.hos.model.IDriverDaily;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.util.DriverDailyManager;

import java.util.Map;

import kotlin.text.StringsKt;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * Displays a dialog allowing user to enter miles driven by state
 */
public final class MilesDrivenDialog extends BaseDialogFragment
        implements DialogInterface.OnClickListener, TextWatcher {

    /**
     * Each prefix serves as both a view id name and a field key once the row number is appended.
     * For example, "etLoaded" with row 3 becomes "etLoaded3".
     */
    private final String codePrefix;
    private final String statePrefix;
    private final String loadedPrefix;
    private final String emptyPrefix;
    private final String routedPrefix;
    private final String fuelPrefix;
    /**
     * Row i lives at array index i - 1. The layout is expected to define an id for every prefix
     * with suffixes 1 through rowCount.
     */
    private final int rowCount;
    private final EditText[] codeFields;
    private final EditText[] stateFields;
    private final EditText[] loadedFields;
    private final EditText[] emptyFields;
    private final EditText[] routedFields;
    private final EditText[] fuelFields;
    /**
     * Assigned in onAttach and used only when OK is pressed.
     */
    private DriverDailyManager driverDailyUtil;
    /**
     * Running sums that addRowTotals only adds to; a full recount must zero them first, as
     * onTextChanged does.
     */
    private long loadedTotal;
    private long emptyTotal;
    private EditText loadedTotalEdit;
    private EditText emptyTotalEdit;
    /**
     * Set in onAttach, which the fragment lifecycle runs before onCreateDialog and before any
     * button click.
     */
    private LocalDate editDate;

    public static final Companion Companion = new Companion();

    public MilesDrivenDialog() {
        codePrefix = "etCode";
        statePrefix = "etState";
        loadedPrefix = "etLoaded";
        emptyPrefix = "etEmpty";
        routedPrefix = "etRouted";
        fuelPrefix = "etFuel";
        rowCount = 6;
        codeFields = new EditText[rowCount];
        stateFields = new EditText[rowCount];
        loadedFields = new EditText[rowCount];
        emptyFields = new EditText[rowCount];
        routedFields = new EditText[rowCount];
        fuelFields = new EditText[rowCount];
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        DriverDailyManager util = getAppComponent().getDriverDailyUtil();
        driverDailyUtil = util;

        Bundle arguments = getArguments();
        String str;
        if (arguments != null) {
            str = arguments.getString("editDate");
        } else {
            str = null;
        }
        CharSequence charSequence = str;
        // A missing or blank date argument means today
        LocalDate date = (charSequence == null || StringsKt.isBlank(charSequence)) ? getHosAlgorithm().toLocalDate(DateTime.now()) :
                LocalDate.parse(str);
        // A non-blank argument is parsed as ISO yyyy-MM-dd, the form LocalDate.toString writes in
        // newInstance.
        editDate = date;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View form = requireActivity().getLayoutInflater().inflate(R.layout.dialog_drivertraq_miles_driven_today_by_state, null);

        // The two total views are kept in fields so that updateTotals can rewrite them on every
        // recount.
        View emptyTotalView = form.findViewById(R.id.etEmptyTotal);
        emptyTotalEdit = (EditText) emptyTotalView;

        View loadedTotalView = form.findViewById(R.id.etLoadedTotal);
        loadedTotalEdit = (EditText) loadedTotalView;

        int rows = rowCount;
        // Counts i from 1 up to rows inclusive and breaks after the last row.
        if (1 <= rows) {
            for (int i = 1; ; i++) {
                // Each row's view id name doubles as its key in the daily's fields
                String codeKey = codePrefix +
                        Integer.toString(i);
                String stateKey = statePrefix +
                        Integer.toString(i);
                String loadedKey = loadedPrefix +
                        Integer.toString(i);
                String emptyKey = emptyPrefix +
                        Integer.toString(i);
                String routedKey = routedPrefix +
                        Integer.toString(i);
                String fuelKey = fuelPrefix +
                        Integer.toString(i);
                // getIdentifier looks up the id name in the activity's package and returns 0 when
                // no such id exists.
                String packageName = requireActivity().getPackageName();
                codeFields[i - 1] = (EditText) form.findViewById(getResources().getIdentifier(codeKey, "id", packageName));
                stateFields[i - 1] = (EditText) form.findViewById(getResources().getIdentifier(stateKey, "id", packageName));
                loadedFields[i - 1] = (EditText) form.findViewById(getResources().getIdentifier(loadedKey, "id", packageName));
                emptyFields[i - 1] = (EditText) form.findViewById(getResources().getIdentifier(emptyKey, "id", packageName));
                routedFields[i - 1] = (EditText) form.findViewById(getResources().getIdentifier(routedKey, "id", packageName));
                fuelFields[i - 1] = (EditText) form.findViewById(getResources().getIdentifier(fuelKey, "id", packageName));

                EditText codeField = codeFields[i - 1];
                // Each loadField call fetches the daily for editDate again and copies a stored
                // value only where its key exists.
                loadField(codeField, codeKey);
                EditText stateField = stateFields[i - 1];
                loadField(stateField, stateKey);
                EditText loadedField = loadedFields[i - 1];
                loadField(loadedField, loadedKey);
                EditText emptyField = emptyFields[i - 1];
                loadField(emptyField, emptyKey);
                EditText routedField = routedFields[i - 1];
                loadField(routedField, routedKey);
                EditText fuelField = fuelFields[i - 1];
                loadField(fuelField, fuelKey);
                EditText loadedInput = loadedFields[i - 1];
                // Watchers are attached only after this row's fields are loaded. If they were
                // attached earlier, setText during loading would fire onTextChanged, which reads
                // every row, including rows whose array slots are still null.
                loadedInput.addTextChangedListener(this);
                EditText emptyInput = emptyFields[i - 1];
                emptyInput.addTextChangedListener(this);
                // Adds this row's initial loaded and empty values. For example, if rows hold
                // loaded "120" and "80" and the rest are blank, loadedTotal ends at 200.
                addRowTotals(i);
                if (i == rows) break;
            }
        }
        // Shows the sums collected during the loop, since loading fired no watcher-driven recount.
        updateTotals();

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(getString(R.string.mdtbs_title))
                .setView(form)
                .setPositiveButton(R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, null);

        AlertDialog dialog = builder.create();
        return dialog;
    }

    private void updateTotals() {
        EditText loadedEdit = loadedTotalEdit;
        // Writes the sums as plain decimal text into the total views.
        loadedEdit.setText(String.valueOf(loadedTotal));
        EditText emptyEdit = emptyTotalEdit;
        emptyEdit.setText(String.valueOf(emptyTotal));
    }

    private void addRowTotals(int row) {
        long loaded;
        // A blank field counts as 0. Any other text goes to Long.parseLong, which throws
        // NumberFormatException unless it is a whole number.
        if (loadedFields[row - 1].getText().toString().equals("")) {
            loaded = 0;
        } else {
            loaded = Long.parseLong(loadedFields[row - 1].getText().toString());
        }
        long empty;
        if (emptyFields[row - 1].getText().toString().equals("")) {
            empty = 0;
        } else {
            empty = Long.parseLong(emptyFields[row - 1].getText().toString());
        }
        // Adds to the running totals without resetting them, so callers control when a recount
        // starts from zero.
        loadedTotal += loaded;
        emptyTotal += empty;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Fetches the daily for the date chosen in onAttach, so the values are saved to the
            // same day they were loaded from.
            IDriverDaily driverDaily = getHosAlgorithm().getDailyForDate(editDate);

            int rows = rowCount;
            if (1 <= rows) {
                for (int i = 1; ; i++) {
                    String codeKey = codePrefix +
                            Integer.toString(i);
                    String stateKey = statePrefix +
                            Integer.toString(i);
                    String loadedKey = loadedPrefix +
                            Integer.toString(i);
                    String emptyKey = emptyPrefix +
                            Integer.toString(i);
                    String routedKey = routedPrefix +
                            Integer.toString(i);
                    String fuelKey = fuelPrefix +
                            Integer.toString(i);
                    EditText codeField = codeFields[i - 1];
                    // Writes every field of every row, blank ones included, so a cleared field
                    // overwrites the previously stored value.
                    saveField(driverDaily, codeField, codeKey);
                    EditText stateField = stateFields[i - 1];
                    saveField(driverDaily, stateField, stateKey);
                    EditText loadedField = loadedFields[i - 1];
                    saveField(driverDaily, loadedField, loadedKey);
                    EditText emptyField = emptyFields[i - 1];
                    saveField(driverDaily, emptyField, emptyKey);
                    EditText routedField = routedFields[i - 1];
                    saveField(driverDaily, routedField, routedKey);
                    EditText fuelField = fuelFields[i - 1];
                    saveField(driverDaily, fuelField, fuelKey);
                    if (i == rows) break;
                }
            }
            DriverDailyManager dailyUtil = driverDailyUtil;
            // The daily, with all row fields applied, is passed to the manager together with the
            // current user session.
            dailyUtil.updateDaily(getUserSession(), driverDaily, true);

            // The dialog is closed explicitly after saving.
            dialog.dismiss();
        }
    }

    private void loadField(EditText editText, String key) {
        // A key absent from the map leaves the field as the layout inflated it.
        Map<String, String> fields = getHosAlgorithm().getDailyForDate(editDate).getFields();
        if (fields.containsKey(key)) {
            editText.setText(fields.get(key));
        }
    }

    private void saveField(IDriverDaily driverDaily, EditText editText, String key) {
        // Stores the raw text with no trimming or number check; loaded and empty values are only
        // parsed when the totals are recomputed.
        driverDaily.withField(key, editText.getText().toString());
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Recounts every row from zero instead of applying a change, so edits that delete or
        // replace digits still give exact totals. The same method serves all twelve watched
        // fields.
        loadedTotal = 0L;
        emptyTotal = 0L;
        int rows = rowCount;
        if (1 <= rows) {
            for (int i = 1; ; i++) {
                addRowTotals(i);
                if (i == rows) break;
            }
        }
        updateTotals();
    }

    /**
     * Empty because TextWatcher requires it; all work happens in onTextChanged.
     */
    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Empty because TextWatcher requires it.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public static final class Companion {
        private Companion() {
        }

        public final MilesDrivenDialog newInstance(LocalDate date) {
            Bundle arguments = new Bundle();
            MilesDrivenDialog fragment = new MilesDrivenDialog();
            // A null date is stored as an empty string, which onAttach treats as today.
            String dateStr = (date != null ? date.toString() : null);
            if (dateStr == null) {
                dateStr = "";
            }
            arguments.putString("editDate", dateStr);
            fragment.setArguments(arguments);
            return fragment;
        }
    }
}
