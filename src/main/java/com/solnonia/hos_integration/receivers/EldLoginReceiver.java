/*
 * Connects the ELD for the vehicle named in ELD_VEHICLE_NAME. handle rejects a missing or unknown
 * vehicle (code 3) and an already connected bus (code 4). If the session's current vehicle
 * differs, switchVehicle assigns the new vehicle to today's daily, syncs preferences, refreshes
 * assets, selects it in the session manager, resets the sticky bus data and records a remark.
 * Finally the vehicle-bus connection check runs; handle itself sends no success broadcast.
 */
package com.solnonia.hos_integration.receivers;

import android.content.Context;
import android.content.Intent;

import com.solnonia.hos.model.IAsset;
import com.solnonia.hos.model.IDriverDaily;
import com.solnonia.hos.model.impl.AssetType;
import com.solnonia.vtlib.app.UserSessionManager;
import com.solnonia.vtlib.commands.log.DailyRemarkSubmitter;
import com.solnonia.vtlib.dialogs.vbus.VbusConnectionDialogChain;
import com.solnonia.vtlib.events.ConnectionStatusHolder;
import com.solnonia.vtlib.events.VbusDataHolder;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import com.solnonia.vtlib.util.AssetManager;
import com.solnonia.vtlib.util.DriverDailyManager;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public final class EldLoginReceiver extends AbstractReceiver {

    private final UserSessionManager appState;
    private final DriverDailyManager driverDailyUtil;
    private final AssetManager equipmentUtil;
    private final SyncRequestManager syncHelper;

    public void handle() {
        String vehicleName = getIntent().getStringExtra("ELD_VEHICLE_NAME");
        // The progress dialog is shown unless the request sets this extra to false.
        boolean showProgress = getIntent().getBooleanExtra("ELD_SHOW_VBUS_PROGRESS_DIALOG", true);

        if (vehicleName == null) {
            sendFailure(3, "vehicle name is null");
            return;
        }

        IAsset newVehicle = this.equipmentUtil.getAssetByNameAndType(vehicleName, AssetType.Vehicle);
        if (newVehicle == null) {
            sendFailure(3, "Unknown vehicle name");
            return;
        }

        // Connection status comes from the sticky ConnectionStatusHolder; an existing connection
        // blocks a second login.
        if (EventBus.getDefault().getStickyEvent(ConnectionStatusHolder.class).getConnectionStatus().isConnected()) {
            sendFailure(4, "ELD already logged in");
            return;
        }

        IAsset oldVehicle = this.equipmentUtil.getAssetForSession(getUserSession());
        // Vehicles are compared by local id. With no current vehicle the switch always happens,
        // while re-selecting the same vehicle skips straight to the connection check.
        if (oldVehicle == null || newVehicle.getLocalId() != oldVehicle.getLocalId()) {
            // Today's date comes from the HOS algorithm's conversion of the current time, and that
            // day's daily receives the new vehicle.
            LocalDate today = getHosAlgorithm().toLocalDate(DateTime.now());
            switchVehicle(newVehicle, oldVehicle, getHosAlgorithm().getDailyForDate(today));
        }

        VbusConnectionDialogChain.Companion.getInstance().checkVbusConnection(getContext(), newVehicle, showProgress);
    }

    public EldLoginReceiver(Context context, Intent intent, UserSessionManager appState, DriverDailyManager driverDailyUtil,
                            AssetManager equipmentUtil, SyncRequestManager syncHelper) {
        super(context, intent);

        this.appState = appState;
        this.driverDailyUtil = driverDailyUtil;
        this.equipmentUtil = equipmentUtil;
        this.syncHelper = syncHelper;
    }

    private final void switchVehicle(IAsset newVehicle, IAsset oldVehicle, IDriverDaily selectedDaily) {
        this.driverDailyUtil.assignAsset(newVehicle, selectedDaily);

        String oldVehicleName = (oldVehicle != null) ? oldVehicle.getName() : null;
        // With no previous vehicle, the remark reads "Switched vehicle  to vehicle NAME" with an
        // empty old name.
        if (oldVehicleName == null) oldVehicleName = "";

        this.syncHelper.syncUserPreferences(SyncType.INCREMENTAL_SYNC, getUserSession());
        this.driverDailyUtil.refreshAssets(getUserSession());

        this.appState.applySelectedVehicle(Long.valueOf(newVehicle.getLocalId()));

        String message = "Switched vehicle " + oldVehicleName + " to vehicle " + newVehicle.getName();

        // A fresh empty VbusData is posted sticky, replacing the earlier bus data for later
        // readers such as DriverHistoryChangeReceiver.
        final EventBus eventBus = EventBus.getDefault();
        VbusData vbusData = new VbusData();
        eventBus.postSticky(new VbusDataHolder(vbusData));

        // The remark is stamped with the current time and carries its own new, empty VbusData.
        DailyRemarkSubmitter remarkCreator = new DailyRemarkSubmitter(getUserSession(), new VbusData(), message, null, DateTime.now());
        remarkCreator.execute();
    }
}
