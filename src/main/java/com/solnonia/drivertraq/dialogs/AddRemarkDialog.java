/*
 * Shows a form for adding a daily log remark with a location and off-road and toll-road toggles,
 * and submits the remark when OK is pressed. onCreateDialog reads both flags from user
 * preferences, wires checkbox listeners that prefill or clear the remark text, and fills the
 * location either once or from a geocoding stream. A text watcher on the location field stops the
 * geocoding stream once the driver edits that field, and onDetach stops it if the driver never
 * does. onClick reads the fields, saves both flags, runs a DailyRemarkSubmitter for the date
 * passed to newInstance and reports RESULT_OK to the target fragment.
 */
package com.solnonia.drivertraq.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.solnonia.geo.GeocodeResult;
import com.solnonia.hos.model.IAsset;
import com.solnonia.hos.model.impl.RegulationMode;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.commands.log.DailyRemarkSubmitter;
import com.solnonia.vtlib.events.VbusDataHolder;
import com.solnonia.vtlib.model.IUserPreferenceUtil;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.services.location.LocationSnapshot;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public final class AddRemarkDialog extends BaseDialogFragment implements DialogInterface.OnClickListener {

    public static final Companion Companion = new Companion(null);
    private CheckBox cbOffRoad;
    private CheckBox cbTollRoad;
    private EditText driverOptionRemarkLocationEt;
    private EditText driverOptionRemarkTextEt;
    /**
     * Geocoding subscription, set only in the AOBRD branch and null otherwise, which is why both
     * places that dispose it check for null first.
     */
    private Disposable disposable;
    /**
     * Off-road and toll-road flags as they stood in preferences when the dialog was built; the
     * checkbox listeners compare the live state against these to decide whether a toggle starts or
     * ends a mode.
     */
    private boolean initialOffRoad;
    private boolean initialTollRoad;
    /**
     * Location shown when the dialog opened, or the latest geocoded address; the location watcher
     * compares the field text against it to tell a driver edit from a programmatic update.
     */
    private String location;
    /**
     * Turns true on the first driver edit of the location and is never reset, so later text
     * changes skip the comparison with location.
     */
    private boolean locationEdited;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater li = requireActivity().getLayoutInflater();
        final View form = li.inflate(R.layout.dialog_driver_options_add_remark, null);
        // Read before any listener is wired, so the listeners' start and end branches refer to the
        // state when the dialog opened, not to preferences that onClick may rewrite.
        initialOffRoad = getUserPreferenceUtil().isOffRoad();
        initialTollRoad = getUserPreferenceUtil().isTollRoad();
        View addressEt = form.findViewById(R.id.driverOptionRemarkLocationEt);
        // checkExpressionValueIsNotNull throws if the layout lacks the view, so a wrong id fails
        // here rather than on first use.
        Intrinsics.checkExpressionValueIsNotNull(addressEt, "form.findViewById(R.id.d\u2026erOptionRemarkLocationEt)");
        this.driverOptionRemarkLocationEt = (EditText) addressEt;
        View tvRemark = form.findViewById(R.id.driverOptionRemarkTextEt);
        Intrinsics.checkExpressionValueIsNotNull(tvRemark, "form.findViewById(R.id.driverOptionRemarkTextEt)");
        this.driverOptionRemarkTextEt = (EditText) tvRemark;
        View optionCbOffRoad = form.findViewById(R.id.cbOffRoad);
        Intrinsics.checkExpressionValueIsNotNull(optionCbOffRoad, "form.findViewById(R.id.cbOffRoad)");
        this.cbOffRoad = (CheckBox) optionCbOffRoad;
        View optionCbTollRoad = form.findViewById(R.id.cbTollRoad);
        Intrinsics.checkExpressionValueIsNotNull(optionCbTollRoad, "form.findViewById(R.id.cbTollRoad)");
        this.cbTollRoad = (CheckBox) optionCbTollRoad;
        CheckBox checkBox = this.cbOffRoad;
        if (checkBox == null) {
            Intrinsics.throwUninitializedPropertyAccessException("cbOffRoad");
        }
        // A hidden checkbox still gets its checked state from preferences below, and onClick saves
        // that state on OK.
        checkBox.setVisibility(getAcctPropUtils().isOffRoadAllowed() ? View.VISIBLE : View.GONE);
        checkBox = this.cbTollRoad;
        if (checkBox == null) {
            Intrinsics.throwUninitializedPropertyAccessException("cbTollRoad");
        }
        checkBox.setVisibility(getAcctPropUtils().isTollRoadAllowed() ? View.VISIBLE : View.GONE);
        CheckBox cbTollRoad = this.cbTollRoad;
        if (cbTollRoad == null) {
            Intrinsics.throwUninitializedPropertyAccessException("cbTollRoad");
        }
        // Moving toll road away from its initial state disables the remark field and fills it with
        // a fixed note; moving back enables it again and clears it. Traced: if the flag starts
        // off, checking it disables off-road and the remark and sets the start note, and
        // unchecking enables both and empties the text. If it starts on, unchecking sets the end
        // note and leaves the remark and off-road disabled.
        cbTollRoad.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener) new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                AddRemarkDialog.this.cbOffRoad.setEnabled(!AddRemarkDialog.this.initialTollRoad && !isChecked);
                AddRemarkDialog.this.driverOptionRemarkTextEt.setEnabled(AddRemarkDialog.this.initialTollRoad == isChecked);
                if (!AddRemarkDialog.this.initialTollRoad && isChecked) {
                    AddRemarkDialog.this.driverOptionRemarkTextEt.setText((CharSequence) AddRemarkDialog.this.getString(R.string.start_toll_road_remark_note));
                } else if (!AddRemarkDialog.this.initialTollRoad || isChecked) {
                    AddRemarkDialog.this.driverOptionRemarkTextEt.setText((CharSequence) "");
                } else {
                    AddRemarkDialog.this.driverOptionRemarkTextEt.setText((CharSequence) AddRemarkDialog.this.getString(R.string.end_toll_road_remark_note));
                }
            }
        });
        CheckBox cbOffRoad = this.cbOffRoad;
        if (cbOffRoad == null) {
            Intrinsics.throwUninitializedPropertyAccessException("cbOffRoad");
        }
        // Same scheme for off-road, with the scd_off_road and on_road notes. Each listener enables
        // the other checkbox only while its own flag is neither initially set nor checked, so at
        // most one of the two modes can change in one dialog.
        cbOffRoad.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener) new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                AddRemarkDialog.this.cbTollRoad.setEnabled(!AddRemarkDialog.this.initialOffRoad && !isChecked);
                AddRemarkDialog.this.driverOptionRemarkTextEt.setEnabled(AddRemarkDialog.this.initialOffRoad == isChecked);
                if (!AddRemarkDialog.this.initialOffRoad && isChecked) {
                    AddRemarkDialog.this.driverOptionRemarkTextEt.setText((CharSequence) AddRemarkDialog.this.getString(R.string.scd_off_road));
                } else if (!AddRemarkDialog.this.initialOffRoad || isChecked) {
                    AddRemarkDialog.this.driverOptionRemarkTextEt.setText((CharSequence) "");
                } else {
                    AddRemarkDialog.this.driverOptionRemarkTextEt.setText((CharSequence) AddRemarkDialog.this.getString(R.string.on_road));
                }
            }
        });
        cbOffRoad = this.cbOffRoad;
        if (cbOffRoad == null) {
            Intrinsics.throwUninitializedPropertyAccessException("cbOffRoad");
        }
        // The listeners are attached before this, and setChecked fires a listener only when the
        // state changes. With the initial value a listener takes its back-to-initial branch, which
        // leaves the remark enabled and empty.
        cbOffRoad.setChecked(this.initialOffRoad);
        cbOffRoad = this.cbOffRoad;
        if (cbOffRoad == null) {
            Intrinsics.throwUninitializedPropertyAccessException("cbOffRoad");
        }
        // Applied after setChecked so the enabled state depends only on the other flag's initial
        // value; for example, with toll road initially on, off-road stays disabled.
        cbOffRoad.setEnabled(!this.initialTollRoad);
        cbTollRoad = this.cbTollRoad;
        if (cbTollRoad == null) {
            Intrinsics.throwUninitializedPropertyAccessException("cbTollRoad");
        }
        cbTollRoad.setChecked(this.initialTollRoad);
        cbTollRoad = this.cbTollRoad;
        if (cbTollRoad == null) {
            Intrinsics.throwUninitializedPropertyAccessException("cbTollRoad");
        }
        cbTollRoad.setEnabled(!this.initialOffRoad);
        LocationSnapshot location = getAppState().getLocation();
        IAsset asset = getAppState().getSelectedAsset();
        // The regulation mode picks the source of the location text: an AOBRD asset on an account
        // that supports AOBRD gets a stream of geocoded addresses, and anything else gets a single
        // location name.
        if (asset != null && asset.getRegulationMode() == RegulationMode.AOBRD && getAcctPropUtils().isAobrdSupported()) {
            // Starts empty, so the field stays blank until the first geocode result arrives.
            this.location = "";
            this.disposable = location.observeAddress(getUserPreferenceUtil().getOdometerUnits()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<GeocodeResult>() {
                @Override
                public void accept(GeocodeResult locationResult) {
                    // location is updated before setText, so the watcher sees equal text and
                    // returns and a geocoded update does not count as a driver edit, unless the
                    // address has leading or trailing spaces, which the watcher trims away.
                    AddRemarkDialog.this.location = locationResult.getAddress();
                    AddRemarkDialog.this.driverOptionRemarkLocationEt.setText((CharSequence) AddRemarkDialog.this.location);
                }
            });
        } else {
            this.location = location.getLocationName(getUserPreferenceUtil().isPersonalConveyance(), getUserPreferenceUtil().getOdometerUnits());
        }
        EditText driverOptionRemarkLocationEt = this.driverOptionRemarkLocationEt;
        if (driverOptionRemarkLocationEt == null) {
            Intrinsics.throwUninitializedPropertyAccessException("driverOptionRemarkLocationEt");
        }
        String str = this.location;
        if (str == null) {
            Intrinsics.throwUninitializedPropertyAccessException("location");
        }
        // Filled before the text watcher is attached, so this initial text never reaches it.
        driverOptionRemarkLocationEt.setText((CharSequence) str);
        driverOptionRemarkLocationEt = this.driverOptionRemarkLocationEt;
        if (driverOptionRemarkLocationEt == null) {
            Intrinsics.throwUninitializedPropertyAccessException("driverOptionRemarkLocationEt");
        }
        driverOptionRemarkLocationEt.addTextChangedListener((TextWatcher) new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                Intrinsics.checkParameterIsNotNull(s, "s");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int reactivedLength) {
                Intrinsics.checkParameterIsNotNull(s, "s");
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Intrinsics.checkParameterIsNotNull(s, "s");
                // Until the first edit, a change is ignored when the trimmed text equals location,
                // which is what a geocode result produces.
                if (!AddRemarkDialog.this.locationEdited) {
                    String initialLocation = AddRemarkDialog.this.location;
                    String editedLocation = s.toString().trim();
                    if (editedLocation.equals(initialLocation)) {
                        return;
                    }
                }
                AddRemarkDialog.this.locationEdited = true;
                // The driver changed the location, so stop replacing it with geocoded addresses
                Disposable disposable = AddRemarkDialog.this.disposable;
                if (disposable != null) {
                    disposable.dispose();
                }
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        AlertDialog.Builder b = builder.setTitle((CharSequence) getString(R.string.add_remark)).setView(form);
        int ok = R.string.ok;
        // The dialog handles both of its buttons itself; onClick acts only on the positive one.
        DialogInterface.OnClickListener onClickListener = (DialogInterface.OnClickListener) this;
        b.setPositiveButton(ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener);
        AlertDialog alertDialog = builder.create();
        Intrinsics.checkExpressionValueIsNotNull(alertDialog, "builder.create()");
        return alertDialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        Intrinsics.checkParameterIsNotNull(dialogInterface, "dialogInterface");
        EditText driverOptionRemarkLocationEt = this.driverOptionRemarkLocationEt;
        if (driverOptionRemarkLocationEt == null) {
            Intrinsics.throwUninitializedPropertyAccessException("driverOptionRemarkLocationEt");
        }
        // Both fields are trimmed before the button check, so a remark made only of spaces counts
        // as empty and nothing is submitted.
        String location = driverOptionRemarkLocationEt.getText().toString().trim();
        EditText driverOptionRemarkTextEt = this.driverOptionRemarkTextEt;
        if (driverOptionRemarkTextEt == null) {
            Intrinsics.throwUninitializedPropertyAccessException("driverOptionRemarkTextEt");
        }
        String remark = driverOptionRemarkTextEt.getText().toString().trim();
        // -1 is DialogInterface.BUTTON_POSITIVE. On Cancel, or on OK with an empty remark, the
        // checkbox changes are dropped and preferences keep their old flags.
        if (which == -1 && !TextUtils.isEmpty(remark)) {
            IUserPreferenceUtil userPreferenceUtil = getUserPreferenceUtil();
            CheckBox cbOffRoad = this.cbOffRoad;
            if (cbOffRoad == null) {
                Intrinsics.throwUninitializedPropertyAccessException("cbOffRoad");
            }
            // Saved only when a remark is submitted, so the next dialog reads these flags as its
            // initial state.
            userPreferenceUtil.setOffRoad(cbOffRoad.isChecked());
            userPreferenceUtil = getUserPreferenceUtil();
            CheckBox cbTollRoad = this.cbTollRoad;
            if (cbTollRoad == null) {
                Intrinsics.throwUninitializedPropertyAccessException("cbTollRoad");
            }
            userPreferenceUtil.setTollRoad(cbTollRoad.isChecked());
            // Vehicle bus data comes from the latest sticky VbusDataHolder event held by the
            // default EventBus.
            VbusData vbusData = EventBus.getDefault().getStickyEvent(VbusDataHolder.class).getVbusData();
            Bundle arguments = getArguments();
            // The date arrives as the ISO string written by newInstance. toDateTimeAtCurrentTime
            // puts the remark on that day at the current time of day, so a remark for a past day
            // carries the present clock time.
            LocalDate editDate = LocalDate.parse(arguments != null ? arguments.getString("ARG_EDIT_DATE") : null);
            IUserSession userSession = getUserSession();
            DateTime toDateTimeAtCurrentTime = editDate.toDateTimeAtCurrentTime();
            Intrinsics.checkExpressionValueIsNotNull(toDateTimeAtCurrentTime, "editDate.toDateTimeAtCurrentTime()");
            new DailyRemarkSubmitter(userSession, vbusData, remark, location, toDateTimeAtCurrentTime).execute();
            Fragment targetFragment = getTargetFragment();
            if (targetFragment != null) {
                // -1 is Activity.RESULT_OK; the empty Intent carries no data, so the request code
                // alone tells the target what finished.
                targetFragment.onActivityResult(getTargetRequestCode(), -1, new Intent());
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Disposing here stops geocode callbacks from writing into the location field after the
        // fragment leaves its activity.
        Disposable disposable = this.disposable;
        if (disposable != null) {
            disposable.dispose();
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * When bit 0 of mask is set, the date was not given and today's date is used; handler is
         * not read.
         */
        public static AddRemarkDialog newInstance$default(Companion companion, LocalDate localDate, int mask, Object handler) {
            if ((mask & 1) != 0) {
                localDate = LocalDate.now();
                Intrinsics.checkExpressionValueIsNotNull(localDate, "LocalDate.now()");
            }
            return companion.newInstance(localDate);
        }

        public static AddRemarkDialog newInstance(LocalDate editDate) {
            Intrinsics.checkParameterIsNotNull(editDate, "editDate");
            Bundle b = new Bundle();
            AddRemarkDialog dialog = new AddRemarkDialog();
            // Stored as a string so the dialog can rebuild the date from its arguments each time
            // it builds a dialog or handles a click.
            b.putString("ARG_EDIT_DATE", editDate.toString());
            dialog.setArguments(b);
            return dialog;
        }
    }
}
