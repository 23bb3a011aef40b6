/*
 * Shows and edits one driver daily log as a form dialog: the Factory stores the chosen date as an
 * "editDate" argument, onAttach loads the daily for that date, and onCreateDialog binds the text
 * fields and fills them. Saving copies the field text back into the daily, persists it for the
 * driver and each linked co-driver session, and, for today's log only, also stores manifest and
 * commodity as user preferences. While resumed, two listeners keep the form current: a content
 * observer on the driver daily table reloads the daily and its equipment, and a change helper
 * reports a newer version of the same record, warns the user and refills the fields.
 */
package com.solnonia.drivertraq.dialogs;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.solnonia.hos.model.IAsset;
import com.solnonia.hos.model.IDriverDaily;
import com.solnonia.hos.model.IModel;
import com.solnonia.hvat.helper.DriverDailyChangeHelper;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.dialogs.MessageDialog;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.provider.VtProviderContract;
import com.solnonia.vtlib.provider.asset.DriverDailyAdapter;
import com.solnonia.vtlib.provider.asset.ModelProvider;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import com.solnonia.vtlib.util.AssetManager;
import com.solnonia.vtlib.util.DriverDailyManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public final class DriverDailyLogFormDialog extends BaseDialogFragment implements
        DialogInterface.OnClickListener,
        View.OnClickListener,
        DriverDailyChangeHelper.DataChangeCallback {
    /**
     * Shared factory instance, built through the marker constructor, which only delegates to the
     * private one.
     */
    public static final Factory FACTORY = new Factory(null);

    private EditText carrierEdit;
    private EditText driverEdit;
    private EditText manifestEdit;
    private EditText commodityEdit;
    private EditText carrierDotEdit;
    private EditText vehicleEdit;
    private EditText trailerEdit;

    /**
     * Kept across equipment refreshes: updateEquipmentFields falls back to the daily's primary
     * asset only while this is null, so the content observer sets it before refreshing.
     */
    private IAsset vehicle;
    private List<? extends IAsset> attachedTrailers;
    private IDriverDaily daily;
    /**
     * Created in onAttach for the daily loaded there, registered in onResume and unregistered in
     * onPause; it reports through onDataChanged.
     */
    private DriverDailyChangeHelper<IDriverDaily> dataChangeHelper;
    private DriverDailyAdapter dbHelper;
    private DriverDailyManager driverDailyUtil;
    private AssetManager equipmentUtil;
    private SyncRequestManager syncHelper;

    private final String logTag = DriverDailyLogFormDialog.class.getSimpleName();

    // Reloads the daily and its equipment whenever the driver daily table changes
    private final ContentObserver contentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (uri.equals(VtProviderContract.DriverDailyTable.HELPER.getContentUri())) {
                // The reload uses the current daily's date, so a form opened for an earlier day
                // stays on that day after the table changes.
                daily = getHosAlgorithm().getDailyForDate(daily.getDate());
                vehicle = daily.getPrimaryAsset();
                attachedTrailers = daily.getAssets();
                updateEquipmentFields();
            }
        }

        @Override
        public void onChange(boolean selfChange) {
            // The older callback without a URI is mapped to the table URI so both callback forms
            // take the same reload path.
            Uri contentUri = VtProviderContract.DriverDailyTable.HELPER.getContentUri();
            onChange(selfChange, contentUri);
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.driverDailyUtil = getAppComponent().getDriverDailyUtil();

        this.dbHelper = getAppComponent().getDriverDailyDbHelper();

        this.equipmentUtil = getAppComponent().getEquipmentUtil();

        this.syncHelper = getAppComponent().getSyncHelper();

        // A missing or empty "editDate" means today, per the HOS algorithm's local date; otherwise
        // it is parsed as an ISO date, which is what LocalDate.toString in the Factory writes, so
        // newInstance(null) stores "" and opens today's log.
        Bundle args = getArguments();
        String editDate = args == null ? null : args.getString("editDate");
        LocalDate date = TextUtils.isEmpty(editDate) ? getHosAlgorithm().toLocalDate(DateTime.now()) : LocalDate.parse(editDate);
        daily = getHosAlgorithm().getDailyForDate(date);

        ContentResolver contentResolver = getAppContext().getContentResolver();

        // The DB helper is passed as a ModelProvider, with this fragment as the callback that
        // receives onDataChanged.
        dataChangeHelper = new DriverDailyChangeHelper<>(contentResolver, (ModelProvider) dbHelper, daily, this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity fragmentActivity = requireActivity();
        LayoutInflater inflater = fragmentActivity.getLayoutInflater();
        View form = inflater.inflate(R.layout.dialog_drivertraq_log_form, null);

        // Every field must be bound before populateFields, which writes into each of them.
        View viewById = form.findViewById(R.id.etCarrier);
        carrierEdit = (EditText) viewById;
        viewById = form.findViewById(R.id.etCarrierDotNumber);
        carrierDotEdit = (EditText) viewById;
        viewById = form.findViewById(R.id.etDriver);
        driverEdit = (EditText) viewById;
        viewById = form.findViewById(R.id.etShippingDocsManifest);
        manifestEdit = (EditText) viewById;
        viewById = form.findViewById(R.id.etShippingDocsShipperCommodity);
        commodityEdit = (EditText) viewById;
        viewById = form.findViewById(R.id.etVehicleName);
        vehicleEdit = (EditText) viewById;
        viewById = form.findViewById(R.id.etTrailerName);
        trailerEdit = (EditText) viewById;
        // The switch button is the only View click source, so onClick(View) never checks which
        // view was clicked.
        viewById = form.findViewById(R.id.btnSwitchEquipment);
        ((Button) viewById).setOnClickListener(this);
        populateFields();
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(requireContext());
        // Save goes through onClick(DialogInterface, int); cancel has no listener, so it only
        // closes the dialog and nothing is written.
        alertDialogBuilder.setTitle(getString(R.string.driver_log_form)).setView(form).setPositiveButton(R.string.log_form_save, (DialogInterface.OnClickListener) this).setNegativeButton(R.string.log_form_cancel, null);
        AlertDialog dialog = alertDialogBuilder.create();
        return dialog;
    }

    private void populateFields() {
        // Also rerun after onDataChanged replaces the daily, so any unsaved text in these fields
        // is overwritten then.
        carrierEdit.setText(daily.getTimeZoneId());
        carrierDotEdit.setText(daily.getDriverName());
        driverEdit.setText(daily.getHomeTerminal());
        manifestEdit.setText(daily.getManifestNumber());
        commodityEdit.setText(daily.getShipperCommodity());
        updateEquipmentFields();
    }

    private void updateEquipmentFields() {
        // Trailers are reread from the daily on every call, while the vehicle is replaced only
        // when it is still null.
        this.attachedTrailers = daily.getAssets();
        IAsset currentVehicle = vehicle;
        vehicle = currentVehicle != null ? currentVehicle : daily.getPrimaryAsset();

        String vehicleName = vehicle != null ? vehicle.getName() : null;
        vehicleEdit.setText(vehicleName != null ? vehicleName : "");

        String trailerNames;
        // With no trailers the field shows the localized "none" string rather than staying empty.
        if (attachedTrailers.isEmpty()) {
            trailerNames = getAppContext().getResources().getString(R.string.none);
        } else {
            List<? extends IAsset> trailers = attachedTrailers;
            // The trailer list is a Collection, so the initial capacity is its size; 10 applies
            // only to non-collection iterables.
            Collection<String> names = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(trailers, 10));
            for (IAsset trailer : trailers) {
                names.add(trailer.getName());
            }
            // Names are joined with "," and no prefix or suffix; a limit of -1 means no
            // truncation, so "..." is never added; trailers named T1 and T2 give "T1,T2".
            trailerNames = CollectionsKt.joinToString(names, ",", "", "", -1, "...", null);
        }

        trailerEdit.setText(trailerNames);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // -1 is DialogInterface.BUTTON_POSITIVE; clicks from any other button do nothing here.
        if (which == -1) {
            String manifest = manifestEdit.getText().toString();
            String commodity = commodityEdit.getText().toString();

            // The edited text is written into the in-memory daily first, so the update calls below
            // persist the new values.
            daily.setTrailerId(carrierEdit.getText().toString());
            daily.setTimeZoneId(carrierDotEdit.getText().toString());
            daily.setDriverName(driverEdit.getText().toString());
            daily.setMotorCarrierId(manifest);
            daily.setRuleset(commodity);

            // Only today's log also updates the stored manifest and commodity preferences and
            // requests an incremental preference sync; edits to past days leave them unchanged.
            if (daily.isToday()) {
                getUserPreferenceUtil().setManifestNumber(manifest);
                getUserPreferenceUtil().setShipperCommodity(commodity);
                syncHelper.syncUserPreferences(SyncType.INCREMENTAL_SYNC, getUserSession());
            }

            // The driver's own daily is saved first, then the same daily object is applied to
            // every linked co-driver session.
            driverDailyUtil.updateDaily(getUserSession(), daily, true);

            for (IUserSession coSession : getUserSession().getLinkedSessions()) {
                driverDailyUtil.updateCoDriverDaily(coSession, daily);
            }

            dialog.dismiss();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Each register here is paired with an unregister in onPause, so a paused dialog receives
        // no change callbacks.
        dataChangeHelper.register();
        getAppContext().getContentResolver().registerContentObserver(VtProviderContract.DriverDailyTable.HELPER.getContentUri(), false, contentObserver);
    }

    @Override
    public void onPause() {
        super.onPause();
        dataChangeHelper.unregister();
        getAppContext().getContentResolver().unregisterContentObserver(contentObserver);
    }

    @Override
    public void onDataChanged(long localId, long newVersion) {
        // Reloads by local id; if the row is not found a NullPointerException is thrown.
        IModel model = dbHelper.findById(Long.valueOf(localId));
        if (model == null) {
            throw new NullPointerException();
        }

        daily = (IDriverDaily) model;
        // The user is told the log changed elsewhere before the fields are refilled from the
        // reloaded daily.
        MessageDialog.Companion.newInstance(getString(R.string.warning_driver_daily_updated_title), getString(R.string.warning_driver_daily_updated_message), getString(R.string.ok), null).show(requireFragmentManager(), null);
        populateFields();
    }

    @Override
    public void onClick(View v) {
        // Opens equipment switching for this daily's date in SWITCH mode; if that changes the
        // driver daily table, the content observer refreshes the vehicle and trailer fields.
        SwitchEquipmentDialog.Factory factory = SwitchEquipmentDialog.FACTORY;
        factory.newInstance(false, daily.getDate(), false, SwitchEquipmentDialog.SwitchDialogMode.SWITCH)
                .show(requireFragmentManager(), "switchTruckDialogFragment");
    }

    public static final class Factory {
        private Factory() {
        }

        /**
         * A null date is stored as an empty string, which onAttach reads as today.
         */
        public final DriverDailyLogFormDialog newInstance(LocalDate date) {
            Bundle args = new Bundle();
            DriverDailyLogFormDialog dialog = new DriverDailyLogFormDialog();
            String editDate = date == null ? null : date.toString();
            if (editDate == null) {
                editDate = "";
            }

            args.putString("editDate", editDate);
            dialog.setArguments(args);
            return dialog;
        }

        /**
         * The marker is ignored; this only delegates to the private constructor.
         */
        public Factory(DefaultConstructorMarker marker) {
            this();
        }
    }
}
