/*
 * Switches the selected vehicle for the authenticated user. handle rejects unauthenticated callers
 * with code 1 and resolves the vehicle by name first, then by id. switchToVehicle checks the
 * vehicle, driving state and daily certification, in that order, before applyVehicleSwitch changes
 * state. The switch stops the vehicle bus service, reassigns the current daily, stores and syncs
 * the vehicle preference, resets the posted bus data, fetches the new asset's statuses, files a
 * remark and re-checks the bus connection.
 */
package com.solnonia.hos_integration.receivers;

import android.content.Context;
import android.content.Intent;

import com.solnonia.hos.model.IAsset;
import com.solnonia.hos.model.IDriverDaily;
import com.solnonia.hos.model.impl.AssetType;
import com.solnonia.hos.model.impl.EventType;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.app.UserSessionManager;
import com.solnonia.vtlib.commands.log.DailyRemarkSubmitter;
import com.solnonia.vtlib.dialogs.vbus.VbusConnectionDialogChain;
import com.solnonia.vtlib.events.VbusDataHolder;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import com.solnonia.vtlib.util.AssetManager;
import com.solnonia.vtlib.util.AssetStatusSyncer;
import com.solnonia.vtlib.util.DriverDailyManager;
import com.solnonia.vtlib.util.VbusServiceManager;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;

/**
 * Switch to a different vehicle, given by name or by id.
 *
 * Fails with error 91 if there is no such vehicle, and with error 92 while driving
 * or once the current daily log has been certified.
 */
public final class SwitchVehicleReceiver extends AbstractReceiver {

	/**
	 * Remark prefix; applyVehicleSwitch builds its note from the same literal text.
	 */
	public final static String SWITCHED_VEHICLE = "Switched vehicle ";
	public static final Companion Companion = new Companion();

	private final UserSessionManager appState;
	private final VbusServiceManager appUtils;
	private final AssetStatusSyncer assetStatusUtil;
	private final DriverDailyManager driverDailyUtil;
	private final AssetManager equipmentUtil;
	private final SyncRequestManager syncHelper;

	public SwitchVehicleReceiver(Context context,
								 UserSessionManager appState,
								 VbusServiceManager appUtils,
								 AssetStatusSyncer assetStatusUtil,
								 DriverDailyManager driverDailyUtil,
								 AssetManager equipmentUtil,
								 Intent intent,
								 SyncRequestManager syncHelper) {
		super(context, intent);

		this.appState = appState;
		this.appUtils = appUtils;
		this.assetStatusUtil = assetStatusUtil;
		this.driverDailyUtil = driverDailyUtil;
		this.equipmentUtil = equipmentUtil;
		this.syncHelper = syncHelper;

	}

	/**
	 * Either condition is enough to count as driving: the current history event is Driving, or the
	 * application holds a driving session.
	 */
	private final boolean isCurrentlyDriving() {
		boolean result = false;
		if(getHosAlgorithm().getCurrentHistory().getEventType() == EventType.Driving)
			result = true;
		else if(VtApplication.Companion.getInstance(getContext()).getDrivingSession() != null)
			result = true;

		return result;
	}

	public void handle() {
		// Only allow changing the vehicle if logged in
		if(isAuthenticated()) {
			// The name takes precedence, and the id extra is read only when no name extra is
			// present.
			String vehicleName = getIntent().getStringExtra("HOS_SV_VEHICLE_NAME");
			if (vehicleName != null) {
				IAsset vehicle = equipmentUtil.getAssetByNameAndType(vehicleName, AssetType.Vehicle);
				switchToVehicle(vehicle);
			} else {
				if (getIntent().hasExtra("HOS_SV_VEHICLE_ID")) {
					long id = getIntent().getLongExtra("HOS_SV_VEHICLE_ID", -1L);
					IAsset asset = equipmentUtil.getAssetById(Long.valueOf(id));
					switchToVehicle(asset);
				} else {
					sendFailure(91, "No vehicle to switch");
				}
			}
		}
		else{
			// Fail when not authenticated
			sendFailure(1, "No Authenticated User");
		}
	}

	private void switchToVehicle(IAsset asset) {
		if (asset == null) {
			sendFailure(91, "Unknown vehicle to switch");
		} else if (isCurrentlyDriving()) {
			sendFailure(92, "Currently driving. Unable to switch vehicle"); // if in driving mode return error
		} else {

			// With no selected asset, the default vehicle is used as the previous one, so the id
			// comparison and the remark below still have an asset to work with.
			IAsset previousAsset = this.appState.getSelectedAsset();
			if(previousAsset == null)
				previousAsset = AssetManager.Companion.getDefaultVehicle();

			IHosAlgorithm hosAlgo = getHosAlgorithm();
			// The daily is taken at the current moment; if that daily is certified, the switch is
			// refused with 92 before any state changes.
			IDriverDaily currentDaily = hosAlgo.getDailyAt(DateTime.now());

			if (currentDaily.isCertified()) {
				// daily has been certified, can't switch vehicles anymore
				sendFailure(92, "Daily Log was already certified. Unable to switch vehicle");
			} else {
				applyVehicleSwitch(currentDaily, previousAsset, asset);
				sendSuccess();
			}
		}
	}

	private final void applyVehicleSwitch(IDriverDaily daily, IAsset previousAsset, IAsset newAsset) {
		// The comparison is by local id, so choosing the current vehicle by name or by id changes
		// nothing, but switchToVehicle still sends success.
		if (previousAsset.getLocalId() == newAsset.getLocalId()) {
			// Already the current vehicle. Do nothing.
			return ;
		}
		// The vehicle bus service is stopped first, before the daily is reassigned to the new
		// asset.
		appUtils.stopVbusService(true, getUserSession());
		driverDailyUtil.assignAsset(newAsset, daily);
		// GPS odometer use follows whether the new asset is active.
		daily.setUseGpsOdometer(newAsset.isActive());
		driverDailyUtil.updateDaily(getUserSession(), daily, false);
		// The vehicle id is written to preferences and applied to the session state before the
		// incremental preference sync, so the sync runs after the new id is stored.
		getUserPreferenceUtil().setVehicleId(newAsset.getLocalId());
		appState.applySelectedVehicle(newAsset.getLocalId());
		syncHelper.syncUserPreferences(SyncType.INCREMENTAL_SYNC, getUserSession());

		// An empty VbusData is posted as a sticky event, replacing any earlier bus data held for
		// the old vehicle.
		EventBus eventBus = EventBus.getDefault();
		VbusData data = new VbusData();
		eventBus.postSticky(new VbusDataHolder(data));

		assetStatusUtil.fetchAssetStatuses(getUserSession().getAccount(), newAsset.getLocalId());

		// add the remark
		String note = "Switched vehicle " + previousAsset.getName() + " to vehicle " + newAsset.getName();
		// This reads back the sticky holder posted just above, so the remark is normally filed
		// with the empty bus data. Example note: "Switched vehicle T1 to vehicle T2".
		VbusData vbusData = EventBus.getDefault().getStickyEvent(VbusDataHolder.class).getVbusData();
		new DailyRemarkSubmitter(getUserSession(), vbusData, note, "", DateTime.now()).execute();

		// The connection check uses appState's selected asset as it stands after
		// applySelectedVehicle.
		VbusConnectionDialogChain.Companion.getInstance().checkVbusConnection(getContext(), appState.getSelectedAsset(), true);

	}

	public static final class Companion {
		private Companion() {
		}
	}
}
