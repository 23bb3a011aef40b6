/*
 * Builds one driver-history record from the vehicle-bus readings, the current location and the
 * selected asset, then runs the side effects that go with a new record. Subclasses supply only the
 * event type. createHistory drops the event under AOBRD unless its category is allowed, builds the
 * record through createHistoryBuilder, and hands it to the event-actions object. It then flags a
 * diagnostic when compliance tests fail, may start an asynchronous pre-trip inspection check,
 * publishes category-1 records and refreshes the stored asset status. Regulation mode and the
 * odometer source are fixed in the constructor from the asset selected at that moment, so a
 * factory should be built and used for a single event.
 */
package com.solnonia.vtlib.commands;

import android.content.Context;
import android.widget.Toast;

import com.solnonia.geo.StateBoundariesUtil;
import com.solnonia.geo.StateBoundaries;
import com.solnonia.hos.model.IAsset;
import com.solnonia.hos.model.IDriverDaily;
import com.solnonia.hos.model.IDriverHistory;
import com.solnonia.hos.model.impl.Country;
import com.solnonia.hos.model.impl.EventType;
import com.solnonia.hos.model.impl.OdometerSource;
import com.solnonia.hos.model.impl.RecordStatus;
import com.solnonia.hos.model.impl.RegulationMode;
import com.solnonia.hos_integration.util.IntegrationPointsPublisher;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.UserSessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.commands.remark.PreTripNoteEvent;
import com.solnonia.vtlib.compliance_tests.ComplianceTests;
import com.solnonia.vtlib.di.component.AppComponent;
import com.solnonia.vtlib.events.ConnectionStatusHolder;
import com.solnonia.vtlib.events.EventTypeHolder;
import com.solnonia.vtlib.events.MalfunctionEventHolder;
import com.solnonia.vtlib.form.model.InspectionType;
import com.solnonia.vtlib.model.IHosAlgUpdateManager;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.model.IUserPreferenceUtil;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.AssetStatus;
import com.solnonia.vtlib.model.impl.DriverHistory;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.provider.asset.AssetStatusDbHelper;
import com.solnonia.vtlib.provider.asset.EldMalfunctionProvider;
import com.solnonia.vtlib.services.location.LocationSnapshot;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import com.solnonia.vtlib.util.AccountPropertyReader;
import com.solnonia.vtlib.util.AssetManager;
import com.solnonia.vtlib.util.DvirManager;
import com.solnonia.vtlib.util.HistoryUtils;
import com.solnonia.vtlib.util.UserPermissionChecker;
import com.solnonia.vtlib.util.VinValidator;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public abstract class DriverHistoryFactory {
    private final IUserSession userSession;
    private final VbusData vbusData;
    private final DateTime eventTime;
    /**
     * Fallback VIN stored on a record when neither the bus nor the asset offers a valid one; set
     * to "unknown_vin" in the constructor.
     */
    private final String UNKNOWN_VIN;
    private final AccountPropertyReader accountPropertyUtil;
    private final Context appContext;
    private final UserSessionManager appState;
    private final AssetStatusDbHelper assetStatusDbHelper;
    private final VtDevicePreferences devicePrefs;
    private final DvirManager dvirUtil;
    private final EldEventActions eldEventActions;
    private final EldMalfunctionProvider eldMalfunctionDbHelper;
    private final AssetManager equipmentUtil;
    private final IntegrationPointsPublisher integrationPointsPublisher;
    private final StateBoundariesUtil stateBoundariesUtil;
    private final SyncRequestManager syncHelper;
    /**
     * Comes from the asset selected when the factory is built, or ELD when no asset or no mode is
     * set; it drives only the AOBRD filter and the location-name choice.
     */
    private final RegulationMode regulationMode;
    /**
     * True only when an asset was selected at construction and its isActive() returned true; it
     * switches the record's odometer source from ECU to GPS.
     */
    private final boolean useGpsOdometer;
    private final UserPermissionChecker userUtils;

    protected final IUserSession getUserSession() {
        return this.userSession;
    }

    protected final VbusData getVbusData() {
        return this.vbusData;
    }

    protected final DateTime getEventTime() {
        return this.eventTime;
    }

    protected final Context getAppContext() {
        return this.appContext;
    }

    protected final UserSessionManager getAppState() {
        return this.appState;
    }

    protected final VtDevicePreferences getDevicePrefs() {
        return this.devicePrefs;
    }

    protected final EldEventActions getEldEventActions() {
        return this.eldEventActions;
    }

    protected final EldMalfunctionProvider getEldMalfunctionDbHelper() {
        return this.eldMalfunctionDbHelper;
    }

    protected final AssetManager getEquipmentUtil() {
        return this.equipmentUtil;
    }

    protected final IntegrationPointsPublisher getIntegrationPointsPublisher() {
        return this.integrationPointsPublisher;
    }

    protected final StateBoundariesUtil getStateBoundariesUtil() {
        return this.stateBoundariesUtil;
    }

    protected final SyncRequestManager getSyncHelper() {
        return this.syncHelper;
    }

    protected final UserPermissionChecker getUserUtils() {
        return this.userUtils;
    }

    protected final RegulationMode getRegulationMode() {
        return this.regulationMode;
    }

    /**
     * The only abstract member; its value feeds the builder, the AOBRD category filter and the
     * Driving test that starts the pre-trip check, and it is called several times per record.
     */
    protected abstract EventType getEventType();

    /**
     * Returns null only when the AOBRD filter drops the event; otherwise the record is built and
     * acted on here but not saved, which is left to execute. For example, under AOBRD an event
     * whose category is 7 gives null and runs none of the steps below.
     */
    public IDriverHistory createHistory() {
        IDriverHistory history = null;
        // These are compared with getEventType().getCategory(). Under AOBRD, any type code not in this
        // set produces no history at all.
        HashSet<Integer> aobrdEventTypes = SetsKt.hashSetOf(new Integer[]{Integer.valueOf(1), Integer.valueOf(2), Integer.valueOf(3)});
        // Under AOBRD only the event types listed above are recorded
        if (this.regulationMode != RegulationMode.AOBRD || aobrdEventTypes.contains(Integer.valueOf(this.getEventType().getCategory()))) {
            // handleHistory sees the record before applyComplianceTests runs, so at that point the
            // diagnostic flag holds only what the builder set.
            history = this.createHistoryBuilder(this.getEventType()).build();
            this.eldEventActions.handleHistory(history);
            this.applyComplianceTests(history);
            // All four conditions must hold: the user is not HOS exempt, the DVIR screens are
            // enabled, the event is Driving, and the account asks for the not-performed remark.
            // The check returns at once and finishes later on another thread.
            if (!this.getUserPreferenceUtil().isHosExempt() && (this.accountPropertyUtil.isDvirUiEnabled()) && (this.getEventType() == EventType.Driving) && (this.accountPropertyUtil.isPreTripNotPerformedRemark())) {
                this.checkPreTripInspection(history);
            }
            if (history.getEventType().getCategory() == 1) {
                this.integrationPointsPublisher.publish(history);
            }
            // Runs for every record that was built, whatever its category; handleTime is then
            // called only for active duty-status records, with the record's own event time.
            this.updateAssetStatus(history);
            if (history.isActiveDutyStatus()) {
                this.eldEventActions.handleTime(history.getEventTime());
            }
        }
        return history;
    }

    /**
     * Builds the record and, when one is made, saves it for the session: the HOS figures are
     * worked out again, a sync is requested and the screens are told. Returns the saved record,
     * or null.
     */
    public IDriverHistory execute() {
        IDriverHistory history = this.createHistory();
        if (history != null) {
            this.eldEventActions.saveHistory(history);
            // The screens refresh their duty-status dialogs, and for category 7 (malfunctions,
            // diagnostics and their clearing) their indicators, on these.
            org.greenrobot.eventbus.EventBus.getDefault().post(new EventTypeHolder(history.getEventType()));
            if (history.getEventType().getCategory() == 7) {
                org.greenrobot.eventbus.EventBus.getDefault().post(new MalfunctionEventHolder(history.getEventType()));
            }
        }
        return history;
    }

    /**
     * Every dependency is pulled from the application component here, but eldEventActions is a new
     * ConnectionEventWriter tied to this session for each factory. The ELD default for
     * regulationMode differs from createHistoryBuilder, which gives the record AOBRD when its
     * asset has no mode.
     */
    public DriverHistoryFactory(IUserSession userSession, VbusData vbusData, DateTime eventTime) {
        super();
        this.userSession = userSession;
        this.vbusData = vbusData;
        this.eventTime = eventTime;
        this.UNKNOWN_VIN = "unknown_vin";
        AppComponent appComponent = VtApplication.Companion.getComponentHolder().getAppComponent();
        this.accountPropertyUtil = appComponent.getAccountPropertyUtil();
        this.appContext = appComponent.getApplicationContext();
        this.appState = appComponent.getApplicationState();
        this.assetStatusDbHelper = appComponent.getAssetStatusDbHelper();
        this.devicePrefs = appComponent.getDevicePrefs();
        this.dvirUtil = appComponent.getDvirUtil();
        this.eldEventActions = ((EldEventActions) new ConnectionEventWriter(this.userSession));
        this.eldMalfunctionDbHelper = appComponent.getEldMalfunctionDbHelper();
        this.equipmentUtil = appComponent.getEquipmentUtil();
        this.integrationPointsPublisher = appComponent.getIntegrationPointsPublisher();
        this.stateBoundariesUtil = appComponent.getStateBoundariesUtil();
        this.syncHelper = appComponent.getSyncHelper();
        IAsset selectedAsset = appComponent.getApplicationState().getSelectedAsset();
        RegulationMode mode = selectedAsset == null ? null : selectedAsset.getRegulationMode();
        if (mode == null) {
            mode = RegulationMode.ELD;
        }
        this.regulationMode = mode;
        boolean gpsOdometer = selectedAsset != null ? selectedAsset.isActive() : false;
        this.useGpsOdometer = gpsOdometer;
        this.userUtils = appComponent.getUserUtils();
    }

    /**
     * Can only turn the diagnostic flag on; a flag already set by the builder from an active
     * diagnostic is never cleared here.
     */
    protected void applyComplianceTests(IDriverHistory history) {
        ComplianceTests complianceTests = new ComplianceTests(history, this.userSession, this.eldMalfunctionDbHelper, this.devicePrefs);
        if (complianceTests.isViolated()) {
            history.setDiagnosticIndicator(true);
        }
    }

    /**
     * Looks up the cached status for the record's vehicle asset id; when none is cached nothing is
     * stored. The check uses a strict greater-than, so a status at 10:05 is kept for a 10:00
     * event, while a status at exactly 10:00 is overwritten.
     */
    protected void updateAssetStatus(IDriverHistory history) {
        if (history == null) {
            return;
        }
        else {
            AssetStatus status = this.appState.getAssetStatus(Long.valueOf(history.getVehicleAssetId()));
            if (status != null) {
                // Never overwrite a status that is newer than this event
                if ((status.getEventTime().compareTo(history.getEventTime()) > 0)) {
                    return;
                }
                else {
                    status.setEventTime(history.getEventTime());
                    status.setLatitude(history.getLatitude());
                    status.setLongitude(history.getLongitude());
                    status.setTotalEngineHours(history.getEngineHours());
                    status.setTotalOdometerKm(history.getOdometerKm());
                    // The database row is updated before the in-memory copy, so both end up
                    // holding the same position, engine hours and odometer.
                    this.assetStatusDbHelper.update2(status);
                    this.appState.setAssetStatus(status);
                }
            }

            return;
        }
    }

    /**
     * Missing engine hours or odometer become 0, and speed is read only while the sticky
     * connection status reports connected, otherwise it is 0.
     */
    protected DriverHistory.Builder createHistoryBuilder(EventType eventType) {
        Double engineHoursValue = this.vbusData.getEngineHours();
        double engineHours = engineHoursValue != null ? engineHoursValue.doubleValue() : 0;
        Double odometerValue = this.vbusData.getOdometerKm();
        double odometerKm = odometerValue != null ? odometerValue.doubleValue() : 0;
        OdometerSource odometerSource = this.useGpsOdometer ? OdometerSource.GPS : OdometerSource.ECU;
        Double speedValue = org.greenrobot.eventbus.EventBus.getDefault().getStickyEvent(ConnectionStatusHolder.class).getConnectionStatus().isConnected() ? this.vbusData.getSpeedKph() : null;
        double speedKph = speedValue != null ? speedValue.doubleValue() : 0;
        LocationSnapshot location = this.appState.getLocation();
        StateBoundaries stateBoundary = this.stateBoundariesUtil.findStateBoundaries(location.getLatitude(), location.getLongitude());
        // Since && binds tighter than ||, the state code is chosen either under AOBRD with the
        // account's isDisplayStreetAddress flag on, or for a Canadian user on a duty-status event.
        // It becomes an empty string when no state boundary contains the point; every other case
        // uses the location's own name, formatted for dark mode and odometer units.
        String locationName = (this.regulationMode == RegulationMode.AOBRD) && this.accountPropertyUtil.isDisplayStreetAddress() || (this.getUserPreferenceUtil().getCountry() == Country.Canada && eventType.isDutyStatus()) ? (stateBoundary != null ? stateBoundary.getStateCode() : "") : location.getLocationName(this.getUserPreferenceUtil().isDarkMode(), this.getUserPreferenceUtil().getOdometerUnits());
        // The asset is looked up again by the selected id rather than taken from the constructor,
        // so VIN and record mode reflect the selection at build time.
        Long assetId = this.appState.getSelectedAssetId();
        IAsset asset = assetId != null ? this.equipmentUtil.getAssetById(assetId) : null;
        String vin = this.getAssetVin(asset);
        // Both flags are false when no asset is selected; the diagnostic lookup is keyed by user
        // server id as well as asset id.
        boolean malfunction = (assetId == null || !this.eldMalfunctionDbHelper.hasActiveMalfunction(assetId.longValue())) ? false : true;
        boolean diagnostic = (assetId == null || !this.eldMalfunctionDbHelper.hasActiveDiagnostic(this.getUserPreferenceUtil().getUserServerId(), assetId.longValue())) ? false : true;
        // With no selected asset the vehicle id is 0. The co-driver lists take one entry per
        // session from getActiveSessions, in the same order, so ids and names line up by index.
        DriverHistory.Builder builder = new DriverHistory.Builder().withVehicleAssetId((assetId == null ? 0 : assetId.longValue())).withCoDriverUserIds(this.getSessionDriverIds()).withCoDriverUsernames(this.getSessionDriverNames()).withDiagnosticIndicator(diagnostic).withDistanceLastGpsKm(location.getDistanceKm());
        // Hours become whole seconds, cut toward zero by the long cast: 1.5 h gives 5400 s, and
        // 1.00001 h gives 3600.036 and so 3600 s.
        Duration engineDuration = Duration.standardSeconds(((long) (3600 * engineHours)));
        builder = builder.withEngineHours(engineDuration).withEventType(eventType).withEventTime(this.eventTime);

        builder = builder.withState(stateBoundary != null ? stateBoundary.getState() : null).withGpsSource(location.getGpsSource()).withLatitude(location.getLatitude()).withLongitude(location.getLongitude()).withLocation(locationName).withMalfunctionIndicator(malfunction).withOdometerKm(odometerKm).withOdometerSource(odometerSource).withRecordStatus(RecordStatus.Active);
        // When the looked-up asset is missing or has no mode, the record is stamped AOBRD.
        RegulationMode assetMode = asset == null ? null : asset.getRegulationMode();
        if (assetMode == null) {
            assetMode = RegulationMode.AOBRD;
        }

        // Each record gets a fresh random UUID; checkPreTripInspection later compares it with the
        // latest history's UUID to tell whether this record is still the newest.
        return builder.withRegulationMode(assetMode).withSpeedKph(speedKph).withUserServerId(this.getUserPreferenceUtil().getUserServerId()).withUsername(this.userSession.getAccountName()).withUuid(UUID.randomUUID()).withVin(vin);
    }

    protected final IHosAlgorithm getHosAlgorithm() {
        return this.userSession.getHosAlgUpdateManager().getHosAlgorithm();
    }

    protected final IHosAlgUpdateManager getHosAlgUpdateManager() {
        return this.userSession.getHosAlgUpdateManager();
    }

    protected final IUserPreferenceUtil getUserPreferenceUtil() {
        return this.userSession.getUserPreferenceUtil();
    }

    // Prefers the VIN reported by the vehicle bus, then the asset's VIN
    private final String getAssetVin(IAsset asset) {
        if (VinValidator.INSTANCE.isValidVin(this.vbusData.getVin())) {
            return this.vbusData.getVin();
        }
        // Example: a bus VIN that fails validation and an asset with a valid VIN give the asset's
        // VIN; with no asset, or an invalid asset VIN too, the result is UNKNOWN_VIN.
        return VinValidator.INSTANCE.isValidVin((asset == null ? null : asset.getVin())) ? asset.getVin() : this.UNKNOWN_VIN;
    }

    /**
     * collectionSizeOrDefault only presizes the list, using 10 when the sessions are not a
     * Collection; the order follows getActiveSessions.
     */
    private final List<Long> getSessionDriverIds() {
        Iterable<IUserSession> sessions = this.userSession.getActiveSessions();
        List<Long> ids = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(sessions, 10));
        for (IUserSession session : sessions) {
            ids.add(session.getUserPreferenceUtil().getUserServerId());
        }

        return ids;
    }

    private final List<String> getSessionDriverNames() {
        Iterable<IUserSession> sessions = this.userSession.getActiveSessions();
        List<String> names = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(sessions, 10));
        for (IUserSession session : sessions) {
            names.add(session.getAccountName());
        }

        return names;
    }

    // Warns the driver and records a remark when assets in use today have no pre-trip inspection
    private final void checkPreTripInspection(final IDriverHistory history) {
        // The callable reads history and DVIR data on the io scheduler; the result is delivered on
        // the Android main thread, where showing a Toast is allowed.
        io.reactivex.Observable.fromCallable(new Callable<PreTripCheckResult>() {
            @Override
            public PreTripCheckResult call() {
                PreTripCheckResult result = new PreTripCheckResult();
                // Only the daily that contains the event is searched, from its start time up to
                // the event time.
                IDriverDaily daily = getHosAlgorithm().getDailyAt(history.getEventTime());
                DateTime dayStart = daily.getStartTime();
                DateTime historyTime = history.getEventTime();
                // The daily's assets plus the currently selected asset, with nulls dropped, since
                // there may be no selected asset.
                Iterable assets = (Iterable) CollectionsKt.filterNotNull((Iterable) CollectionsKt.plus((Collection) daily.getAssets(), getAppState().getSelectedAsset()));
                Collection<IAsset> missing = new ArrayList<>();
                for (Object item : assets) {
                    IAsset asset = (IAsset) item;
                    // An asset counts as inspected when a matching remark exists in the range or,
                    // failing that, the DVIR manager reports a pre-trip DVIR for this user and
                    // daily.
                    boolean inspected = hasPreTripNote(dayStart, historyTime, asset.getName());
                    if (!inspected) {
                        inspected = dvirUtil.hasDvirOfType(asset.getLocalId(), getUserPreferenceUtil().getUserServerId(), daily, InspectionType.PRE_TRIP);
                    }
                    if (!inspected) {
                        missing.add(asset);
                    }
                }
                for (IAsset asset : missing) {
                    result.addEquipment(asset);
                }
                return result;
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Consumer<PreTripCheckResult>() {
            @Override
            public void accept(PreTripCheckResult result) {
                // Nothing happens when every asset was inspected, or when another record became
                // the latest history while the check ran in the background.
                if (!result.getEquipmentList().isEmpty() && history.getUuid().equals(getHosAlgorithm().getLatestHistory().getUuid())) {
                    Toast.makeText(getAppContext(), R.string.warning_perform_pre_trip_dvir, Toast.LENGTH_LONG).show();
                    // Joins the missing assets with "," after the prefix, with no limit (-1),
                    // labelling each by PreTripLabelFunction. Two assets give "Pre-trip DVIR not
                    // performed for " followed by "<type> <name>,<type> <name>", in the hash set's
                    // iteration order.
                    String comment = CollectionsKt.joinToString(result.getEquipmentList(), ",", "Pre-trip DVIR not performed for ", "", -1, "...", PreTripLabelFunction.INSTANCE);
                    // The remark is built and saved as a separate record, stamped with the same
                    // event time as the driving record.
                    new PreTripNoteEvent(getUserSession(), getVbusData(), comment, history.getEventTime()).execute();
                }
            }
        });
    }

    // True when an active remark noting the asset's pre-trip inspection exists in the given range
    private final boolean hasPreTripNote(DateTime start, DateTime end, String assetName) {
        // The expected note is built from the same localized format with the pre-trip label and
        // asset name, and must match a remark's text exactly.
        String noteFormat = this.appContext.getString(R.string.dvir_completion_note);
        String note = String.format(noteFormat, InspectionType.PRE_TRIP.getLabel(this.appContext), assetName);
        Iterable histories = HistoryUtils.getHistoryInRange(this.getHosAlgorithm().getHistory(), start, end, false, false);
        boolean found = false;
        for (Object item : histories) {
            IDriverHistory history = (IDriverHistory) item;
            // Only active Remark records count, so a remark whose record status is not Active is
            // not treated as proof of inspection.
            if (history.getEventType() == EventType.Remark && history.getRecordStatus() == RecordStatus.Active && note.equals(history.getNote())) {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * Holds the assets found without a pre-trip inspection; because they sit in a HashSet, the
     * joined remark text follows hash order, not discovery order.
     */
    private static final class PreTripCheckResult {
        private final HashSet<IAsset> equipmentList;

        public PreTripCheckResult(HashSet<IAsset> equipmentList) {
            this.equipmentList = equipmentList;
        }

        public PreTripCheckResult() {
            this(new HashSet<IAsset>());
        }

        public final HashSet<IAsset> getEquipmentList() {
            return this.equipmentList;
        }

        public final void addEquipment(IAsset equipment) {
            this.equipmentList.add(equipment);
        }
    }
}
