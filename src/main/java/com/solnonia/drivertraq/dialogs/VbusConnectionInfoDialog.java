/*
 * Shows connection details for one vehicle's bus device: the device type label, device address,
 * firmware version (hidden when absent) and time connected. The vehicle comes from a Serializable
 * argument, and refreshInfo reads the latest sticky VbusDataHolder event from the default
 * EventBus. Close and Disconnect get their click handlers in onStart; Disconnect asks for
 * confirmation and then stops the vehicle bus service, and Debug opens the bus debug activity. The
 * instance is retained across configuration changes.
 */
package com.solnonia.drivertraq.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnonia.hos.clock.TimeFormatter;
import com.solnonia.hos.model.IAsset;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.events.VbusDataHolder;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.services.service_vbus.EldDeviceType;
import com.solnonia.vtlib.services.service_vbus.VbusDeviceType;
import com.solnonia.vtlib.services.service_vbus.VbusServiceDebugActivity;
import com.solnonia.vtlib.util.AssetManager;
import com.solnonia.vtlib.util.ConnectionDuration;

import org.greenrobot.eventbus.EventBus;

public class VbusConnectionInfoDialog extends BaseDialogFragment {

    private TextView deviceConnectedTv;
    private TextView typeConnectedTv;
    private TextView connectedDurationTv;
    private TextView firmwareVersionTv;
    private LinearLayout firmwareVersionLayout;

    private ConnectionDuration connectionUtil;

    /**
     * Read from the arguments in onCreate; every label and the disconnect prompt use this asset.
     */
    private IAsset asset;

    public VbusConnectionInfoDialog() { }

    public static VbusConnectionInfoDialog newInstance(IAsset asset) {
        VbusConnectionInfoDialog fragment = new VbusConnectionInfoDialog();

        Bundle args = new Bundle();
        args.putSerializable("ARG_SELECTED_VEHICLE", asset);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are reread on each onCreate, so the asset always matches the one given to
        // newInstance.
        setRetainInstance(true);
        asset = (IAsset) getArguments().getSerializable("ARG_SELECTED_VEHICLE");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_connected_vbus_device_info_layout, null);

        connectedDurationTv = (TextView) view.findViewById(R.id.vbusConnectedDuration);

        deviceConnectedTv = (TextView) view.findViewById(R.id.vbusDeviceConnected);

        firmwareVersionLayout = (LinearLayout) view.findViewById(R.id.vbusFirmwareVersionLL);
        firmwareVersionTv = (TextView) view.findViewById(R.id.vbusFirmwareVersionTv);

        typeConnectedTv = (TextView) view.findViewById(R.id.vbusTypeConnected);

        // Obtained before refreshInfo, which uses it to compute the connected duration.
        connectionUtil = getAppComponent().getConnectionDuration();

        refreshInfo();

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AppBaseTheme_Dialog_HosRecap);

        dialogBuilder
                .setTitle(getString(R.string.connection_details))
                .setView(view)
                .setPositiveButton(getString(R.string.cancel), null)
                .setNeutralButton(getString(R.string.disconnect), null);

        // Debug uses the builder's listener, so the dialog closes as usual after starting the
        // debug activity.
        dialogBuilder.setNegativeButton(R.string.debug, (dialog, which) -> startActivity(new Intent(getAppContext(), VbusServiceDebugActivity.class)));

        return dialogBuilder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // super.onStart has already shown the dialog, so getButton returns the created buttons
        // here; the dialog is null when the fragment does not show one.
        AlertDialog dialog = (AlertDialog) getDialog();

        if (dialog != null) {
            // Listeners are set here so the buttons do not close the dialog on their own
            Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            Button neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);

            positiveButton.setOnClickListener(view -> dismiss());

            neutralButton.setOnClickListener(view -> confirmDisconnect());
        }
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);

        super.onDestroyView();
    }

    private void refreshInfo() {
        // The bus service type is chosen for this asset, and that type's device supplies the
        // address shown.
        VbusDeviceType deviceType = AssetManager.getVbusServiceForVehicle(asset);
        EldDeviceType vbusDevice = deviceType.getVbusDevice();
        // The sticky event holds the last VbusDataHolder posted, so the values reflect the most
        // recent bus data rather than waiting for a new post.
        VbusData vbusData = EventBus.getDefault().getStickyEvent(VbusDataHolder.class).getVbusData();
        typeConnectedTv.setText(deviceType.getLabel());
        deviceConnectedTv.setText(vbusDevice.getDeviceAddress(asset));
        firmwareVersionTv.setText(vbusData.getFirmwareVersion());

        // A null firmware version hides the whole firmware row instead of showing an empty value.
        boolean vbusIsVersionedDevice = vbusData.getFirmwareVersion() != null;
        firmwareVersionLayout.setVisibility(vbusIsVersionedDevice ? View.VISIBLE : View.GONE);
        connectedDurationTv.setText(TimeFormatter.INSTANCE.formatElapsed(connectionUtil.getConnectionDuration(asset), true));
    }

    private void confirmDisconnect() {
        // The confirmation text names the vehicle, inserted into the localized format string.
        String message = String.format(getString(R.string.confirm_disconnect_vbus_format), asset.getName());
        ConfirmDialog confirmDialog = ConfirmDialog.newInstance(getString(R.string.disconnect), message, null);
        confirmDialog.setListener(new ConfirmDialog.AlertDialogListener() {
            @Override
            public void onPositiveClick(DialogFragment dialog) {
                // Confirming stops the vehicle bus service and also closes this dialog.
                // Declining or the neutral choice leaves everything unchanged.
                getAppComponent().getVbusServiceManager().stopVbusService(true, getUserSession());
                dismiss();
            }

            @Override
            public void onNegativeClick(DialogFragment dialog) {}

            @Override
            public void onNeutralClick(DialogFragment dialog) {}
        });

        // The confirmation is shown under its own tag, separate from this dialog, which stays open
        // until the user confirms.
        confirmDialog.show(requireFragmentManager(), "DisconnectConfirmationDialog");

    }
}
