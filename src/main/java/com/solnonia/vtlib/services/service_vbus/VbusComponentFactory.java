/*
 * Holds one set of storage, preference, event, sync, publishing and permission dependencies and
 * hands them to the two kinds of vbus components it builds. createProcessor adds a user session, a
 * connection and a vehicle to all ten held dependencies and builds a VbusProcessing. createMonitor
 * passes only the asset table, device preferences and event factory, together with the connection
 * and vehicle, to build a VbusCacheProcessor. Every call returns a new object, and the factory
 * keeps no state beyond its final fields, so one instance can serve many vehicles and connections.
 */
package com.solnonia.vtlib.services.service_vbus;

import com.solnonia.hos_integration.util.IntegrationPointsPublisher;
import com.solnonia.vtlib.commands.EventFactory;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.provider.asset.AssetTable;
import com.solnonia.vtlib.provider.asset.DeviceManagerConnectionStatusDbHelper;
import com.solnonia.vtlib.provider.asset.EldMalfunctionProvider;
import com.solnonia.vtlib.provider.asset.VbusDataProvider;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import com.solnonia.vtlib.util.AssetManager;
import com.solnonia.vtlib.util.UserPermissionChecker;
import com.solnonia.vtlib.vbus.device.VbusConnection;

import kotlin.jvm.internal.Intrinsics;

/**
 * Creates the components that process data coming from a vbus connection.
 */
public final class VbusComponentFactory {

    /**
     * Set once in the constructor and passed as these same instances into every component built
     * here, so all processors and monitors share them.
     */
    private final AssetTable assetDbHelper;
    private final DeviceManagerConnectionStatusDbHelper connStatusDbHelper;
    private final VtDevicePreferences devicePrefs;
    private final EldMalfunctionProvider eldMalfunctionDbHelper;
    private final AssetManager equipmentUtil;
    private final EventFactory eventFactory;
    private final IntegrationPointsPublisher integrationPointsPublisher;
    private final SyncRequestManager syncHelper;
    private final UserPermissionChecker userUtils;
    private final VbusDataProvider vbusDataDbHelper;

    public VbusComponentFactory(AssetTable assetDbHelper, DeviceManagerConnectionStatusDbHelper connStatusDbHelper, VtDevicePreferences devicePrefs, EldMalfunctionProvider eldMalfunctionDbHelper, AssetManager equipmentUtil, EventFactory eventFactory, IntegrationPointsPublisher integrationPointsPublisher, SyncRequestManager syncHelper, UserPermissionChecker userUtils, VbusDataProvider vbusDataDbHelper) {
        // Checks run in parameter order, so construction throws at the first null argument, before
        // any field below is assigned.
        Intrinsics.checkParameterIsNotNull(assetDbHelper, "assetDbHelper");
        Intrinsics.checkParameterIsNotNull(connStatusDbHelper, "connStatusDbHelper");
        Intrinsics.checkParameterIsNotNull(devicePrefs, "devicePrefs");
        Intrinsics.checkParameterIsNotNull(eldMalfunctionDbHelper, "eldMalfunctionDbHelper");
        Intrinsics.checkParameterIsNotNull(equipmentUtil, "equipmentUtil");
        Intrinsics.checkParameterIsNotNull(eventFactory, "eventFactory");
        Intrinsics.checkParameterIsNotNull(integrationPointsPublisher, "integrationPointsPublisher");
        Intrinsics.checkParameterIsNotNull(syncHelper, "syncHelper");
        Intrinsics.checkParameterIsNotNull(userUtils, "userUtils");
        Intrinsics.checkParameterIsNotNull(vbusDataDbHelper, "vbusDataDbHelper");
        this.assetDbHelper = assetDbHelper;
        this.connStatusDbHelper = connStatusDbHelper;
        this.devicePrefs = devicePrefs;
        this.eldMalfunctionDbHelper = eldMalfunctionDbHelper;
        this.equipmentUtil = equipmentUtil;
        this.eventFactory = eventFactory;
        this.integrationPointsPublisher = integrationPointsPublisher;
        this.syncHelper = syncHelper;
        this.userUtils = userUtils;
        this.vbusDataDbHelper = vbusDataDbHelper;
    }

    /**
     * Arguments are positional: the session sits between syncHelper and userUtils, the vehicle
     * comes before vbusDataDbHelper, and the connection is last. This order must match
     * VbusProcessing's constructor, because swapping two arguments of the same type would not be
     * caught when compiling.
     */
    public final VbusProcessing createProcessor(IUserSession userSession, VbusConnection vbusManager, VbusVehicle selectedVehicle) {
        Intrinsics.checkParameterIsNotNull(userSession, "userSession");
        Intrinsics.checkParameterIsNotNull(vbusManager, "vbusManager");
        Intrinsics.checkParameterIsNotNull(selectedVehicle, "selectedVehicle");
        return new VbusProcessing(assetDbHelper, connStatusDbHelper, devicePrefs, eldMalfunctionDbHelper, equipmentUtil, eventFactory, integrationPointsPublisher, syncHelper, userSession, userUtils, selectedVehicle, vbusDataDbHelper, vbusManager);
    }

    /**
     * Needs no user session; only three of the held dependencies go to the monitor, along with the
     * same kind of connection and vehicle a processor receives.
     */
    public final VbusCacheProcessor createMonitor(VbusConnection vbusManager, VbusVehicle selectedVehicle) {
        Intrinsics.checkParameterIsNotNull(vbusManager, "vbusManager");
        Intrinsics.checkParameterIsNotNull(selectedVehicle, "selectedVehicle");
        return new VbusCacheProcessor(assetDbHelper, devicePrefs, eventFactory, vbusManager, selectedVehicle);
    }
}
