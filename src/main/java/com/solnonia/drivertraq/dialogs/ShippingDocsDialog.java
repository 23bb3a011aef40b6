/*
 * Edits the manifest number and shipper commodity of the driver daily in effect now. onAttach
 * loads that daily and builds a change helper. onResume registers the helper and onPause
 * unregisters it. onCreateDialog inflates the two fields and fills them from the daily. OK sends
 * the entered text to the target fragment through onActivityResult. onDataChanged reloads the
 * daily by id, shows a notice and refills the fields. refreshFields needs both the fields and
 * daily, so it relies on onAttach having run before onCreateDialog.
 */
package com.solnonia.drivertraq.dialogs;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.solnonia.hos.model.IDriverDaily;
import com.solnonia.hos.model.IModel;
import com.solnonia.hvat.helper.DriverDailyChangeHelper;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.dialogs.MessageDialog;
import com.solnonia.vtlib.provider.asset.DriverDailyAdapter;
import com.solnonia.vtlib.provider.asset.ModelProvider;

import org.joda.time.DateTime;

public final class ShippingDocsDialog extends BaseDialogFragment implements DialogInterface.OnClickListener, DriverDailyChangeHelper.DataChangeCallback {

    /**
     * Shared instance; Factory's constructor is private.
     */
    public static final Factory factory = new Factory();
    /**
     * Source of the two text fields; replaced only by onDataChanged.
     */
    private IDriverDaily daily;
    private ModelProvider<IDriverDaily> driverDailyDao;
    private EditText manifestNumberEditText;
    private EditText shipperCommodityEditText;
    private DriverDailyChangeHelper<IDriverDaily> driverDailyChangeHelper;
    /**
     * Used as the prefix of the exception message thrown when a reload finds nothing.
     */
    private final String tag = ShippingDocsDialog.class.getSimpleName();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The daily is fixed here for the current instant. After this, it is replaced only through
        // onDataChanged.
        daily = getHosAlgorithm().getDailyAt(DateTime.now());
        DriverDailyAdapter driverDailyAdapter = getAppComponent().getDriverDailyDbHelper();
        driverDailyDao = driverDailyAdapter;
        IModel model;
        ContentResolver contentResolver;
        contentResolver = getAppContext().getContentResolver();
        ModelProvider<IDriverDaily> dao = driverDailyDao;
        // Assumes the daily object also implements IModel; any other object throws
        // ClassCastException.
        model = (IModel) daily;
        // The helper is built at attach time so that it exists before onResume registers it. It
        // reports changes to this daily through onDataChanged.
        driverDailyChangeHelper = new DriverDailyChangeHelper<>(contentResolver, dao, model, (DriverDailyChangeHelper.DataChangeCallback) this);
    }

    @Override
    public void onResume() {
        super.onResume();
        DriverDailyChangeHelper<IDriverDaily> driverDailyChangeHelper = this.driverDailyChangeHelper;
        // Paired with unregister in onPause.
        driverDailyChangeHelper.register();
    }

    @Override
    public void onPause() {
        super.onPause();
        DriverDailyChangeHelper<IDriverDaily> driverDailyChangeHelper = this.driverDailyChangeHelper;
        driverDailyChangeHelper.unregister();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = requireActivity();
        // Inflated with no parent; setView attaches the view to the dialog below.
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_driver_option_shipping_docs, null);
        View manifestNumberView = view.findViewById(R.id.manifestNumberET);
        this.manifestNumberEditText = (EditText) manifestNumberView;
        View shipperCommodityView = view.findViewById(R.id.shipperCommodityET);
        this.shipperCommodityEditText = (EditText) shipperCommodityView;
        // Fills the fields before the dialog is shown, using the daily loaded in onAttach.
        refreshFields();
        String optionTitle;
        Bundle arguments = getArguments();
        // The title is null when there are no arguments or the key is absent.
        optionTitle = arguments != null ? arguments.getString("ARG_OPTION_TITLE") : null;
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        // Cancel has no listener, so it only closes the dialog and sends no result.
        builder.setTitle(optionTitle).setView(view).setPositiveButton(R.string.ok, this).setNegativeButton(R.string.cancel, null);
        AlertDialog dialog = builder.create();
        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // -1 is the positive button; the result is reported as RESULT_OK
        if (which == -1) {
            Intent intent = new Intent();
            EditText editText = this.manifestNumberEditText;
            String manifestNumberText = editText.getText().toString();
            // The receiver reads the values under the keys "manifestNumber" and
            // "shipperCommodity".
            intent.putExtra("manifestNumber", manifestNumberText);
            editText = this.shipperCommodityEditText;
            String shipperCommodityText = editText.getText().toString();
            intent.putExtra("shipperCommodity", shipperCommodityText);
            Fragment fragment = this.getTargetFragment();
            // With no target fragment, the entered text is discarded.
            if (fragment != null) {
                fragment.onActivityResult(this.getTargetRequestCode(), -1, intent);
            }
        }
    }

    @Override
    public void onDataChanged(long driverId, long timestamp) {
        ModelProvider<IDriverDaily> dao = driverDailyDao;
        String tag = this.tag;
        // The lookup key is the driverId passed in.
        IDriverDaily updatedDaily = (IDriverDaily) dao.findById(Long.valueOf(driverId));
        if (updatedDaily == null) {
            // A missing record is fatal, with the message tag + " daily".
            throw new RuntimeException(tag + " daily");
        }

        daily = updatedDaily;
        MessageDialog messageDialog = MessageDialog.Companion.newInstance(
                "Driver Daily Updated",
                "A more recent version of this driver daily has been downloaded. The display will now update.",
                "OK",
                null);
        FragmentManager fragmentManager = requireFragmentManager();
        messageDialog.show(fragmentManager, null);
        // Refilling after replacing daily overwrites anything the user has typed but not yet
        // confirmed.
        refreshFields();
    }

    private final void refreshFields() {
        EditText editText = this.manifestNumberEditText;
        IDriverDaily currentDaily = daily;
        String fieldText = currentDaily.getManifestNumber();
        editText.setText((CharSequence) fieldText);
        editText = this.shipperCommodityEditText;
        currentDaily = daily;
        fieldText = currentDaily.getShipperCommodity();
        editText.setText((CharSequence) fieldText);
    }

    public static final class Factory {
        private Factory() {
        }

        /**
         * The title is stored under "ARG_OPTION_TITLE", which onCreateDialog reads back.
         */
        public final ShippingDocsDialog newInstance(String title) {
            Bundle args = new Bundle();
            ShippingDocsDialog dialog = new ShippingDocsDialog();
            args.putString("ARG_OPTION_TITLE", title);
            dialog.setArguments(args);
            return dialog;
        }
    }
}
