/*
 * Holds one asset record (type, name, licence plate, odometer offset, GPS and regulation settings,
 * visibility sets, linked form ids) together with its ELD connection settings and a free-form
 * string map. applyFields copies recognised EldConfigParam keys onto the eld* properties, while
 * putField and addFields store any pairs in the separate map that getFields exposes read-only.
 * Many interface accessors read and write the same backing fields as the plainly named ones, so a
 * change through one name shows through its counterpart. Setters marked with Intrinsics checks
 * reject null, and name and visibilitySetIds throw when read before they are set.
 */
package com.solnonia.vtlib.model.impl;

import com.solnonia.hos.model.IAsset;
import com.solnonia.hos.model.IFields;
import com.solnonia.hos.model.impl.AssetType;
import com.solnonia.hos.model.impl.GpsSource;
import com.solnonia.hos.model.impl.RegulationMode;
import com.solnonia.hos.model.impl.State;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.joda.time.DateTime;

public final class Asset extends Model implements IAsset, Serializable {

    private AssetType assetType = AssetType.User;
    private DateTime deletedAt;
    /**
     * Free-form extra fields; only putField and addFields write here (withField goes through
     * putField), and applyFields never touches it.
     */
    private final HashMap<String, String> fields = new HashMap();
    private String firmwareVersion;
    /**
     * Final list handed out live by getFormIds and getLinkedIds, and copied into an array by
     * getLinkedIdArray.
     */
    private final List<Long> formIds = (List) new ArrayList();
    private GpsSource gpsSource = GpsSource.EITHER_DEVICE;
    private long homeTerminalId;
    private String licensePlate;
    private State licensePlateState;
    /**
     * Public but starts null: getName throws until it is set, while direct reads such as the one
     * in equals see null.
     */
    public String name;
    private double odometerOffsetKm;
    private RegulationMode regulationMode = RegulationMode.ELD;
    private boolean useGpsOdometer;
    private boolean useManualEngineHours;
    public long[] visibilitySetIds;
    private String vin = "";
    private String eldConnectionType = "";
    private String eldDevice = "";
    private String eldDeviceDescription = "";
    private String eldDeviceManufacturer = "";
    private String eldDeviceName = "";
    /**
     * The only ELD value without an empty-string default; applyFields stores null here when the
     * text is not a whole number.
     */
    private Long eldEsn;
    private String eldMacAddress = "";
    private String eldPassword = "";
    private String eldPin = "";
    private String eldWifiApSsid = "";
    private String eldWifiApPassword = "";
    private String eldWifiSsid = "";

    @Override
    public IFields withField(String name, String value) {
        // Delegates to putField, so it writes the free-form map, not the ELD properties, and it
        // rejects a null name or value.
        return putField(name, value);
    }

    @Override
    public AssetType getAssetType() {
        return this.assetType;
    }

    @Override
    public void setAssetType(AssetType assetType) {
        // A null argument throws before assignment and leaves the old value (User by default) in
        // place.
        Intrinsics.checkParameterIsNotNull(assetType, "<set-?>");
        this.assetType = assetType;
    }

    public void setDeletedAt(DateTime dateTime) {
        this.deletedAt = dateTime;
    }

    public DateTime getDeletedAt() {
        return this.deletedAt;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getFirmwareVersion() {
        return this.firmwareVersion;
    }

    public List<Long> getFormIds() {
        // Returns the field itself, not a copy, so a caller's adds and removes change this asset.
        return this.formIds;
    }

    @Override
    public void setGpsSource(GpsSource gpsSource) {
        Intrinsics.checkParameterIsNotNull(gpsSource, "<set-?>");
        this.gpsSource = gpsSource;
    }

    @Override
    public GpsSource getGpsSource() {
        return this.gpsSource;
    }

    public void setHomeTerminalId(long id) {
        this.homeTerminalId = id;
    }

    public long getHomeTerminalId() {
        return this.homeTerminalId;
    }

    public void setLicensePlate(String licensePlate) {
        this.licensePlate = licensePlate;
    }

    public String getLicensePlate() {
        return this.licensePlate;
    }

    public void setLicensePlateState(State licensePlateState) {
        this.licensePlateState = licensePlateState;
    }

    public State getLicensePlateState() {
        return this.licensePlateState;
    }

    @Override
    public void setName(String name) {
        Intrinsics.checkParameterIsNotNull(name, "<set-?>");
        this.name = name;
    }

    @Override
    public String getName() {
        // Reading before setName or a direct assignment throws the uninitialized-property
        // exception instead of returning null.
        String name = this.name;
        if (name == null) {
            Intrinsics.throwUninitializedPropertyAccessException("name");
        }
        return name;
    }

    public void setOdometerOffsetKm(double odometerOffsetKm) {
        this.odometerOffsetKm = odometerOffsetKm;
    }

    public double getOdometerOffsetKm() {
        return this.odometerOffsetKm;
    }

    @Override
    public void setRegulationMode(RegulationMode regulationMode) {
        Intrinsics.checkParameterIsNotNull(regulationMode, "<set-?>");
        this.regulationMode = regulationMode;
    }

    @Override
    public RegulationMode getRegulationMode() {
        return this.regulationMode;
    }

    public void setUseGpsOdometer(boolean useGpsOdometer) {
        this.useGpsOdometer = useGpsOdometer;
    }

    public boolean getUseGpsOdometer() {
        return this.useGpsOdometer;
    }

    @Override
    public void setUseManualEngineHours(boolean useManualEngineHours) {
        this.useManualEngineHours = useManualEngineHours;
    }

    @Override
    public boolean getUseManualEngineHours() {
        return this.useManualEngineHours;
    }

    @Override
    public void setVin(String vin) {
        Intrinsics.checkParameterIsNotNull(vin, "<set-?>");
        this.vin = vin;
    }

    @Override
    public String getVin() {
        return this.vin;
    }

    public void setVisibilitySetIds(long[] visibilitySetIds) {
        // Stores the caller's array itself, so later writes to that array show up here.
        Intrinsics.checkParameterIsNotNull(visibilitySetIds, "<set-?>");
        this.visibilitySetIds = visibilitySetIds;
    }

    public long[] getVisibilitySetIds() {
        // Throws until the array has been set, even though the field is public.
        long[] visibilitySetIds = this.visibilitySetIds;
        if (visibilitySetIds == null) {
            Intrinsics.throwUninitializedPropertyAccessException("visibilitySetIds");
        }
        return visibilitySetIds;
    }

    public void setEldConnectionType(String eldConnectionType) {
        Intrinsics.checkParameterIsNotNull(eldConnectionType, "<set-?>");
        this.eldConnectionType = eldConnectionType;
    }

    public String getEldConnectionType() {
        return this.eldConnectionType;
    }

    public void setEldDevice(String eldDevice) {
        Intrinsics.checkParameterIsNotNull(eldDevice, "<set-?>");
        this.eldDevice = eldDevice;
    }

    public String getEldDevice() {
        return this.eldDevice;
    }

    public void setEldDeviceDescription(String eldDeviceDescription) {
        Intrinsics.checkParameterIsNotNull(eldDeviceDescription, "<set-?>");
        this.eldDeviceDescription = eldDeviceDescription;
    }

    public String getEldDeviceDescription() {
        return this.eldDeviceDescription;
    }

    public void setEldDeviceManufacturer(String eldDeviceManufacturer) {
        Intrinsics.checkParameterIsNotNull(eldDeviceManufacturer, "<set-?>");
        this.eldDeviceManufacturer = eldDeviceManufacturer;
    }

    public String getEldDeviceManufacturer() {
        return this.eldDeviceManufacturer;
    }

    public void setEldDeviceName(String deviceName) {
        Intrinsics.checkParameterIsNotNull(deviceName, "<set-?>");
        this.eldDeviceName = deviceName;
    }

    public String getEldDeviceName() {
        return this.eldDeviceName;
    }

    public void setEldEsn(Long esn) {
        // Accepts null, unlike the String ELD setters.
        this.eldEsn = esn;
    }

    public Long getEldEsn() {
        return this.eldEsn;
    }

    public void setEldMacAddress(String mac) {
        Intrinsics.checkParameterIsNotNull(mac, "<set-?>");
        this.eldMacAddress = mac;
    }

    public String getEldMacAddress() {
        return this.eldMacAddress;
    }

    public void setEldPassword(String password) {
        Intrinsics.checkParameterIsNotNull(password, "<set-?>");
        this.eldPassword = password;
    }

    @Override
    public String getEldPassword() {
        return this.eldPassword;
    }

    public void setEldPin(String eldPin) {
        Intrinsics.checkParameterIsNotNull(eldPin, "<set-?>");
        this.eldPin = eldPin;
    }

    public String getEldPin() {
        return this.eldPin;
    }

    public String getEldWifiApSsid() {
        return this.eldWifiApSsid;
    }

    public void setEldWifiApSsid(String eldWifiApSsid) {
        Intrinsics.checkParameterIsNotNull(eldWifiApSsid, "<set-?>");
        this.eldWifiApSsid = eldWifiApSsid;
    }

    public void setEldWifiApPassword(String eldWifiApPassword) {
        Intrinsics.checkParameterIsNotNull(eldWifiApPassword, "<set-?>");
        this.eldWifiApPassword = eldWifiApPassword;
    }

    public String getEldWifiApPassword() {
        return this.eldWifiApPassword;
    }

    public void setEldWifiSsid(String eldWifiSsid) {
        Intrinsics.checkParameterIsNotNull(eldWifiSsid, "<set-?>");
        this.eldWifiSsid = eldWifiSsid;
    }

    public String getEldWifiSsid() {
        return this.eldWifiSsid;
    }

    // Applies the known ELD configuration entries; other keys are ignored.
    public IAsset applyFields(Map<String, String> params) {
        // A null map throws here, before any property changes.
        Intrinsics.checkParameterIsNotNull(params, "fields");
        // Each entry is matched against the EldConfigParam keys in turn, and the first match picks
        // the setter; keys that match nothing are skipped. A null value for a String key throws in
        // that setter, leaving earlier entries already applied.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String key = entry.getKey();
            if (Intrinsics.areEqual(key, EldConfigParam.Companion.getEldConnectionType())) {
                setEldConnectionType(entry.getValue());
            } else if (Intrinsics.areEqual(key, EldConfigParam.Companion.getEldDevice())) {
                setEldDevice(entry.getValue());
            } else if (Intrinsics.areEqual(key, EldConfigParam.Companion.getEldDeviceDescription())) {
                setEldDeviceDescription(entry.getValue());
            } else if (Intrinsics.areEqual(key, EldConfigParam.Companion.getEldDeviceManufacturer())) {
                setEldDeviceManufacturer(entry.getValue());
            } else if (Intrinsics.areEqual(key, EldConfigParam.Companion.getEldDeviceName())) {
                setEldDeviceName(entry.getValue());
            } else if (Intrinsics.areEqual(key, EldConfigParam.Companion.getEldEsn())) {
                // Parses leniently: "123456" becomes 123456L, while "12ab" or "" becomes null.
                setEldEsn(StringsKt.toLongOrNull(entry.getValue()));
            } else if (Intrinsics.areEqual(key, EldConfigParam.Companion.getEldMacAddress())) {
                setEldMacAddress(entry.getValue());
            } else if (Intrinsics.areEqual(key, EldConfigParam.Companion.getEldPassword())) {
                setEldPassword(entry.getValue());
            } else if (Intrinsics.areEqual(key, EldConfigParam.Companion.getEldPin())) {
                setEldPin(entry.getValue());
            } else if (Intrinsics.areEqual(key, EldConfigParam.Companion.getEldWifiApPassword())) {
                setEldWifiApPassword(entry.getValue());
            } else if (Intrinsics.areEqual(key, EldConfigParam.Companion.getEldWifiApSsid())) {
                setEldWifiApSsid(entry.getValue());
            } else if (Intrinsics.areEqual(key, EldConfigParam.Companion.getEldWifiSsid())) {
                setEldWifiSsid(entry.getValue());
            }
        }
        // Returns this same, now mutated object rather than a new one.
        return this;
    }

    @Override
    public Map<String, String> getFields() {
        // A read-only view, not a copy: later putField or addFields calls show through it, and
        // writes through it throw UnsupportedOperationException.
        Map<String, String> unmodifiableMap = Collections.unmodifiableMap(this.fields);
        Intrinsics.checkExpressionValueIsNotNull(unmodifiableMap, "Collections.unmodifiableMap(fields)");
        return unmodifiableMap;
    }

    public Asset addFields(Map<String, String> fields) {
        Intrinsics.checkParameterIsNotNull(fields, "fields");
        // Existing keys are replaced; for example, {"a":"1"} plus {"a":"2"} leaves "a" mapped to
        // "2".
        this.fields.putAll(fields);
        return this;
    }

    public Asset putField(String name, String value) {
        Intrinsics.checkParameterIsNotNull(name, "name");
        Intrinsics.checkParameterIsNotNull(value, "value");
        this.fields.put(name, value);
        return this;
    }

    // IAsset and IEldConn call several fields by other names; each pair below is one field.

    @Override
    public IAsset copyWithFields(Map<String, String> fields) {
        // Despite the name, this mutates and returns this instance through applyFields, and the
        // free-form map is left alone.
        return applyFields(fields);
    }

    @Override
    public long getAssetId() {
        // Delegates to Model's getId.
        return getId();
    }

    @Override
    public List<Long> getLinkedIds() {
        return formIds;
    }

    @Override
    public long[] getLinkedIdArray() {
        // Unboxes each entry, so the list must hold no nulls; an empty list gives an empty array.
        long[] ids = new long[formIds.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = formIds.get(i);
        }
        return ids;
    }

    /** Copies of one asset, loaded apart, are equal: the transfer's sets of vehicles list each once. */
    @Override
    public boolean equals(Object other) {
        // Reads the name field directly, so two unnamed assets with the same id compare equal
        // without getName throwing, and areEqual treats two nulls as equal.
        return other instanceof Asset && ((Asset) other).getId() == getId() && Intrinsics.areEqual(((Asset) other).name, name);
    }

    @Override
    public int hashCode() {
        // Uses the id alone, which stays consistent with equals because equal assets share an id;
        // for example, id 5 hashes to 5, and id 4294967296 hashes to 1 because the high and low
        // words are XORed.
        return Long.hashCode(getId());
    }

    public void setNotes(String notes) {
        // Overwrites the name, and null throws through setName's check.
        setName(notes);
    }

    /** The licence plate. */
    @Override
    public String getDescription() {
        return licensePlate;
    }

    @Override
    public String getSerialNumber() {
        // setSerialNumber below replaces licensePlate, so it also changes getDescription and
        // getLicensePlate.
        return licensePlate;
    }

    @Override
    public void setSerialNumber(String serialNumber) {
        this.licensePlate = serialNumber;
    }

    @Override
    public State getState() {
        // Shares licensePlateState with getLicensePlateState and setLicensePlateState.
        return licensePlateState;
    }

    @Override
    public void setState(State state) {
        this.licensePlateState = state;
    }

    @Override
    public DateTime getTimestamp() {
        // Shares deletedAt with getDeletedAt and setDeletedAt.
        return deletedAt;
    }

    @Override
    public void setTimestamp(DateTime dateTime) {
        this.deletedAt = dateTime;
    }

    @Override
    public double getOdometerMiles() {
        // Returns odometerOffsetKm unconverted, so 10.0 set through either setter reads back as
        // 10.0 from both getters.
        return odometerOffsetKm;
    }

    @Override
    public void setOdometerMiles(double odometerMiles) {
        this.odometerOffsetKm = odometerMiles;
    }

    @Override
    public boolean isActive() {
        // Shares useGpsOdometer, so setActive(true) also makes getUseGpsOdometer return true.
        return useGpsOdometer;
    }

    @Override
    public void setActive(boolean active) {
        this.useGpsOdometer = active;
    }

    @Override
    public String getEldUsername() {
        // Shares eldConnectionType; setEldUsername, unlike setEldConnectionType, accepts null.
        return eldConnectionType;
    }

    @Override
    public void setEldUsername(String username) {
        this.eldConnectionType = username;
    }

    @Override
    public String getEldSerialNumber() {
        // Shares eldDeviceName with getEldDeviceName and setEldDeviceName.
        return eldDeviceName;
    }

    @Override
    public void setEldSerialNumber(String serialNumber) {
        this.eldDeviceName = serialNumber;
    }

    @Override
    public String getEldFirmware() {
        // Reads eldMacAddress, not the firmwareVersion field.
        return eldMacAddress;
    }

    @Override
    public void setEldFirmware(String firmware) {
        this.eldMacAddress = firmware;
    }

    @Override
    public String getEldProtocol() {
        // Shares eldPin with getEldPin and setEldPin.
        return eldPin;
    }

    @Override
    public void setEldProtocol(String protocol) {
        this.eldPin = protocol;
    }

    @Override
    public String getEldStatus() {
        // Shares eldPassword, which is also what getEldPassword returns.
        return eldPassword;
    }

    @Override
    public void setEldStatus(String status) {
        this.eldPassword = status;
    }

    @Override
    public String getEldSessionId() {
        // Reads eldWifiApPassword; there is no matching setter under this name.
        return eldWifiApPassword;
    }

    @Override
    public String getEldEndpoint() {
        // Reads eldWifiApSsid.
        return eldWifiApSsid;
    }

    @Override
    public String getEldToken() {
        // Reads eldWifiSsid.
        return eldWifiSsid;
    }

    @Override
    public String getEldHost() {
        // Shares eldDeviceDescription; setEldHost accepts null, unlike setEldDeviceDescription.
        return eldDeviceDescription;
    }

    @Override
    public void setEldHost(String host) {
        this.eldDeviceDescription = host;
    }

    @Override
    public String getEldPort() {
        // Shares eldDeviceManufacturer; setEldPort accepts null.
        return eldDeviceManufacturer;
    }

    @Override
    public void setEldPort(String port) {
        this.eldDeviceManufacturer = port;
    }

    @Override
    public Long getEldDeviceId() {
        // The same Long as getEldEsn, so it is null when no ESN was set or when it failed to
        // parse.
        return eldEsn;
    }

    // The vehicle bus device chosen for the asset, kept as its name in eldDevice.
    public String getVbusDeviceId() {
        return eldDevice;
    }

    /**
     * Returns the same eldDevice value as getVbusDeviceId.
     */
    public String getVbusDeviceName() {
        return eldDevice;
    }
}
