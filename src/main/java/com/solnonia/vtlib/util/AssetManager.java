/*
 * Wraps the asset table and the DVIR form repository to create, update and look up vehicles and
 * trailers, and copies a foreground driver's vehicle choice to linked co-driver sessions. Each
 * write path marks the asset RestState.DIRTY before handing it to the table. The two default
 * assets are static and shared by all instances, and each constructor call rewrites the default
 * trailer's notes and VIN with the localized none string. Co-driver propagation runs
 * saveSelectedAsset, then syncUserSessions, then assignCoDriverSession for each linked session.
 * That last step refreshes assets through a DriverDailyManager taken from a Provider, and
 * syncUserSessions then queues a preference sync for that co-driver's account.
 */
package com.solnonia.vtlib.util;

import android.accounts.Account;
import android.content.Context;
import android.content.res.Resources;

import com.solnonia.hos.model.IAsset;
import com.solnonia.hos.model.IModel;
import com.solnonia.hos.model.impl.AssetType;
import com.solnonia.hos.model.impl.GpsSource;
import com.solnonia.hos.model.impl.RegulationMode;
import com.solnonia.hos.model.impl.RestState;
import com.solnonia.hos.model.impl.State;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.Asset;
import com.solnonia.vtlib.model.impl.DvirForm;
import com.solnonia.vtlib.provider.asset.AssetTable;
import com.solnonia.vtlib.provider.dvirform.DvirFormRepository;
import com.solnonia.vtlib.services.service_vbus.VbusDeviceType;
import com.solnonia.vtlib.sync.model.ObjectType;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.inject.Provider;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.sequences.Sequence;

import org.joda.time.DateTime;

/**
 * Central location for interacting with asset data.
 */
public final class AssetManager {

    /**
     * Kotlin-style entry point to the static members; the null marker argument only selects the
     * public constructor.
     */
    public static final Companion Companion = new Companion(null);

    private final AssetTable assetDbHelper;
    private final DvirFormRepository dvirFormDbHelper;
    private final SyncRequestManager syncHelper;
    /**
     * Held as a Provider and resolved with get() on each use, so no DriverDailyManager is obtained
     * during construction.
     */
    private final Provider<DriverDailyManager> driverDailyUtil;
    private final Context context;
    /**
     * Shared mutable placeholders that the getters return by reference, so a caller changing one
     * changes it for every user.
     */
    private static final Asset defaultVehicle;
    private static final Asset defaultTrailer;

    static {
        defaultVehicle = new Asset();
        defaultVehicle.setNotes("None");
        defaultVehicle.setAssetType(AssetType.Vehicle);
        defaultTrailer = new Asset();
        defaultTrailer.setNotes("None");
        defaultTrailer.setAssetType(AssetType.Trailer);
    }

    public AssetManager(AssetTable assetDbHelper,
                        DvirFormRepository dvirFormDbHelper,
                        SyncRequestManager syncHelper,
                        Provider<DriverDailyManager> driverDailyUtil) {
        this.assetDbHelper = assetDbHelper;
        this.dvirFormDbHelper = dvirFormDbHelper;
        this.syncHelper = syncHelper;
        this.driverDailyUtil = driverDailyUtil;
        // The context comes from the application singleton rather than a parameter, so
        // construction needs the application instance to exist; initDefaultAssets then runs with
        // it.
        context = VtApplication.Companion.getInstance().getApplicationContext();
        initDefaultAssets();
    }

    public static final Asset getDefaultVehicle() {
        return defaultVehicle;
    }

    public static final Asset getDefaultTrailer() {
        return defaultTrailer;
    }

    /**
     * The intrinsic check throws when selectedVehicle is null. Otherwise the vehicle's vbus device
     * id is mapped through VbusDeviceType's label-or-name lookup.
     */
    public static final VbusDeviceType getVbusServiceForVehicle(IAsset selectedVehicle) {
        Intrinsics.checkParameterIsNotNull(selectedVehicle, "selectedVehicle");
        return VbusDeviceType.Companion.fromLabelOrName(selectedVehicle.getVbusDeviceId());
    }

    /**
     * Value type for list rows; equality and hashing both use name, id and asset type together.
     */
    public static final class AssetDisplayWrapper {
        private final String name;
        private final long id;
        private final AssetType assetType;

        public AssetDisplayWrapper(String name, long id, AssetType assetType) {
            this.name = name;
            this.id = id;
            this.assetType = assetType;
        }

        public String getName() {
            return name;
        }

        public long getId() {
            return id;
        }

        public AssetType getAssetType() {
            return assetType;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;

            if (!(o instanceof AssetDisplayWrapper))
                return false;

            AssetDisplayWrapper that = (AssetDisplayWrapper) o;

            return Intrinsics.areEqual(name, that.name)
                    && id == that.id
                    && Intrinsics.areEqual(assetType, that.assetType);
        }

        @Override
        public int hashCode() {
            int result = name != null ? name.hashCode() : 0;
            // Folds the 64-bit id into 32 bits by xoring its two halves, so the high bits also
            // affect the hash. For example, id 0x100000005 gives 5 ^ 1 = 4.
            result = 31 * result + (int) (id ^ (id >>> 32));
            result = 31 * result + (assetType != null ? assetType.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "AssetDisplayWrapper(name=" + name +
                    ", id=" + id +
                    ", assetType=" + assetType +
                    ")";
        }
    }

    public static final class Companion {

        private Companion() {
        }

        /**
         * Delegates to the private constructor and ignores the marker.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final Asset getDefaultVehicle() {
            return AssetManager.getDefaultVehicle();
        }

        public final Asset getDefaultTrailer() {
            return AssetManager.getDefaultTrailer();
        }

        public final VbusDeviceType getVbusServiceForVehicle(IAsset selectedVehicle) {
            return AssetManager.getVbusServiceForVehicle(selectedVehicle);
        }
    }

    /**
     * Returns the first DVIR form found among the asset's linked form ids.
     */
    public final DvirForm getDvirForms(IAsset asset) {
        // A null asset and a null linked-id list both end in a null result.
        List<Long> list = asset != null ? asset.getLinkedIds() : null;
        if (list != null) {
            Sequence ids = CollectionsKt.asSequence(list);
            if (ids != null) {
                // Adapts formById to a one-argument Kotlin function so it can be passed to
                // mapNotNull; the arity 1 given to super matches invoke.
                class FormLookup extends Lambda implements Function1 {
                    public final DvirForm formById(long id) {
                        Object object = dvirFormDbHelper.findById(Long.valueOf(id));
                        return (DvirForm) object;
                    }

                    @Override
                    public Object invoke(Object object) {
                        return formById(((Number) object).longValue());
                    }

                    FormLookup() {
                        super(1);
                    }
                }
                // The sequence is lazy: ids are looked up one at a time, ids with no stored form
                // are dropped, and firstOrNull stops at the first hit. With linked ids [7, 9]
                // where 7 has no form, both are queried and the form for 9 is returned.
                Sequence forms = kotlin.sequences.SequencesKt.mapNotNull(ids, new FormLookup());
                if (forms != null) {
                    return (DvirForm) kotlin.sequences.SequencesKt.firstOrNull(forms);
                }
            }
        }
        return null;
    }

    /**
     * Initialize the default asset objects with localized strings.
     */
    private void initDefaultAssets() {
        // Only the default trailer is changed here: its notes and VIN both become the localized
        // none string. The default vehicle keeps the notes set in the static block.
        Resources resources = context.getResources();
        Asset trailer = defaultTrailer;
        String none = resources.getString(R.string.none);
        Intrinsics.checkExpressionValueIsNotNull(none, "resources.getString(R.string.none)");
        trailer.setNotes(none);
        none = resources.getString(R.string.none);
        Intrinsics.checkExpressionValueIsNotNull(none, "resources.getString(R.string.none)");
        trailer.setVin(none);
    }

    /**
     * Fields are not stored under matching names: equipmentName goes to notes and licensePlate to
     * serialNumber.
     */
    public final boolean createAsset(AssetType assetType,
                                     String equipmentName,
                                     Map<String, String> eldFields,
                                     String name,
                                     List<Long> formIds,
                                     GpsSource gpsSource,
                                     long homeTerminalId,
                                     String licensePlate,
                                     State state,
                                     RegulationMode regulationMode,
                                     double odometerMiles,
                                     boolean active,
                                     boolean useManualEngineHours,
                                     String vin,
                                     long[] visibilitySets) {
        // Each checked parameter throws here when null. name and state are not checked and may be
        // null.
        Intrinsics.checkParameterIsNotNull(assetType, "assetType");
        Intrinsics.checkParameterIsNotNull(equipmentName, "equipmentName");
        Intrinsics.checkParameterIsNotNull(eldFields, "eldFields");
        Intrinsics.checkParameterIsNotNull(formIds, "formIds");
        Intrinsics.checkParameterIsNotNull(gpsSource, "gpsSource");
        Intrinsics.checkParameterIsNotNull(licensePlate, "licensePlate");
        Intrinsics.checkParameterIsNotNull(regulationMode, "regulationMode");
        Intrinsics.checkParameterIsNotNull(vin, "vin");
        Intrinsics.checkParameterIsNotNull(visibilitySets, "visibilitySets");

        Asset asset = new Asset();
        asset.setAssetType(assetType);
        // setNotes and setName write the same field: the equipment name is set last so it stays.
        asset.setName(name);
        asset.setNotes(equipmentName);
        // The linked ids are cleared before copying, so the form list holds exactly formIds.
        asset.getLinkedIds().clear();
        asset.getLinkedIds().addAll((Collection) formIds);
        asset.setGpsSource(gpsSource);
        asset.setHomeTerminalId(homeTerminalId);
        asset.setSerialNumber(licensePlate);
        asset.setState(state);
        asset.setOdometerMiles(odometerMiles);
        asset.copyWithFields(eldFields);
        asset.setRegulationMode(regulationMode);
        asset.setActive(active);
        asset.setUseManualEngineHours(useManualEngineHours);
        asset.setVin(vin);
        asset.setVisibilitySetIds(visibilitySets);
        asset.setRestState(RestState.DIRTY);
        assetDbHelper.insert2(asset);

        // Success means the insert left a positive local id. Zero or negative returns false.
        return asset.getLocalId() > 0;
    }

    /**
     * Stamps the equipment with the current time and the DIRTY state, then writes it. Unlike
     * updateEquipment, the table's result is discarded.
     */
    public final void updateEquipmentTime(IAsset equipment) {
        Intrinsics.checkParameterIsNotNull(equipment, "equipment");
        equipment.setTimestamp(DateTime.now());
        equipment.setRestState(RestState.DIRTY);
        assetDbHelper.update2(equipment);
    }

    /**
     * Marks the equipment DIRTY and returns whatever update2 reports, leaving the timestamp
     * unchanged.
     */
    public final int updateEquipment(IAsset equipment) {
        Intrinsics.checkParameterIsNotNull(equipment, "equipment");
        equipment.setRestState(RestState.DIRTY);
        return assetDbHelper.update2(equipment);
    }

    public final List<AssetDisplayWrapper> getAssetDisplayWrappers(int offset, int limit,
                                                                   long[] visibilitySetIds) {
        Intrinsics.checkParameterIsNotNull(visibilitySetIds, "visibilitySetIds");
        return assetDbHelper.findSummaries(offset, limit, visibilitySetIds);
    }

    public final List<IAsset> getAssetsByIds(List<Long> assetIds) {
        Intrinsics.checkParameterIsNotNull(assetIds, "assetIds");
        return assetDbHelper.findByIds(assetIds);
    }

    public final List<IAsset> getAssetsByVisibilitySets(long[] visibilitySetIds) {
        Intrinsics.checkParameterIsNotNull(visibilitySetIds, "visibilitySetIds");
        return assetDbHelper.findByNameVisibilitySetOrderedByName(visibilitySetIds);
    }

    public final int countAssetsByVisibilitySets(long[] visibilitySetIds) {
        Intrinsics.checkParameterIsNotNull(visibilitySetIds, "visibilitySetIds");
        return assetDbHelper.countByVisibilitySets(visibilitySetIds);
    }

    /**
     * Fetch an asset by local database id.
     *
     * @param id local database id
     * @return selected asset
     */
    public final IAsset getAssetById(Long id) {
        Object object = assetDbHelper.findById(id);
        return (IAsset) object;
    }

    /**
     * Overload pitfall: a primitive long argument, including a widened int, binds here and is
     * treated as a remote id. A boxed Long binds to the local-id overload above instead.
     */
    public final IAsset getAssetById(long remoteId) {
        Object object = assetDbHelper.findByRemoteId(remoteId);
        return (IAsset) object;
    }

    public final IAsset getAssetByNameAndType(String equipmentName,
                                              AssetType equipmentType) {
        Intrinsics.checkParameterIsNotNull(equipmentName, "equipmentName");
        Intrinsics.checkParameterIsNotNull(equipmentType, "equipmentType");

        // The lookup is by name alone and the type is checked afterwards. A name held by an asset
        // of another type therefore yields null, with no second search.
        IAsset asset = getAssetByName(equipmentName);
        return asset != null && asset.getAssetType() == equipmentType ? asset : null;
    }

    public final IAsset getAssetByName(String equipmentName) {
        Intrinsics.checkParameterIsNotNull(equipmentName, "equipmentName");
        return (IAsset) assetDbHelper.findByName(equipmentName);
    }

    /**
     * Matches a name on an asset of any type.
     */
    public final boolean hasAssetWithName(String equipmentName) {
        Intrinsics.checkParameterIsNotNull(equipmentName, "equipmentName");
        return getAssetByName(equipmentName) != null;
    }

    /** Applies the session's selected vehicle to its day's assets, then to each linked co-driver session. */
    public final void saveSelectedAsset(IUserSession foregroundSession) {
        // foregroundSession is not null-checked until syncUserSessions, after refreshAssets has
        // already received it.
        driverDailyUtil.get().refreshAssets(foregroundSession);
        syncUserSessions(foregroundSession);
    }

    /**
     * Copies the foreground user's asset assignments to each linked co-driver session and
     * requests a sync of the co-driver's user preferences.
     *
     * @param foregroundSession current foreground user's session
     */
    public final void syncUserSessions(IUserSession foregroundSession) {
        Intrinsics.checkParameterIsNotNull(foregroundSession, "foregroundSession");
        // A session with no linked sessions copies nothing and queues no sync.
        for (IUserSession coDriverSession : foregroundSession.getLinkedSessions()) {
            // For each co-driver, the preferences are copied first, then an incremental
            // USER_PREFERENCE sync is queued for that co-driver's own account.
            Account coDriverAccount = coDriverSession.getAccount();
            assignCoDriverSession(foregroundSession, coDriverSession);
            syncHelper.enqueueForAccount(coDriverAccount, ObjectType.USER_PREFERENCE,
                    SyncType.INCREMENTAL_SYNC);
        }
    }

    /**
     * Copies the vehicle and visibility sets of the foreground session to the co-driver
     * session and refreshes the co-driver's assets.
     *
     * @param foregroundSession current foreground user's session
     * @param coDriverSession   co-driver user session
     */
    public final void assignCoDriverSession(IUserSession foregroundSession,
                                            IUserSession coDriverSession) {
        Intrinsics.checkParameterIsNotNull(foregroundSession, "foregroundSession");
        Intrinsics.checkParameterIsNotNull(coDriverSession, "coDriverSession");
        // Preferences are written before refreshAssets runs, so the refresh is called with the
        // copied vehicle id already in place.
        long vehicleId = foregroundSession.getUserPreferenceUtil().getVehicleId();
        coDriverSession.getUserPreferenceUtil().setVehicleId(vehicleId);
        coDriverSession.getUserPreferenceUtil().setVisibilitySetIds(
                foregroundSession.getUserPreferenceUtil().getVisibilitySetIds());
        // A DriverDailyManager is taken from the Provider on every call.
        DriverDailyManager driverDaily = driverDailyUtil.get();
        driverDaily.refreshAssets(coDriverSession);
    }

    public final IAsset getAssetForSession(IUserSession userSession) {
        Intrinsics.checkParameterIsNotNull(userSession, "userSession");
        // The vehicle id from preferences is boxed, so this uses the local-id lookup, the same as
        // getAssetById(Long).
        return (IAsset) assetDbHelper
                .findById(Long.valueOf(userSession.getUserPreferenceUtil().getVehicleId()));
    }
}
