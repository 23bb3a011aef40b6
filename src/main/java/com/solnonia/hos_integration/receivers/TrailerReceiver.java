/*
 * Hooks or drops a trailer for the session user, according to HOS_ACTION_TYPE. The set of hooked
 * trailers is the list of form ids in user preferences. Each change rewrites that list, syncs
 * preferences incrementally, refreshes the daily's assets and files a remark listing the trailers
 * before and after. A hook can create a missing trailer, and it reports success without any change
 * when the trailer is already hooked.
 */
package com.solnonia.hos_integration.receivers;

import android.content.Context;
import android.content.Intent;

import com.solnonia.hos.model.IAsset;
import com.solnonia.hos.model.impl.AssetType;
import com.solnonia.hos.model.impl.GpsSource;
import com.solnonia.hos.model.impl.RegulationMode;
import com.solnonia.hos.model.impl.State;
import com.solnonia.vtlib.commands.log.DailyRemarkSubmitter;
import com.solnonia.vtlib.events.VbusDataHolder;
import com.solnonia.vtlib.model.IUserPreferenceUtil;
import com.solnonia.vtlib.model.impl.User;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import com.solnonia.vtlib.util.AssetManager;
import com.solnonia.vtlib.util.DriverDailyManager;
import com.solnonia.vtlib.util.EnumParser;
import com.solnonia.vtlib.util.UserPermissionChecker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Ref;
import kotlin.sequences.SequencesKt;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;

/**
 * Hook / drop trailer
 *
 * Params: HOS_TRAILER_NAME
 *
 * The trailer name. When hooking a trailer that doesn't exist, it is created first if the current
 * user may manage assets; otherwise the hook fails with error code 30.
 *
 * Params: HOS_ACTION_TYPE
 *
 * HOOK (default) - hook the trailer to the driver.
 * DROP - drop a hooked trailer. Fails with error code 31 if there is no such trailer or it is not hooked.
 *
 * Both actions add a remark listing the trailers before and after the change.
 */
public final class TrailerReceiver extends AbstractReceiver {

	/**
	 * These are the values of HOS_ACTION_TYPE; handle passes HOOK as the default to EnumParser.
	 */
	enum TrailerActionType {
		HOOK,
		DROP
	}

	private final DriverDailyManager driverDailyUtil;
	private final AssetManager equipmentUtil;
	private final UserPermissionChecker userUtils;
	private final SyncRequestManager syncHelper;

	/**
	 * Remark prefix; dropTrailer uses this constant, and hookTrailer builds its note from the same
	 * literal text.
	 */
	public final static String SWITCHED_TRAILER = "Switched trailer ";
	public static final Companion Companion = new Companion();

	public TrailerReceiver(Context context,
						   Intent intent,
						   DriverDailyManager driverDailyUtil,
						   AssetManager equipmentUtil,
						   UserPermissionChecker userUtils,
						   SyncRequestManager syncHelper) {
		super(context, intent);
		this.driverDailyUtil = driverDailyUtil;
		this.equipmentUtil = equipmentUtil;
		this.userUtils = userUtils;
		this.syncHelper = syncHelper;
	}

	public void handle() {
		String actionTypeExtra = getIntent().getStringExtra("HOS_ACTION_TYPE");
		Enum<?> actionTypeHOS = EnumParser.valueOfOrDefault(TrailerActionType.class, actionTypeExtra, TrailerActionType.HOOK);

		TrailerActionType actionType = (TrailerActionType)actionTypeHOS;

		String trailerNameFromExtra = getIntent().getStringExtra("HOS_TRAILER_NAME");
		IAsset trailer = null;
		// Without a name extra the trailer stays null, so DROP fails with 31 and HOOK fails with
		// 30, with no creation attempted.
		if (trailerNameFromExtra != null) {
			trailer = equipmentUtil.getAssetByNameAndType(trailerNameFromExtra, AssetType.Trailer);
		}

		switch (actionType) {
			case HOOK:
				hookTrailer(trailer, trailerNameFromExtra);
				break;
			case DROP:
				dropTrailer(trailer);
				break;
		}
	}

	private final void dropTrailer(IAsset trailer) {
		if (trailer == null) {
			sendFailure(31, "Trailer drop failed! No trailer to dropped.");
			return;
		}
		// The ids come from the form ids in preferences; attachedTrailers resolves them to assets
		// for the filter and the remark.
		List<Long> attachedTrailerIds = getUserSession().getUserPreferenceUtil().getFormIds();
		List<IAsset> attachedTrailers = equipmentUtil.getAssetsByIds(attachedTrailerIds);

		// Membership is checked against the stored ids, not the resolved assets.
		if (attachedTrailerIds.contains(trailer.getLocalId())) {

			List<IAsset> updatedAssets = new ArrayList<>();
			// Keeps every hooked asset except the dropped one, in order; for example, hooked [A,
			// B, C] with B dropped gives [A, C].
			for (Object el : attachedTrailers) {
				IAsset asset = (IAsset)el;
				if (asset.getLocalId() != trailer.getLocalId()) {
					updatedAssets.add(asset);
				}
			}
			IUserPreferenceUtil userPreferenceUtil = getUserPreferenceUtil();
			Iterable trailers = updatedAssets;
			// collectionSizeOrDefault gives the list's size as the capacity, falling back to 10
			// for an iterable that is not a collection.
			Collection trailerIds = (new ArrayList(CollectionsKt.collectionSizeOrDefault(trailers, 10)));

			for (Object item : trailers) {
				trailerIds.add(((IAsset)item).getLocalId());
			}

			// The new id list is stored before the sync and the asset refresh, so both run after
			// the change.
			userPreferenceUtil.setFormIds((List)trailerIds);

			syncHelper.syncUserPreferences(SyncType.INCREMENTAL_SYNC, getUserSession());

			driverDailyUtil.refreshAssets(getUserSession());

			// add the remark
			String note = SWITCHED_TRAILER + CollectionsKt.joinToString(attachedTrailers, ", ", "", "", -1, "...", asset -> asset.getName()) + " to trailer " + CollectionsKt.joinToString(updatedAssets, ", ", "", "", -1, "...", asset -> asset.getName());
			// Example: hooked [A, B, C] with B dropped yields the note "Switched trailer A, B, C
			// to trailer A, C", filed with the current sticky bus data.
			VbusData vbusData = EventBus.getDefault().getStickyEvent(VbusDataHolder.class).getVbusData();

			new DailyRemarkSubmitter(getUserSession(), vbusData, note, "", DateTime.now()).execute();


			sendSuccess();
		} else {
			sendFailure(31, "Trailer drop failed! Trailer was not hooked.");
		}
	}

	private final void hookTrailer(IAsset trailer, String trailerNameFromExtra) {
		// A final holder whose element can be reassigned after creation while the filter lambda
		// below can still read it.
		Ref.ObjectRef<IAsset> selectedTrailer = new Ref.ObjectRef<>();
		selectedTrailer.element = trailer;

		// Creation is tried only when the lookup failed and a name was given; it also requires
		// canManageAssets for the user.
		if (selectedTrailer.element == null && trailerNameFromExtra != null) {

			// create the missing trailer when the user may manage assets
			if (userUtils.canManageAssets(getUserPreferenceUtil().getUserServerId())) {
				User currentUser = userUtils.getUser(getUserPreferenceUtil().getUserServerId());
				// Without a user record, the new trailer's home terminal id is 0.
				long currentHomeTerminald = currentUser != null ? currentUser.getHomeTerminalId() : 0L;

				AssetManager assetManager = this.equipmentUtil;
				AssetType assetType = AssetType.Trailer;
				HashMap modules = new HashMap();
				GpsSource gpsSource = GpsSource.EITHER_DEVICE;
				String vin = "";
				List serialLabels = new ArrayList();
				long homeTerminalId = currentHomeTerminald;
				String imei = "";
				RegulationMode regulationMode = RegulationMode.ELD;

				// The trailer is created with an empty VIN, IMEI and module map, no serial labels,
				// no state, ELD mode, GPS from either device and the session's visibility sets.
				assetManager.createAsset(assetType, trailerNameFromExtra, modules, vin, serialLabels, gpsSource, homeTerminalId, imei, (State) null, regulationMode, 0.0D, false, false, "", getUserSession().getVisibilitySetIds());


				// The trailer is looked up again by name and type rather than taken from
				// createAsset; if this still finds nothing, the hook fails with 30.
				selectedTrailer.element = equipmentUtil.getAssetByNameAndType(trailerNameFromExtra, AssetType.Trailer);

				syncHelper.syncAssets(SyncType.INCREMENTAL_SYNC, getUserSession());
			}
		}

		List<Long> attachedTrailerIds = getUserSession().getUserPreferenceUtil().getFormIds();
		List<IAsset> attachedTrailers = equipmentUtil.getAssetsByIds(attachedTrailerIds);

		String note;
		if (selectedTrailer.element != null) {
			// An already-hooked trailer skips the preference change and the remark, but still
			// reaches sendSuccess.
			boolean trailerNotAttached = true;
			for (IAsset asset : attachedTrailers) {
				if (asset.getLocalId() == selectedTrailer.element.getLocalId()) {
					trailerNotAttached = false;
					break;
				}
			}
			if (trailerNotAttached) {
				// The filter drops any entry with the selected id and the selected trailer is
				// appended last; for example, hooked [A, B] plus C gives [A, B, C].
				List<IAsset> dropped = SequencesKt.toList(SequencesKt.plus(SequencesKt.filter(CollectionsKt.asSequence(attachedTrailers), candidate -> candidate.getLocalId() != selectedTrailer.element.getLocalId()), selectedTrailer.element));
				IUserPreferenceUtil userPreferenceUtil = getUserPreferenceUtil();
				Iterable trailers = dropped;
				Collection trailerIds = (Collection)(new ArrayList(CollectionsKt.collectionSizeOrDefault(trailers, 10)));

				for (Object o : trailers) {
					IAsset asset = (IAsset) o;
					trailerIds.add(asset.getLocalId());
				}

				userPreferenceUtil.setFormIds((List)trailerIds);

				syncHelper.syncUserPreferences(SyncType.INCREMENTAL_SYNC, getUserSession());
				driverDailyUtil.refreshAssets(getUserSession());

				// Example note for that case: "Switched trailer A, B to trailer A, B, C".
				note = "Switched trailer " + CollectionsKt.joinToString(attachedTrailers, ", ", "", "", -1, "...", asset -> asset.getName()) + " to trailer " + CollectionsKt.joinToString(dropped, ", ", "", "", -1, "...", asset -> asset.getName());
				VbusData vbusData = EventBus.getDefault().getStickyEvent(VbusDataHolder.class).getVbusData();
                DailyRemarkSubmitter d = new DailyRemarkSubmitter(getUserSession(), vbusData, note, "", DateTime.now());
                d.execute();

			}
			sendSuccess();
		} else {
			// Reached when no name was given, when the trailer is missing and the user may not
			// manage assets, or when the created trailer could not be found again.
			sendFailure(30, "Trailer hook failed! Trailer not found.");
		}
	}

	public static final class Companion {
		private Companion() {
		}
	}
}
