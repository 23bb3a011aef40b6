/*
 * Shows a dialog that lists bonded Bluetooth devices for the chosen Vbus device type and lets the
 * user pick one to connect to. onCreateDialog checks Bluetooth support, builds a single-choice
 * list from the bonded devices after filtering and sorting them by name, and schedules a repeating
 * refresh. onStart then wires the buttons so that pressing them does not dismiss the dialog
 * automatically. The list click listener, the refresh and the connect button all share the
 * selected MAC address and name fields, and the connect button hands them to
 * VbusConnectionDialogChain. The enable-Bluetooth request comes back through onActivityResult, and
 * onDismiss stops the refresh.
 */
package com.solnonia.vtlib.vbus.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.solnonia.drivertraq.dialogs.BaseDialogFragment;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.dialogs.vbus.VbusConnectionDialogChain;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.services.service_vbus.VbusDeviceType;
import com.solnonia.vtlib.util.DeviceFeatures;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import org.joda.time.Duration;

public class BluetoothScanDialog extends BaseDialogFragment {

    /**
     * Delay between automatic list rebuilds, used both for the first post in onCreateDialog and
     * for each re-post in scanRunnable.
     */
    private static final Duration REFRESH_INTERVAL = Duration.standardSeconds(15);
    private VtDevicePreferences preferences;

    private enum BluetoothStatus {
        BLUETOOTH_OFF("Turn on Bluetooth to see list of devices."),
        BLUETOOTH_NOT_SUPPORTED("Unfortunately, your tablet does not support Bluetooth.");
        String message;

        BluetoothStatus(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    public interface ScanDialogListener {
        void onScanDismissed(android.support.v4.app.DialogFragment dialog);
    }

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the fragment.
     */
    private Handler handler = new Handler();
    private ScanDialogListener listener = null;

    /**
     * Rebuilds the list and re-posts itself every 15 seconds while Bluetooth is present and
     * enabled. If Bluetooth is off when it fires, it neither refreshes nor re-posts, so periodic
     * refreshing stops.
     */
    private Runnable scanRunnable = new Runnable() {
        public void run() {
            if (DeviceFeatures.INSTANCE.hasBluetoothFeature(getAppContext()) &&
                    BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                refreshDeviceList(true);
                handler.postDelayed(scanRunnable, REFRESH_INTERVAL.getMillis());
            }
        }
    };

    /**
     * Null means the device list is usable; when non-null, the dialog shows only the status
     * message and the positive button just dismisses.
     */
    private BluetoothStatus error;
    /**
     * Kept in the same sorted order as the adapter rows, so a clicked row index maps straight to a
     * device here.
     */
    private List<BluetoothDevice> devices;
    private ArrayAdapter<CharSequence> adapter;
    private Button connectButton;
    /**
     * Current selection; it starts from the argument and is then updated by row clicks. Because
     * the instance is retained, it survives dialog re-creation.
     */
    private String macAddress;
    private String deviceName;
    private VbusDeviceType brandedDevice;


    public static BluetoothScanDialog newInstance(VbusDeviceType brandedDevice, String macAddress) {
        BluetoothScanDialog f = new BluetoothScanDialog();
        Bundle b = new Bundle();
        b.putString("ARG_MAC_ADDRESS", macAddress);
        b.putSerializable("ARG_VBUS_BRANDED_DEVICE", brandedDevice);
        f.setArguments(b);
        // Keeps the fragment, and with it the selection fields, across configuration changes;
        // onDestroyView relies on this flag.
        f.setRetainInstance(true);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getAppComponent().getDevicePreferences();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        brandedDevice = (VbusDeviceType) getArguments().getSerializable("ARG_VBUS_BRANDED_DEVICE");;
        String title =  String.format(getString(R.string.bluetooth_scan_dialog_title_format), brandedDevice.getLabel());

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), preferences.getThemeResId()))
                .setTitle(title);

        // Reads the argument only when the field is empty, so a selection made before the dialog
        // was re-created is not overwritten.
        if (macAddress == null) {
            macAddress = getArguments().getString("ARG_MAC_ADDRESS");
        }

        adapter = new ArrayAdapter<>(builder.getContext(),
                R.layout.select_dialog_singlechoice_appbase);
        devices = Collections.emptyList();

        // May also start the system enable-Bluetooth prompt; the list is still built now and is
        // refreshed when that prompt returns.
        error = checkBluetoothState();

        if (error != null) {
            builder.setMessage(error.getMessage());
            builder.setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss());
        } else {
            // Passes false because getDialog() and connectButton are not available yet;
            // findDeviceIndex then pre-checks the saved address, or -1 for no row.
            refreshDeviceList(false);
            builder.setSingleChoiceItems(adapter, findDeviceIndex(macAddress), deviceClickListener);
            // Connect, Back and Pair are given null listeners here and get real ones in onStart,
            // where taking over onClick keeps the dialog open unless dismiss is called.
            builder.setPositiveButton(getResources().getString(R.string.vbus_connect_button),
                    null) //Provide no click listener since we override onClick listener to disable auto-dismiss
                    .setNeutralButton(R.string.vbus_back_button, null)
                    .setNegativeButton(R.string.pair, null);
            handler.postDelayed(scanRunnable, REFRESH_INTERVAL.getMillis());
        }

        return builder.create();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the enable-Bluetooth prompt from checkBluetoothState. Declining it
        // notifies the listener, closes the dialog and explains why. Any other outcome only
        // rebuilds the list once and does not restart scanRunnable.
        if (requestCode == 1 && resultCode != Activity.RESULT_OK) {
            if (listener != null) {
                listener.onScanDismissed(BluetoothScanDialog.this);
            }
            dismiss();
            Toast.makeText(getActivity(), getResources().getString(R.string.bluetooth_not_enabled), Toast.LENGTH_LONG).show();
        } else {
            refreshDeviceList(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog d = (AlertDialog) getDialog();
        // The dialog can be null when the fragment is not showing as a dialog, and then no buttons
        // exist to wire.
        if(d != null) {
            connectButton = d.getButton(Dialog.BUTTON_POSITIVE);
            Button pairButton = d.getButton(Dialog.BUTTON_NEGATIVE);
            Button neutralButton = d.getButton(Dialog.BUTTON_NEUTRAL);
            // In the error state, Connect stays enabled because it acts as a close button.
            // Otherwise it needs the saved address to be present in the current list.
            connectButton.setEnabled(error != null || findDeviceIndex(macAddress) != -1);
            connectButton.setOnClickListener(v -> {
                                         if( error != null) {
                                             dismiss();
                                         } else {
                                             // Stores the selection in the connection chain before
                                             // closing; no Bluetooth pairing happens here.
                                             pairDevice();
                                             dismiss();
                                         }
                                         });
            pairButton.setOnClickListener(view -> {
                Intent i = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                // NEW_TASK is needed because the settings screen is started from the application
                // context rather than from an activity.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getAppContext().startActivity(i);
            });
            neutralButton.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onScanDismissed(BluetoothScanDialog.this);
                }
                dismiss();
            });
        }
    }

    private DialogInterface.OnClickListener deviceClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int index) {
            // The index comes from the adapter, whose rows are built from this same list, so it
            // stays in range as long as both were filled by the same refresh.
            if (devices != null) {
                BluetoothDevice device = devices.get(index);
                macAddress = device.getAddress();
                deviceName = device.getName();
                // connectButton is assigned in onStart, which runs before the user can click a
                // row.
                connectButton.setEnabled(true);
            }
        }
    };

    private void pairDevice() {
        VbusConnectionDialogChain.Companion.getInstance().setTargetVbusDevice(macAddress, deviceName);
    }

    public void setListener(ScanDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Stops the periodic rebuild; without this, scanRunnable would keep re-posting after the
        // dialog is gone.
        handler.removeCallbacks(scanRunnable);
    }

    @Override
    public void onDestroyView() {
        // Keeps the retained dialog from being dismissed when its view is destroyed
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    /**
     * Checks the bluetooth status, prompting the user to turn on bluetooth via intent dialog if necessary
     */
    private BluetoothStatus checkBluetoothState() {

        // Returns BLUETOOTH_NOT_SUPPORTED when the feature is missing. When Bluetooth is present
        // but disabled, it launches the enable prompt and still returns null.
        if (!DeviceFeatures.INSTANCE.hasBluetoothFeature(getAppContext())) {
            return BluetoothStatus.BLUETOOTH_NOT_SUPPORTED;
        }

        if (BluetoothAdapter.getDefaultAdapter() != null && !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1);
        }
        return null;
    }

    /**
     * Rebuilds the device list from the bonded devices, sorted by name.
     * @param refreshDialog Don't refresh the dialog while we are still setting up.
     */
    private void refreshDeviceList(boolean refreshDialog) {

        // With no adapter, the previous list and adapter contents stay as they are.
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            return;
        }

        devices = filterBondedDevices(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
        // String.valueOf turns a null name into "null", so unnamed devices sort without a
        // NullPointerException.
        Collections.sort(devices, (lhs, rhs) -> String.valueOf(lhs.getName()).compareTo(String.valueOf(rhs.getName())));

        CharSequence[] listItems = new CharSequence[devices.size()];
        for (int i = 0; i < devices.size(); i++) {
            BluetoothDevice device = devices.get(i);
            // Each row shows the name and address, for example "OBD (00:11:22:33:44:55)"; a null
            // name appears as "null".
            listItems[i] = device.getName() + " (" + device.getAddress() + ")";
        }

        adapter.clear();
        adapter.addAll(listItems);
        adapter.notifyDataSetChanged();

        AlertDialog dialog = (AlertDialog) getDialog();
        // Row check state and the Connect button are only touched after onStart has run, which is
        // what the flag signals. Connect is disabled when the selected device has dropped out of
        // the list.
        if (dialog != null && refreshDialog) {
            ListView listView = dialog.getListView();
            listView.setItemChecked(findDeviceIndex(macAddress), true);
            connectButton.setEnabled(findDeviceIndex(macAddress) != -1);
        }
    }

    /**
     * Take the list of bonded devices and filter out ones we are not interested in
     * for the branded device type.
     * @param bondedDevices Unfiltered list of bonded devices from Bluetooth adapter
     * @return Filtered list
     */
    private List<BluetoothDevice> filterBondedDevices(Set<BluetoothDevice> bondedDevices) {

        // Copies the set into a list so that it can be sorted in place.
        List<BluetoothDevice> devices = new ArrayList<>(bondedDevices);

        switch (brandedDevice.getVbusDevice()) {
            case ATBS_INTERPRETER:
                // For ATBS_INTERPRETER, only named devices starting with "BT" or "MGN" are kept.
                // All other device types get the full bonded list.
                devices = StreamSupport.stream(devices).filter(d -> d.getName() != null && (d.getName().startsWith("BT") || d.getName().startsWith("MGN"))).collect(Collectors.toList());
                break;
            default:
                break;
        }

        return devices;
    }

    /**
     * Returns -1 when mac or devices is null or no address matches exactly (the comparison is
     * case-sensitive). Otherwise it returns the last matching index, because the scan runs from
     * the end.
     */
    private int findDeviceIndex(String mac) {
        int index = -1;
        if (mac != null && devices != null) {
            for (int i=devices.size()-1; i>=0; i--) {
                if (devices.get(i).getAddress().equals(mac)) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

}
