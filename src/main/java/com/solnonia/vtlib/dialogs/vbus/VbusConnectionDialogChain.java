/*
 * Walks a driver through connecting a vehicle to its vbus device by chaining dialogs on one shared
 * FragmentManager. Callers set the fragment manager and the selected vehicle on the lazily created
 * single instance, then call confirmConnect. Dialog listeners then carry control through
 * checkVbusConnection or selectDeviceType, connectToDevice, setTargetVbusDevice and
 * verifyAndConnect to promptOdometerAndConnect, which starts the vbus service. The selected
 * vehicle and the target device type, MAC address and name are fields shared by those steps. They
 * persist on the single instance between runs until setSelectedVehicle or setTargetVbusDevice
 * overwrites them, and back or dismiss actions return to earlier steps.
 */
package com.solnonia.vtlib.dialogs.vbus;

import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;

import com.solnonia.drivertraq.dialogs.SwitchEquipmentDialog;
import com.solnonia.hos.model.IAsset;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.UserSessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.crashreports.AppLogger;
import com.solnonia.vtlib.di.component.AppComponent;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.provider.asset.AssetTable;
import com.solnonia.vtlib.services.service_vbus.EldDeviceType;
import com.solnonia.vtlib.services.service_vbus.VbusDeviceType;
import com.solnonia.vtlib.util.AssetManager;
import com.solnonia.vtlib.util.VbusServiceManager;
import com.solnonia.vtlib.vbus.utils.BleDeviceScanDialog;
import com.solnonia.vtlib.vbus.utils.BluetoothScanDialog;

import java.util.Arrays;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.jvm.internal.Ref;
import kotlin.jvm.internal.StringCompanionObject;
import kotlin.reflect.KProperty;

public final class VbusConnectionDialogChain {
    /**
     * Collaborators taken from the application component in the constructor; the
     * checkExpressionValueIsNotNull calls there throw at construction if the component returns
     * null for appUtils or equipmentUtil, so later uses need no null checks.
     */
    private final AssetManager equipmentUtil;
    private final AppComponent appComp;
    private final VbusServiceManager appUtils;
    /**
     * Set only by setSelectedVehicle. Reads of it, of the three target fields and of
     * fragmentManager are guarded by checks that throw UninitializedPropertyAccessException, so
     * callers must run the setters before starting the chain.
     */
    private IAsset selectedVehicle;
    /**
     * Device type to connect to. setSelectedVehicle derives it from the vehicle and
     * selectDeviceType replaces it with the user's manual choice, so it can differ from the device
     * recorded on the vehicle; verifyAndConnect compares the two.
     */
    private VbusDeviceType targetBrandedVbusDevice;
    /**
     * Read once when the single instance is built; connectToDevice passes this same object to
     * stopVbusService on every run.
     */
    private final IUserSession userSession;
    private FragmentManager fragmentManager;
    /**
     * Target device name and MAC address, copied from the vehicle by setSelectedVehicle and
     * replaced by setTargetVbusDevice, which never leaves them null.
     */
    private String targetVbusDeviceName;
    private String targetVbusMacAddress;
    public static final Companion Companion = new Companion(null);
    /**
     * Single shared chain, built by InstanceFactory on the first Companion.getInstance call.
     * Kotlin's lazy defaults to synchronized initialization, so concurrent first calls still get
     * one instance, and its state carries over between connection flows.
     */
    private static final Lazy instance$delegate = LazyKt.lazy((Function0) InstanceFactory.INSTANCE);

    /**
     * Pulls all dependencies from the VtApplication singleton, so its app component must be ready
     * before the first Companion.getInstance call.
     */
    private VbusConnectionDialogChain() {
        this.appComp = VtApplication.Companion.getInstance().getAppComponent();
        VbusServiceManager appUtils = appComp.getAppUtils();
        Intrinsics.checkExpressionValueIsNotNull(appUtils, "appComp.appUtils");
        this.appUtils = appUtils;
        AssetManager equipmentUtil = appComp.getEquipmentUtil();
        Intrinsics.checkExpressionValueIsNotNull(equipmentUtil, "appComp.equipmentUtil");
        this.equipmentUtil = equipmentUtil;
        this.userSession = appComp.getUserSessionManager().getUserSession();
    }

    /**
     * Ignores its marker argument and delegates to the private constructor; InstanceFactory calls
     * it with null to build the single instance.
     */
    public VbusConnectionDialogChain(DefaultConstructorMarker marker) {
        this();
    }

    /**
     * Every dialog this chain shows is attached to this manager, and showing throws if it was
     * never set, so call it before confirmConnect or any other step. Returns this for chained
     * setup.
     */
    public final VbusConnectionDialogChain setFragmentManager(FragmentManager fragmentManager) {
        Intrinsics.checkParameterIsNotNull(fragmentManager, "fragmentManager");
        this.fragmentManager = fragmentManager;
        return this;
    }

    /**
     * The vehicle's device field holds the device type name, its firmware field holds the
     * MAC address and its serial number holds the device name. Calling this overwrites all three
     * target fields from the vehicle, discarding any target picked during a scan.
     */
    public final VbusConnectionDialogChain setSelectedVehicle(IAsset selectedVehicle) {
        Intrinsics.checkParameterIsNotNull(selectedVehicle, "selectedVehicle");
        this.selectedVehicle = selectedVehicle;
        this.targetBrandedVbusDevice = AssetManager.Companion.getVbusServiceForVehicle(selectedVehicle);
        this.targetVbusMacAddress = selectedVehicle.getEldFirmware();
        this.targetVbusDeviceName = selectedVehicle.getEldSerialNumber();
        return this;
    }

    /**
     * Entry point of the chain. Requires setSelectedVehicle and setFragmentManager to have run;
     * the vehicle is checked first, the manager only after the dialog and its listener are built.
     * Connect goes to checkVbusConnection with manual true, manual connection goes to
     * selectDeviceType, and cancel ends the chain.
     */
    public final void confirmConnect(final Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        IAsset vehicle = this.selectedVehicle;
        if (vehicle == null) {
            Intrinsics.throwUninitializedPropertyAccessException("selectedVehicle");
        }

        VbusConnectDialog dialog = VbusConnectDialog.Companion.newInstance(vehicle);
        dialog.setListener(new VbusConnectDialog.VbusConnectDialogListener() {
            @Override
            public void onConnect(DialogFragment dialog) {
                Intrinsics.checkParameterIsNotNull(dialog, "dialog");
                // Reads the stored vehicle through the accessor rather than the local, so it picks
                // up a vehicle replaced by setSelectedVehicle while the dialog was open.
                VbusConnectionDialogChain.this.checkVbusConnection(context, access$getSelectedVehicle$p(VbusConnectionDialogChain.this), true);
            }

            @Override
            public void onManualConnection(DialogFragment dialog) {
                Intrinsics.checkParameterIsNotNull(dialog, "dialog");
                VbusConnectionDialogChain.this.selectDeviceType(context, access$getSelectedVehicle$p(VbusConnectionDialogChain.this));
            }

            @Override
            public void onCancel(DialogFragment dialog) {
                Intrinsics.checkParameterIsNotNull(dialog, "dialog");
            }
        });
        FragmentManager fm = this.fragmentManager;
        if (fm == null) {
            Intrinsics.throwUninitializedPropertyAccessException("fragmentManager");
        }

        dialog.show(fm, "VbusConfirmConnectDialog");
    }

    /**
     * Throws a NullPointerException when the vehicle is null. A vehicle whose recorded device id
     * resolves to a known type skips device selection and goes straight to
     * promptOdometerAndConnect with the given manual flag.
     */
    public final void checkVbusConnection(final Context context, final IAsset severalSelectedVehicle, final boolean manual) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        if (severalSelectedVehicle == null) {
            Intrinsics.throwNpe();
        }

        String brandName = severalSelectedVehicle.getVbusDeviceId();
        // An empty or unrecognised device maps to NONE and takes the manual-setup branch.
        boolean deviceRequiresManualSetup = VbusDeviceType.Companion.fromLabelOrName(brandName) == VbusDeviceType.NONE;
        if (!deviceRequiresManualSetup) {
            this.promptOdometerAndConnect(severalSelectedVehicle, Boolean.valueOf(manual));
        } else {
            ConfirmDialog confirmDialog = ConfirmDialog.newInstance(context.getString(R.string.cg_dialog_title), context.getString(R.string.cg_dialog_msg), context.getString(R.string.manual_connection), context.getString(R.string.cancel), null);
            // Only the positive button continues, into selectDeviceType with the vehicle passed in
            // here; negative and neutral just let the dialog close, ending the chain.
            confirmDialog.setListener(new ConfirmDialog.AlertDialogListener() {
                @Override
                public void onPositiveClick(DialogFragment dialog) {
                    Intrinsics.checkParameterIsNotNull(dialog, "dialog");
                    VbusConnectionDialogChain.this.selectDeviceType(context, severalSelectedVehicle);
                }

                @Override
                public void onNegativeClick(DialogFragment dialog) {
                    Intrinsics.checkParameterIsNotNull(dialog, "dialog");
                }

                @Override
                public void onNeutralClick(DialogFragment dialog) {
                    Intrinsics.checkParameterIsNotNull(dialog, "dialog");
                }
            });
            FragmentManager fragmentManager = this.fragmentManager;
            if (fragmentManager == null) {
                Intrinsics.throwUninitializedPropertyAccessException("fragmentManager");
            }

            confirmDialog.show(fragmentManager, "ManualConnection");
        }

    }

    /**
     * Shows the manual device-type picker for the given vehicle. Picking a type stores it as the
     * target and runs connectToDevice; back returns to confirmConnect, which uses the stored
     * selectedVehicle rather than the argument, so that field must already be set.
     */
    public final void selectDeviceType(final Context context, IAsset severalSelectedVehicle) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(severalSelectedVehicle, "selectedVehicle");
        VbusManualSetupDialog dialog = VbusManualSetupDialog.Companion.newInstance(severalSelectedVehicle);
        dialog.setListener(new VbusManualSetupDialog.VbusManualSetupDialogListener() {
            @Override
            public void onDeviceSelected(DialogFragment dialog, VbusDeviceType selectedVbusBrandedDevice) {
                Intrinsics.checkParameterIsNotNull(dialog, "dialog");
                Intrinsics.checkParameterIsNotNull(selectedVbusBrandedDevice, "selectedVbusBrandedDevice");
                // Stored before connecting so verifyAndConnect later compares the vehicle's
                // recorded device against the user's pick instead of the type derived in
                // setSelectedVehicle.
                VbusConnectionDialogChain.this.targetBrandedVbusDevice = selectedVbusBrandedDevice;
                VbusConnectionDialogChain.this.connectToDevice(context, VbusConnectionDialogChain.this.targetBrandedVbusDevice);
            }

            @Override
            public void onBack(DialogFragment dialog) {
                Intrinsics.checkParameterIsNotNull(dialog, "dialog");
                VbusConnectionDialogChain.this.confirmConnect(context);
            }
        });
        FragmentManager fm = this.fragmentManager;
        if (fm == null) {
            Intrinsics.throwUninitializedPropertyAccessException("fragmentManager");
        }

        dialog.show(fm, "VbusSelectDeviceTypeDialog");
    }

    /**
     * Dispatches on the underlying EldDeviceType: classic Bluetooth devices get a scan dialog
     * seeded with the target MAC, BLE devices a BLE scan dialog, devices needing no pairing go
     * straight to setTargetVbusDevice, and the simulator asks for confirmation first. Dismissing
     * either scan dialog reopens selectDeviceType.
     */
    private final void connectToDevice(final Context context, VbusDeviceType deviceType) {
        // Runs before any branch, so the vbus service is stopped even when the chosen branch shows
        // nothing or the user backs out.
        this.appUtils.stopVbusService(false, this.userSession);
        EldDeviceType vbusDevice = deviceType.getVbusDevice();
        switch (vbusDevice) {
        case ATBS_INTERPRETER:
        case ATRACK_AU7:
        case ATRACK_AX9_J1939:
        case ATRACK_AX9_OBD2:
        case CALAMP_LMU_4230BT:
        case ELM325_J1708:
        case ELM327_J1939:
        case ELM327_J1939_GREEN:
        case ELM327_OBD2: {
            // Seeds the scan with the current target MAC; the field is null only if
            // setSelectedVehicle was never called or copied a null firmware value, and then this
            // throws.
            String macAddress = this.targetVbusMacAddress;
            if (macAddress == null) {
                Intrinsics.throwUninitializedPropertyAccessException("targetVbusMacAddress");
            }

            BluetoothScanDialog scanDialog = BluetoothScanDialog.newInstance(deviceType, macAddress);
            scanDialog.setListener(new BluetoothScanDialog.ScanDialogListener() {
                @Override
                public final void onScanDismissed(DialogFragment dialog) {
                    VbusConnectionDialogChain.this.selectDeviceType(context, access$getSelectedVehicle$p(VbusConnectionDialogChain.this));
                }
            });
            FragmentManager fm = this.fragmentManager;
            if (fm == null) {
                Intrinsics.throwUninitializedPropertyAccessException("fragmentManager");
            }

            scanDialog.show(fm, "VbusBluetoothDeviceScanDialog");
            break;
        }
        case AZUGA:
        case CALAMP_CMF_MDT:
        case CALAMP_SERIAL:
        case GEOTAB:
            // Mask 3 sets both bits, so setTargetVbusDevice receives a null MAC and name, stores
            // two empty strings and continues into verifyAndConnect with manual true.
            setTargetVbusDevice$default(this, (String) null, (String) null, 3, (Object) null);
            break;
        case ASTUS:
        case ATLAS:
        case ATRACK_AK11:
        case ATRACK_AK11_OBDII:
        case ATRACK_AX7B:
        case ATRACK_AX7B_OBDII:
        case ATRACK_AX11:
        case ATRACK_AX11_OBDII:
        case CALAMP_LMU_4230BLE:
        case GENX6:
        case GEOMETRIS:
        case IOSIX:
        case MGNOBDBA:
        case PACIFIC_TRACK:
        case XIRGO: {
            // Unlike the classic Bluetooth branch, the BLE scan dialog is built from the device
            // type alone, without the stored MAC.
            BleDeviceScanDialog dialog = BleDeviceScanDialog.FACTORY.newInstance(deviceType);
            dialog.setListener(new BleDeviceScanDialog.BleDeviceScanDialogListener() {
                @Override
                public void onScanDismissed(DialogFragment dialog) {
                    Intrinsics.checkParameterIsNotNull(dialog, "dialog");
                    VbusConnectionDialogChain.this.selectDeviceType(context, access$getSelectedVehicle$p(VbusConnectionDialogChain.this));
                }
            });
            FragmentManager fm = this.fragmentManager;
            if (fm == null) {
                Intrinsics.throwUninitializedPropertyAccessException("fragmentManager");
            }

            dialog.show(fm, "BleDeviceScanDialog");
            break;
        }
        case SIMULATOR: {
            ConfirmDialog confirmDialog = ConfirmDialog.newInstance(context.getString(R.string.simulator_warning), context.getString(R.string.simulator_warning_message), context.getString(R.string.yes), null, context.getString(R.string.no), null);
            confirmDialog.setListener(new ConfirmDialog.AlertDialogListener() {
                @Override
                public void onPositiveClick(DialogFragment dialog) {
                    Intrinsics.checkParameterIsNotNull(dialog, "dialog");
                    // Accepting the simulator clears MAC and name the same way as the no-pairing
                    // branch and proceeds to verifyAndConnect.
                    VbusConnectionDialogChain.setTargetVbusDevice$default(VbusConnectionDialogChain.this, (String) null, (String) null, 3, (Object) null);
                }

                @Override
                public void onNegativeClick(DialogFragment dialog) {
                    Intrinsics.checkParameterIsNotNull(dialog, "dialog");
                    // Declining returns to the device-type picker for the stored vehicle.
                    VbusConnectionDialogChain.this.selectDeviceType(context, access$getSelectedVehicle$p(VbusConnectionDialogChain.this));
                }

                @Override
                public void onNeutralClick(DialogFragment dialog) {
                    Intrinsics.checkParameterIsNotNull(dialog, "dialog");
                }
            });
            FragmentManager fm = this.fragmentManager;
            if (fm == null) {
                Intrinsics.throwUninitializedPropertyAccessException("fragmentManager");
            }

            confirmDialog.show(fm, "SimulatorConfirmationDialog");
            break;
        }
        // Types not listed above show nothing; the service stopped at the top of this method stays
        // stopped.
        default:
            return;
        }

    }

    /**
     * Default-argument bridge for setTargetVbusDevice: bit 1 of mask forces macAddress to null and
     * bit 2 forces name to null, whatever was passed, and the trailing marker is ignored. With
     * mask 3, as used in this class, both arguments become null.
     */
    public static void setTargetVbusDevice$default(VbusConnectionDialogChain chain, String macAddress, String name, int mask, Object marker) {
        if ((mask & 1) != 0) {
            macAddress = (String) null;
        }

        if ((mask & 2) != 0) {
            name = (String) null;
        }

        chain.setTargetVbusDevice(macAddress, name);
    }

    /**
     * Records the scanned or chosen device and continues the chain. Null MAC or name becomes an
     * empty string, so both target fields are non-null afterwards; the stored selectedVehicle must
     * be set, and the flow always continues as a manual connection.
     */
    public final void setTargetVbusDevice(String macAddress, String name) {
        this.targetVbusMacAddress = macAddress != null ? macAddress : "";
        this.targetVbusDeviceName = name != null ? name : "";
        IAsset vehicle = this.selectedVehicle;
        if (vehicle == null) {
            Intrinsics.throwUninitializedPropertyAccessException("selectedVehicle");
        }

        this.verifyAndConnect(vehicle, true);
    }

    /**
     * Decides whether the vehicle's recorded device already matches the target. A recognised
     * device of the same type with the same MAC goes straight to the odometer step; a recognised
     * but different type or MAC raises a mismatch dialog offering to switch vehicles, keep the old
     * setup or overwrite it; no recognised device means the target is written onto the vehicle,
     * saved and synced before continuing.
     */
    public final void verifyAndConnect(final IAsset selectedVehicle, final boolean manual) {
        Intrinsics.checkParameterIsNotNull(selectedVehicle, "selectedVehicle");
        // This method takes no Context parameter, so dialog strings come from the application
        // context held by the component.
        final Context context = this.appComp.getAppContext();
        // Holder for the asset found by MAC; the anonymous listener below can only capture final
        // locals, so the lookup result is kept in this mutable holder.
        final Ref.ObjectRef asset = new Ref.ObjectRef();
        asset.element = (IAsset) null;
        // An empty id short-circuits before fromLabelOrName is consulted; a non-empty id that
        // resolves to NONE also takes the else branch.
        boolean eldDeviceEmpty = selectedVehicle.getVbusDeviceId().length() == 0;
        if (!eldDeviceEmpty && VbusDeviceType.Companion.fromLabelOrName(selectedVehicle.getVbusDeviceId()) != VbusDeviceType.NONE) {
            VbusDeviceType currentDevice = VbusDeviceType.Companion.fromLabelOrName(selectedVehicle.getVbusDeviceId());
            VbusDeviceType targetDevice = this.targetBrandedVbusDevice;
            if (targetDevice == null) {
                Intrinsics.throwUninitializedPropertyAccessException("targetBrandedVbusDevice");
            }

            if (currentDevice == targetDevice) {
                String currentMacAddress = selectedVehicle.getEldFirmware();
                String targetMacAddress = this.targetVbusMacAddress;
                if (targetMacAddress == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("targetVbusMacAddress");
                }

                // Intrinsics.areEqual compares with equals and treats two nulls as equal. Example:
                // vehicle firmware "AA:BB" and target "AA:BB" connect directly, while an empty
                // target from the no-pairing branch against a non-empty firmware value shows the
                // mismatch dialog.
                if (Intrinsics.areEqual(currentMacAddress, targetMacAddress)) {
                    this.promptOdometerAndConnect(selectedVehicle, Boolean.valueOf(manual));
                    return;
                }
            }

            // The vehicle is already set up for another device: offer to switch vehicles or connect anyway
            String deviceName = this.targetVbusDeviceName;
            if (deviceName == null) {
                Intrinsics.throwUninitializedPropertyAccessException("targetVbusDeviceName");
            }

            String macAddress = this.targetVbusMacAddress;
            if (macAddress == null) {
                Intrinsics.throwUninitializedPropertyAccessException("targetVbusMacAddress");
            }

            Log.e("VbusConnectionDialog", "connecting to " + targetDevice.getLabel() + ' ' + deviceName + ' ' + macAddress);
            AppLogger.INSTANCE.log("VbusConnectionDialog", "connecting to " + targetDevice.getLabel() + ' ' + deviceName + ' ' + macAddress, null);
            // Looks up which asset already uses the target MAC, only when one is set; an empty MAC
            // leaves the holder null, so no truck name is shown and the switch dialog gets no real
            // asset id.
            if (!TextUtils.isEmpty((CharSequence) macAddress)) {
                AssetTable assetTable = this.appComp.getAssetTable();
                asset.element = assetTable.findByMacAddress(macAddress);
            }

            VbusDeviceType.Companion deviceTypes = VbusDeviceType.Companion;
            // Round-trips the target's enum name through fromLabelOrName to get the label shown in
            // the message.
            String brandName = deviceTypes.fromLabelOrName(targetDevice.name()).getLabel();
            // Example: a matching asset named Truck 7 gives "(Truck 7)"; no match gives an empty
            // string, so the message's second placeholder is blank.
            String truckName = asset.element == null ? "" : ("(" + ((IAsset) asset.element).getName() + ")");
            String title = context.getString(R.string.vehicle_mismatch);
            StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
            String messageFormat = context.getString(R.string.vehicle_mismatch_message);
            Intrinsics.checkExpressionValueIsNotNull(messageFormat, "appContext.getString(R.s\u2026vehicle_mismatch_message)");
            Object[] formatArgs = new Object[]{brandName, truckName};
            // Formats the mismatch message with two arguments in order: the brand label, then the
            // parenthesised truck name.
            String message = String.format(messageFormat, Arrays.copyOf(formatArgs, formatArgs.length));
            Intrinsics.checkExpressionValueIsNotNull(message, "java.lang.String.format(format, *args)");
            ConfirmDialog confirmDialog = ConfirmDialog.newInstance(title, message, context.getString(R.string.switch_vehicle), context.getString(R.string.connect_anyway), context.getString(R.string.cancel), null);
            confirmDialog.setListener(new ConfirmDialog.AlertDialogListener() {
                @Override
                public void onPositiveClick(DialogFragment dialog) {
                    Intrinsics.checkParameterIsNotNull(dialog, "dialog");
                    // Positive action: reloads the targets from the vehicle via
                    // setSelectedVehicle, then opens the switch-equipment dialog with the local id
                    // of the asset found by MAC.
                    VbusConnectionDialogChain.this.setSelectedVehicle(selectedVehicle);
                    SwitchEquipmentDialog.Factory factory = SwitchEquipmentDialog.FACTORY;
                    SwitchEquipmentDialog.SwitchDialogMode mode = SwitchEquipmentDialog.SwitchDialogMode.SWITCH;
                    IAsset matchingAsset = (IAsset) asset.element;
                    // -1 is passed as the local id when no asset uses the target MAC.
                    factory.newInstance(false, null, true, mode, null, matchingAsset != null ? matchingAsset.getLocalId() : -1L)
                            .show(access$getFragmentManager$p(VbusConnectionDialogChain.this), "switchTruckDialogFragment");
                }

                @Override
                public void onNegativeClick(DialogFragment dialog) {
                    Intrinsics.checkParameterIsNotNull(dialog, "dialog");
                    // Negative action: discards the target picked in this flow by reloading all
                    // targets from the vehicle; nothing is saved and no connection starts.
                    VbusConnectionDialogChain.this.setSelectedVehicle(selectedVehicle);
                }

                @Override
                public void onNeutralClick(DialogFragment dialog) {
                    Intrinsics.checkParameterIsNotNull(dialog, "dialog");
                    // Neutral action: overwrites the vehicle's device type, serial number and
                    // firmware with the target values, saves the equipment and requests a sync
                    // before the odometer step, the same steps as the else branch below.
                    selectedVehicle.setEldDevice(access$getTargetBrandedVbusDevice$p(VbusConnectionDialogChain.this).name());
                    selectedVehicle.setEldSerialNumber(access$getTargetVbusDeviceName$p(VbusConnectionDialogChain.this));
                    selectedVehicle.setEldFirmware(access$getTargetVbusMacAddress$p(VbusConnectionDialogChain.this));
                    access$getEquipmentUtil$p(VbusConnectionDialogChain.this).updateEquipment(selectedVehicle);
                    access$getAppComp$p(VbusConnectionDialogChain.this).getUserSessionManager().requestSync();
                    access$promptOdometerAndConnect(VbusConnectionDialogChain.this, selectedVehicle, Boolean.valueOf(manual));
                }
            });
            FragmentManager fragmentManager = this.fragmentManager;
            if (fragmentManager == null) {
                Intrinsics.throwUninitializedPropertyAccessException("fragmentManager");
            }

            confirmDialog.show(fragmentManager, "VehicleMismatchDialog");
        } else {
            VbusDeviceType targetDevice = this.targetBrandedVbusDevice;
            if (targetDevice == null) {
                Intrinsics.throwUninitializedPropertyAccessException("targetBrandedVbusDevice");
            }

            // No recognised device on the vehicle, so the target is recorded on it without asking,
            // then saved and synced before the odometer step.
            selectedVehicle.setEldDevice(targetDevice.name());
            String deviceName = this.targetVbusDeviceName;
            if (deviceName == null) {
                Intrinsics.throwUninitializedPropertyAccessException("targetVbusDeviceName");
            }

            selectedVehicle.setEldSerialNumber(deviceName);
            String macAddress = this.targetVbusMacAddress;
            if (macAddress == null) {
                Intrinsics.throwUninitializedPropertyAccessException("targetVbusMacAddress");
            }

            selectedVehicle.setEldFirmware(macAddress);
            this.equipmentUtil.updateEquipment(selectedVehicle);
            this.appComp.getUserSessionManager().requestSync();
            this.promptOdometerAndConnect(selectedVehicle, Boolean.valueOf(manual));
        }

    }

    /**
     * Last step. Active vehicles first get the odometer dialog and start the vbus service only on
     * confirmation, while cancelling ends the chain without starting it; inactive vehicles start
     * the service at once. The second argument to startVbusService is always true here, the third
     * is the manual flag.
     */
    private final void promptOdometerAndConnect(final IAsset vehicle, final Boolean manual) {
        if (vehicle.isActive()) {
            VbusOdometerInputDialog dialog = VbusOdometerInputDialog.Companion.newInstance(vehicle);
            dialog.setListener(new VbusOdometerInputDialog.VbusOdometerInputDialogListener() {
                @Override
                public void onOdometerConfirmed(DialogFragment dialog) {
                    Intrinsics.checkParameterIsNotNull(dialog, "dialog");
                    VbusServiceManager serviceManager = access$getAppUtils$p(VbusConnectionDialogChain.this);
                    IAsset asset = vehicle;
                    Boolean manualConnect = manual;
                    // manual is boxed and a null throws a NullPointerException, but each caller in
                    // this class passes Boolean.valueOf, which never returns null.
                    if (manualConnect == null) {
                        Intrinsics.throwNpe();
                    }

                    serviceManager.startVbusService(asset, true, manualConnect.booleanValue());
                }

                @Override
                public void onOdometerCancelled(DialogFragment dialog) {
                    Intrinsics.checkParameterIsNotNull(dialog, "dialog");
                }
            });
            FragmentManager fm = this.fragmentManager;
            if (fm == null) {
                Intrinsics.throwUninitializedPropertyAccessException("fragmentManager");
            }

            dialog.show(fm, "odometerInputDialog");
        } else {
            VbusServiceManager serviceManager = this.appUtils;
            if (manual == null) {
                Intrinsics.throwNpe();
            }

            serviceManager.startVbusService(vehicle, true, manual.booleanValue());
        }

    }

    /**
     * Static accessors the anonymous listeners use to reach private members; the getters for
     * fields that start unset throw UninitializedPropertyAccessException like the direct reads
     * above.
     */
    public static final FragmentManager access$getFragmentManager$p(VbusConnectionDialogChain chain) {
        FragmentManager fragmentManager = chain.fragmentManager;
        if (fragmentManager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("fragmentManager");
        }

        return fragmentManager;
    }

    public static final IAsset access$getSelectedVehicle$p(VbusConnectionDialogChain chain) {
        IAsset vehicle = chain.selectedVehicle;
        if (vehicle == null) {
            Intrinsics.throwUninitializedPropertyAccessException("selectedVehicle");
        }

        return vehicle;
    }

    public static final void access$promptOdometerAndConnect(VbusConnectionDialogChain chain, IAsset vehicle, Boolean manual) {
        chain.promptOdometerAndConnect(vehicle, manual);
    }

    public static final void access$connectToDevice(VbusConnectionDialogChain chain, Context context, VbusDeviceType deviceType) {
        chain.connectToDevice(context, deviceType);
    }

    public static final VbusDeviceType access$getTargetBrandedVbusDevice$p(VbusConnectionDialogChain chain) {
        VbusDeviceType deviceType = chain.targetBrandedVbusDevice;
        if (deviceType == null) {
            Intrinsics.throwUninitializedPropertyAccessException("targetBrandedVbusDevice");
        }

        return deviceType;
    }

    public static final void access$setTargetBrandedVbusDevice$p(VbusConnectionDialogChain chain, VbusDeviceType deviceType) {
        chain.targetBrandedVbusDevice = deviceType;
    }

    public static final VbusServiceManager access$getAppUtils$p(VbusConnectionDialogChain chain) {
        return chain.appUtils;
    }

    public static final AppComponent access$getAppComp$p(VbusConnectionDialogChain chain) {
        return chain.appComp;
    }

    public static final AssetManager access$getEquipmentUtil$p(VbusConnectionDialogChain chain) {
        return chain.equipmentUtil;
    }

    public static final String access$getTargetVbusMacAddress$p(VbusConnectionDialogChain chain) {
        String macAddress = chain.targetVbusMacAddress;
        if (macAddress == null) {
            Intrinsics.throwUninitializedPropertyAccessException("targetVbusMacAddress");
        }

        return macAddress;
    }

    public static final String access$getTargetVbusDeviceName$p(VbusConnectionDialogChain chain) {
        String deviceName = chain.targetVbusDeviceName;
        if (deviceName == null) {
            Intrinsics.throwUninitializedPropertyAccessException("targetVbusDeviceName");
        }

        return deviceName;
    }

    /**
     * Exposes the lazy holder to Companion.getInstance.
     */
    public static final Lazy access$getInstance$cp() {
        return instance$delegate;
    }


    public static final class Companion {

        static final KProperty[] $$delegatedProperties = new KProperty[]{(KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(VbusConnectionDialogChain.Companion.class), "instance", "getInstance()Lcom/solnonia/vtlib/dialogs/vbus/VbusConnectionDialogChain;"))};

        private Companion() {
        }

        /**
         * Returns the single chain, building it through InstanceFactory on the first call; every
         * later call returns the same object.
         */
        public final VbusConnectionDialogChain getInstance() {
            Lazy instance = VbusConnectionDialogChain.access$getInstance$cp();
            KProperty property = $$delegatedProperties[0];
            return (VbusConnectionDialogChain) instance.getValue();
        }

        /**
         * Ignores its marker argument; the Companion field at the top is created through it with
         * null.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
