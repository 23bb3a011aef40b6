/*
 * Immutable record of one vehicle's vbus settings: the id, device type, regulation mode, GPS
 * source, ELD fields and VIN. It is built either directly or through Companion.fromAsset from an
 * IAsset. It is then passed unchanged into the factories that create the connection and its
 * components. Equality and the hash both cover all ten fields, so two instances built from the
 * same data compare equal and hash alike. Every object field except eldEsn is rejected at
 * construction when null.
 */
package com.solnonia.vtlib.services.service_vbus;

import com.solnonia.hos.model.IAsset;
import com.solnonia.hos.model.impl.GpsSource;
import com.solnonia.hos.model.impl.RegulationMode;
import com.solnonia.vtlib.util.AssetManager;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Vehicle data needed to connect to and process data from a vbus device.
 */
public final class VbusVehicle {

    /**
     * The single shared instance through which fromAsset is called, as
     * VbusVehicle.companion.fromAsset(asset).
     */
    public static final Companion companion = new Companion((DefaultConstructorMarker) null);
    private final long vehicleId;
    private final VbusDeviceType vbusDeviceInfo;
    private final RegulationMode regulationMode;
    private final GpsSource gpsSource;
    /**
     * A boxed Long because it is the only field the constructor allows to be null.
     */
    private final Long eldEsn;
    private final String eldMacAddress;
    private final String eldPin;
    private final String eldPassword;
    private final String eldWifiSsid;
    private final String vin;

    /**
     * vehicleId is a primitive and cannot be null, and eldEsn is not checked. Every other object
     * argument throws when null, checked in parameter order.
     */
    public VbusVehicle(long vehicleId, VbusDeviceType vbusDeviceInfo, RegulationMode regulationMode, GpsSource gpsSource, Long eldEsn, String eldMacAddress, String eldPin, String eldPassword, String eldWifiSsid, String vin) {
        Intrinsics.checkParameterIsNotNull(vbusDeviceInfo, "vbusDeviceInfo");
        Intrinsics.checkParameterIsNotNull(regulationMode, "regulationMode");
        Intrinsics.checkParameterIsNotNull(gpsSource, "gpsSource");
        Intrinsics.checkParameterIsNotNull(eldMacAddress, "eldMacAddress");
        Intrinsics.checkParameterIsNotNull(eldPin, "eldPin");
        Intrinsics.checkParameterIsNotNull(eldPassword, "eldPassword");
        Intrinsics.checkParameterIsNotNull(eldWifiSsid, "eldWifiSsid");
        Intrinsics.checkParameterIsNotNull(vin, "vin");
        this.vehicleId = vehicleId;
        this.vbusDeviceInfo = vbusDeviceInfo;
        this.regulationMode = regulationMode;
        this.gpsSource = gpsSource;
        this.eldEsn = eldEsn;
        this.eldMacAddress = eldMacAddress;
        this.eldPin = eldPin;
        this.eldPassword = eldPassword;
        this.eldWifiSsid = eldWifiSsid;
        this.vin = vin;
    }

    public final long getVehicleId() {
        return this.vehicleId;
    }

    public final VbusDeviceType getVbusDeviceInfo() {
        return vbusDeviceInfo;
    }

    public final RegulationMode getRegulationMode() {
        return regulationMode;
    }

    public final GpsSource getGpsSource() {
        return gpsSource;
    }

    /**
     * The only getter that may return null.
     */
    public final Long eldEsn() {
        return eldEsn;
    }

    public final String eldMacAddress() {
        return eldMacAddress;
    }

    public final String eldPin() {
        return eldPin;
    }

    public final String eldPassword() {
        return eldPassword;
    }

    public final String eldWifiSsid() {
        return eldWifiSsid;
    }

    public final String getVin() {
        return this.vin;
    }

    @Override
    public boolean equals(Object o) {
        // Identity is the fast path. Otherwise the other object must be a VbusVehicle with all ten
        // fields equal, and anything else, null included, gives false.
        if (this != o) {
            if (o instanceof VbusVehicle) {
                VbusVehicle other = (VbusVehicle) o;
                // vehicleId is compared with ==, and the rest use Intrinsics.areEqual, which
                // treats two nulls as equal and so copes with a null eldEsn on either side.
                if ((vehicleId == other.vehicleId) && Intrinsics.areEqual(vbusDeviceInfo, other.vbusDeviceInfo) && Intrinsics.areEqual(regulationMode, other.regulationMode) && Intrinsics.areEqual(gpsSource, other.gpsSource) && Intrinsics.areEqual(eldEsn, other.eldEsn) && Intrinsics.areEqual(eldMacAddress, other.eldMacAddress) && Intrinsics.areEqual(eldPin, other.eldPin) && Intrinsics.areEqual(eldPassword, other.eldPassword) && Intrinsics.areEqual(eldWifiSsid, other.eldWifiSsid) && Intrinsics.areEqual(vin, other.vin)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        long id = vehicleId;
        // Folds the 64-bit id into 32 bits by xoring its high half into its low half. For example,
        // an id of 4294967298 has high half 1 and low half 2, giving 3.
        int result = (int) (id ^ id >>> 32);
        VbusDeviceType deviceInfo = vbusDeviceInfo;
        int none = 0;
        int deviceInfoHash;
        // Only eldEsn can actually be null, since the constructor rejects null for the other
        // object fields; the null branches here and below fall back to 0.
        if (deviceInfo != null) {
            deviceInfoHash = deviceInfo.hashCode();
        } else {
            deviceInfoHash = 0;
        }

        // Each field's hash is added and the running total multiplied by 31, giving ((h0*31 +
        // h1)*31 + h2)... over the ten fields in declaration order, with overflow wrapping. For
        // example, id hash 1 and device hash 5 give (1*31 + 5)*31 = 1116 before the regulation
        // mode is added.
        result = (result * 31 + deviceInfoHash) * 31;
        RegulationMode mode = regulationMode;
        int modeHash;
        if (mode != null) {
            modeHash = mode.hashCode();
        } else {
            modeHash = 0;
        }

        result = (result + modeHash) * 31;
        GpsSource source = gpsSource;
        int sourceHash;
        if (source != null) {
            sourceHash = source.hashCode();
        } else {
            sourceHash = 0;
        }

        result = (result + sourceHash) * 31;
        Long esn = eldEsn;
        int esnHash;
        if (esn != null) {
            esnHash = esn.hashCode();
        } else {
            esnHash = 0;
        }

        result = (result + esnHash) * 31;
        String macAddress = eldMacAddress;
        int macAddressHash;
        if (macAddress != null) {
            macAddressHash = macAddress.hashCode();
        } else {
            macAddressHash = 0;
        }

        result = (result + macAddressHash) * 31;
        String text = eldPin;
        int textHash;
        if (text != null) {
            textHash = text.hashCode();
        } else {
            textHash = 0;
        }

        result = (result + textHash) * 31;
        text = eldPassword;
        if (text != null) {
            textHash = text.hashCode();
        } else {
            textHash = 0;
        }

        result = (result + textHash) * 31;
        text = eldWifiSsid;
        if (text != null) {
            textHash = text.hashCode();
        } else {
            textHash = 0;
        }

        result = (result + textHash) * 31;
        text = vin;
        // none is 0, so a null vin adds nothing; the last hash is added without a further multiply
        // by 31.
        textHash = none;
        if (text != null) {
            textHash = text.hashCode();
        }

        return result + textHash;
    }

    @Override
    public String toString() {
        return "VbusVehicle(vehicleId=" + vehicleId + ", vbusDeviceInfo=" + vbusDeviceInfo + ", regulationMode=" + regulationMode + ", gpsSource=" + gpsSource + ", eldEsn=" + eldEsn + ", eldMacAddress=" + eldMacAddress + ", eldPin=" + eldPin + ", eldPassword=" + eldPassword + ", eldWifiSsid=" + eldWifiSsid + ", vin=" + vin + ")";
    }

    public static final class Companion {

        private Companion() {
        }

        /**
         * Ignores its marker argument and delegates to the private constructor; the static
         * companion field is built through it.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * The asset's local id becomes vehicleId and the device type comes from AssetManager.
         * getEldDeviceId may return null, which becomes eldEsn. Any other getter returning null
         * makes the constructor throw.
         */
        public final VbusVehicle fromAsset(IAsset vehicle) {
            Intrinsics.checkParameterIsNotNull(vehicle, "vehicle");
            return new VbusVehicle(vehicle.getLocalId(), AssetManager.Companion.getVbusServiceForVehicle(vehicle), vehicle.getRegulationMode(), vehicle.getGpsSource(), vehicle.getEldDeviceId(), vehicle.getEldFirmware(), vehicle.getEldProtocol(), vehicle.getEldStatus(), vehicle.getEldToken(), vehicle.getVin());
        }
    }
}
