/*
 * Builds the country-and-cycle dialog from an inflated layout and hands every user action to an
 * injected presenter, which calls back to preselect spinner entries and to show one country's
 * spinner. onCreateDialog binds the views and the two value arrays, attaches the presenter, and
 * only then listens to the country radio group. onStart wires the save and cancel buttons once the
 * dialog exists. Each spinner position indexes a parallel resource array of Cycle constant names,
 * which is how a selection becomes a Cycle and a stored Cycle becomes a position. Fields stay null
 * until onCreateDialog runs, and every accessor throws on a null field.
 */
package com.solnonia.drivertraq.dialogs.countrycycle;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.solnonia.drivertraq.dialogs.BaseDialogFragment;
import com.solnonia.hos.model.impl.Country;
import com.solnonia.hos.model.impl.Cycle;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.di.component.AppComponent;

import kotlin.jvm.internal.Intrinsics;

public final class CountryCycleSelectorDialog extends BaseDialogFragment implements CountryCycleSelectorContract.CountryCycleSelectorView {
    private Button cancelBtn;
    private RadioGroup countryRadioGroup;
    private Spinner cycleCanSpinner;
    private Spinner cycleUsSpinner;
    /**
     * Assigned from outside through CountryCycleSelectorInjector. It must be set before
     * onCreateDialog, which attaches it; the listeners reach it through getPresenter, which throws
     * while it is null.
     */
    public CountryCycleSelectorContract.CountryCycleSelectorPresenter presenter;
    private Button saveBtn;
    /**
     * Cycle constant names read in onCreateDialog. Entry i belongs to spinner position i, so each
     * values array must match its options array in order and length.
     */
    private String[] hosCanCycleValues;
    private String[] hosUsaCycleValues;

    /**
     * Static accessors let the anonymous listeners read private fields. Each throws instead of
     * returning null if called before onCreateDialog has assigned the field.
     */
    public static final RadioGroup getCountryRadioGroup(CountryCycleSelectorDialog countryCycleSelectorDialog) {
        RadioGroup radioGroup = countryCycleSelectorDialog.countryRadioGroup;
        if (radioGroup == null) {
            Intrinsics.throwUninitializedPropertyAccessException("countryRadioGroup");
        }
        return radioGroup;
    }

    public static final String[] getHosUsaCycleValues(CountryCycleSelectorDialog countryCycleSelectorDialog) {
        String[] strArr = countryCycleSelectorDialog.hosUsaCycleValues;
        if (strArr == null) {
            Intrinsics.throwUninitializedPropertyAccessException("hosUsaCycleValues");
        }
        return strArr;
    }

    public static final Spinner getCycleUsSpinner(CountryCycleSelectorDialog countryCycleSelectorDialog) {
        Spinner spinner = countryCycleSelectorDialog.cycleUsSpinner;
        if (spinner == null) {
            Intrinsics.throwUninitializedPropertyAccessException("cycleUsSpinner");
        }
        return spinner;
    }

    public static final String[] getHosCanCycleValues(CountryCycleSelectorDialog countryCycleSelectorDialog) {
        String[] strArr = countryCycleSelectorDialog.hosCanCycleValues;
        if (strArr == null) {
            Intrinsics.throwUninitializedPropertyAccessException("hosCanCycleValues");
        }
        return strArr;
    }

    public static final Spinner getCycleCanSpinner(CountryCycleSelectorDialog countryCycleSelectorDialog) {
        Spinner spinner = countryCycleSelectorDialog.cycleCanSpinner;
        if (spinner == null) {
            Intrinsics.throwUninitializedPropertyAccessException("cycleCanSpinner");
        }
        return spinner;
    }

    public final CountryCycleSelectorContract.CountryCycleSelectorPresenter getPresenter() {
        CountryCycleSelectorContract.CountryCycleSelectorPresenter countryCycleSelectorPresenter = this.presenter;
        if (countryCycleSelectorPresenter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("countryCycleSelectorPresenter");
        }
        return countryCycleSelectorPresenter;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = requireActivity();
        Intrinsics.checkExpressionValueIsNotNull(activity, "requireActivity()");
        // Inflated with a null parent because the AlertDialog built below takes the view through
        // setView.
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_country_cycle_selector, null);
        View findViewById = view.findViewById(R.id.countryRadioGroup);
        Intrinsics.checkExpressionValueIsNotNull(findViewById, "view.findViewById(R.id.countryRadioGroup)");
        this.countryRadioGroup = (RadioGroup) findViewById;
        findViewById = view.findViewById(R.id.spinnerUsaCycleType);
        Intrinsics.checkExpressionValueIsNotNull(findViewById, "view.findViewById(R.id.spinnerUsaCycleType)");
        this.cycleUsSpinner = (Spinner) findViewById;
        findViewById = view.findViewById(R.id.spinnerCanCycleType);
        Intrinsics.checkExpressionValueIsNotNull(findViewById, "view.findViewById(R.id.spinnerCanCycleType)");
        this.cycleCanSpinner = (Spinner) findViewById;
        findViewById = view.findViewById(R.id.cancelBtn);
        Intrinsics.checkExpressionValueIsNotNull(findViewById, "view.findViewById(R.id.cancelBtn)");
        this.cancelBtn = (Button) findViewById;
        findViewById = view.findViewById(R.id.saveBtn);
        Intrinsics.checkExpressionValueIsNotNull(findViewById, "view.findViewById(R.id.saveBtn)");
        this.saveBtn = (Button) findViewById;
        String[] stringArray = getResources().getStringArray(R.array.hos_cycle_usa_values);
        Intrinsics.checkExpressionValueIsNotNull(stringArray, "resources.getStringArray…ray.hos_cycle_usa_values)");
        this.hosUsaCycleValues = stringArray;
        stringArray = getResources().getStringArray(R.array.hos_cycle_canada_values);
        Intrinsics.checkExpressionValueIsNotNull(stringArray, "resources.getStringArray….hos_cycle_canada_values)");
        this.hosCanCycleValues = stringArray;
        CountryCycleSelectorContract.CountryCycleSelectorPresenter countryCycleSelectorPresenter = this.presenter;
        if (countryCycleSelectorPresenter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("countryCycleSelectorPresenter");
        }
        // Attach only after every view field is bound. attach calls back into showUsaCycles or
        // showCanadaCycles and into setCycles, which touch the radio group and both spinners and
        // would throw on unset fields.
        countryCycleSelectorPresenter.attach(this);
        RadioGroup radioGroup = this.countryRadioGroup;
        if (radioGroup == null) {
            Intrinsics.throwUninitializedPropertyAccessException("countryRadioGroup");
        }
        // Registered after attach, so the check made during attach does not echo back into the
        // presenter. When the user later picks a button, the presenter checks that same id again,
        // and RadioGroup does not fire for a button that is already checked, so this does not
        // loop.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.countryUsaRb) {
                    CountryCycleSelectorDialog.this.getPresenter().onCountryChanged(Country.USA);
                } else {
                    CountryCycleSelectorDialog.this.getPresenter().onCountryChanged(Country.Canada);
                }
            }
        });
        // The builder gets no positive or negative buttons because the layout supplies its own.
        // Their clicks are wired in onStart.
        AlertDialog dialog = new AlertDialog.Builder(requireContext()).setView(view).create();
        Intrinsics.checkExpressionValueIsNotNull(dialog, "builder.create()");
        return (Dialog) dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // When getDialog returns null, neither button gets a listener.
        final AlertDialog alertDialog = (AlertDialog) getDialog();
        if (alertDialog != null) {
            Button saveButton = this.saveBtn;
            if (saveButton == null) {
                Intrinsics.throwUninitializedPropertyAccessException("saveBtn");
            }
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Country country;
                    // The country is read from the radio group at click time, so it matches
                    // whatever is checked on screen.
                    if (getCountryRadioGroup(CountryCycleSelectorDialog.this).getCheckedRadioButtonId() == R.id.countryUsaRb) {
                        country = Country.USA;
                    } else {
                        country = Country.Canada;
                    }
                    // Only the checked country's spinner is read. Example: with USA checked and
                    // the USA spinner at position 2, the handler takes hosUsaCycleValues[2], and
                    // Cycle.valueOf turns that name into its constant. valueOf throws
                    // IllegalArgumentException for a name that is no Cycle constant.
                    Cycle cycle = country == Country.USA
                            ? Cycle.valueOf(getHosUsaCycleValues(CountryCycleSelectorDialog.this)[getCycleUsSpinner(CountryCycleSelectorDialog.this).getSelectedItemPosition()])
                            : Cycle.valueOf(getHosCanCycleValues(CountryCycleSelectorDialog.this)[getCycleCanSpinner(CountryCycleSelectorDialog.this).getSelectedItemPosition()]);
                    CountryCycleSelectorDialog.this.getPresenter().onSaveSelection(country, cycle);
                    // Save closes the dialog itself after the presenter has stored the choice.
                    // Cancel instead goes through the presenter, which calls close.
                    alertDialog.dismiss();
                }
            });
            Button cancelButton = this.cancelBtn;
            if (cancelButton == null) {
                Intrinsics.throwUninitializedPropertyAccessException("cancelBtn");
            }
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CountryCycleSelectorDialog.this.getPresenter().onCancel();
                }
            });
        }
    }

    @Override
    public void setCycles(Cycle cycleUsa, Cycle cycleCan) {
        Intrinsics.checkParameterIsNotNull(cycleUsa, "cycleUsa");
        Intrinsics.checkParameterIsNotNull(cycleCan, "cycleCan");
        Spinner spinner;
        ArrayAdapter<CharSequence> usaAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.hos_cycle_usa_options, android.R.layout.simple_spinner_item);
        usaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        String[] usaValues = getResources().getStringArray(R.array.hos_cycle_usa_values);
        spinner = this.cycleUsSpinner;
        if (spinner == null) {
            Intrinsics.throwUninitializedPropertyAccessException("cycleUsSpinner");
        }
        spinner.setAdapter(usaAdapter);
        Intrinsics.checkExpressionValueIsNotNull(usaValues, "hosUsaCycleValues");
        int length = usaValues.length;
        int index = 0;
        while (index < length) {
            String value = usaValues[index];
            Intrinsics.checkExpressionValueIsNotNull(value, "hosUsaCycleValues[i]");
            // Each value goes through Cycle.valueOf, so an entry that names no constant throws
            // during the search.
            if (cycleUsa != Cycle.valueOf(value)) {
                index += 1;
            } else {
                spinner = this.cycleUsSpinner;
                if (spinner == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("cycleUsSpinner");
                }
                spinner.setSelection(index);
                break;
            }
        }
        // The Canadian spinner is filled the same way from its own arrays, whichever country is
        // currently shown.
        ArrayAdapter<CharSequence> canadaAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.hos_cycle_canada_options, android.R.layout.simple_spinner_item);
        canadaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        String[] canadaValues = getResources().getStringArray(R.array.hos_cycle_canada_values);
        spinner = this.cycleCanSpinner;
        if (spinner == null) {
            Intrinsics.throwUninitializedPropertyAccessException("cycleCanSpinner");
        }
        spinner.setAdapter(canadaAdapter);
        Intrinsics.checkExpressionValueIsNotNull(canadaValues, "hosCanCycleValues");
        length = canadaValues.length;
        index = 0;
        while (index < length) {
            String value = canadaValues[index];
            Intrinsics.checkExpressionValueIsNotNull(value, "hosCanCycleValues[i]");
            if (cycleCan != Cycle.valueOf(value)) {
                index += 1;
            } else {
                spinner = this.cycleCanSpinner;
                if (spinner == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("cycleCanSpinner");
                }
                spinner.setSelection(index);
                break;
            }
        }
    }

    @Override
    public void showCanadaCycles() {
        RadioGroup radioGroup = this.countryRadioGroup;
        if (radioGroup == null) {
            Intrinsics.throwUninitializedPropertyAccessException("countryRadioGroup");
        }
        radioGroup.check(R.id.countryCanRB);
        Spinner spinner = this.cycleCanSpinner;
        if (spinner == null) {
            Intrinsics.throwUninitializedPropertyAccessException("cycleCanSpinner");
        }
        spinner.setVisibility(0);
        spinner = this.cycleUsSpinner;
        if (spinner == null) {
            Intrinsics.throwUninitializedPropertyAccessException("cycleUsSpinner");
        }
        spinner.setVisibility(8);
    }

    @Override
    public void showUsaCycles() {
        RadioGroup radioGroup = this.countryRadioGroup;
        if (radioGroup == null) {
            Intrinsics.throwUninitializedPropertyAccessException("countryRadioGroup");
        }
        radioGroup.check(R.id.countryUsaRb);
        Spinner spinner = this.cycleUsSpinner;
        if (spinner == null) {
            Intrinsics.throwUninitializedPropertyAccessException("cycleUsSpinner");
        }
        spinner.setVisibility(0);
        spinner = this.cycleCanSpinner;
        if (spinner == null) {
            Intrinsics.throwUninitializedPropertyAccessException("cycleCanSpinner");
        }
        spinner.setVisibility(8);
    }

    @Override
    public void close() {
        getDialog().cancel();
    }

    @Override
    protected void injectComponent(AppComponent appComponent) {
        Intrinsics.checkParameterIsNotNull(appComponent, "applicationComponent");
        appComponent.countryCycleSelectorComponentBuilder().view(this).build().inject(this);
    }
}
