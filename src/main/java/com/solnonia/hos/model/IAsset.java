/*
 * Describes a vehicle, trailer or user record (see AssetType). It also inherits ELD connection
 * settings, a string field map and the shared model bookkeeping, and it is Serializable so whole
 * objects can be passed as a unit. copyWithFields returns an IAsset built from the given map.
 */
package com.solnonia.hos.model;

import com.solnonia.hos.model.impl.AssetType;
import com.solnonia.hos.model.impl.GpsSource;
import com.solnonia.hos.model.impl.RegulationMode;
import com.solnonia.hos.model.impl.State;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public interface IAsset extends IEldConn, IFields, IModel, Serializable {

    IAsset copyWithFields(Map<String, String> fields);

    String getVbusDeviceId();

    String getVbusDeviceName();

    void setEldDevice(String eldDevice);

    String getLicensePlate();

    AssetType getAssetType();

    /**
     * Odometer is kept in miles here, while IDriverHistory records use kilometres; UnitConversions
     * holds the factors between them.
     */
    void setOdometerMiles(double odometerMiles);

    void setAssetType(AssetType assetType);

    void setGpsSource(GpsSource gpsSource);

    void setRegulationMode(RegulationMode regulationMode);

    void setState(State state);

    void setName(String name);

    void setTimestamp(DateTime dateTime);

    void setUseManualEngineHours(boolean useManualEngineHours);

    DateTime getTimestamp();

    void setVin(String vin);

    void setActive(boolean active);

    String getName();

    void setSerialNumber(String serialNumber);

    /**
     * Linked ids are exposed both as a List of boxed Longs and, through getLinkedIdArray, as a
     * primitive array.
     */
    List<Long> getLinkedIds();

    void setNotes(String notes);

    GpsSource getGpsSource();

    long getAssetId();

    String getVin();

    State getState();

    String getDescription();

    double getOdometerMiles();

    RegulationMode getRegulationMode();

    boolean getUseManualEngineHours();

    boolean isActive();

    String getSerialNumber();

    long[] getLinkedIdArray();

}
