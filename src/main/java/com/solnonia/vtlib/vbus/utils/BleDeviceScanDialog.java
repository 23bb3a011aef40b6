package com.solnonia.vtlib.vbus.utils;

import android.os.Bundle;

import com.solnonia.vtlib.services.service_vbus.VbusDeviceType;

/**
 * Chooses a Bluetooth LE vehicle device (Pacific Track, Xirgo) from the bonded devices, as
 * BluetoothScanDialog does for the classic ones.
 */
public class BleDeviceScanDialog extends BluetoothScanDialog {

    public interface BleDeviceScanDialogListener extends ScanDialogListener {
    }

    public static final Factory FACTORY = new Factory();

    public static final class Factory {
        private Factory() {
        }

        public BleDeviceScanDialog newInstance(VbusDeviceType deviceType) {
            BleDeviceScanDialog f = new BleDeviceScanDialog();
            Bundle b = new Bundle();
            b.putSerializable("ARG_VBUS_BRANDED_DEVICE", deviceType);
            f.setArguments(b);
            f.setRetainInstance(true);
            return f;
        }
    }
}
