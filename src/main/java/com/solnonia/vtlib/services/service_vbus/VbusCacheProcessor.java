/*
 * Turns vehicle-bus readings into automatic duty events while the selected vehicle is in ELD mode.
 * The constructor loads the driver's latest duty event, sets the speed threshold, subscribes to
 * the stream and registers for vehicle updates, and dispose undoes these. Each reading is checked
 * for a data gap, then its RPM drives power events, then its speed drives drive events and a
 * stationary timer that later records an on-duty yard move, and finally it becomes latestVbusData.
 * lastDriverHistory holds the newest event created here and is merged with session history to
 * decide whether the driver is driving.
 */
package com.solnonia.vtlib.services.service_vbus;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.solnonia.hos.calculation.UnitConversions;
import com.solnonia.hos.model.IDriverHistory;
import com.solnonia.hos.model.impl.EventType;
import com.solnonia.hos.model.impl.HosException;
import com.solnonia.hos.model.impl.RegulationMode;
import com.solnonia.vtlib.app.UserSessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.commands.EventFactory;
import com.solnonia.vtlib.crashreports.AppLogger;
import com.solnonia.vtlib.di.component.AppComponent;
import com.solnonia.vtlib.events.VehicleUpdatedEvent;
import com.solnonia.vtlib.exceptions.VtReportErrorException;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.provider.asset.AssetTable;
import com.solnonia.vtlib.provider.asset.DriverHistoryDao;
import com.solnonia.vtlib.util.AccountPropertyReader;
import com.solnonia.vtlib.util.AppUtils;
import com.solnonia.vtlib.util.BoundedQueue;
import com.solnonia.vtlib.vbus.device.VbusConnection;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.ReadableDuration;
import org.joda.time.ReadableInstant;

public final class VbusCacheProcessor {

    private final VtDevicePreferences devicePrefs;
    private final String TAG;
    /**
     * Used outside AOBRD mode, where the driving threshold is this value times UnitConversions'
     * kilometers-per-mile factor.
     */
    private final double fallbackMultiplier;

    private final Observable<VbusData> vbusDataObservable;
    private Disposable eventSubscription;
    /**
     * Pending countdown to an automatic on-duty event; a disposed value counts as no timer in
     * startStationaryTimer.
     */
    private Disposable stationaryTimer;

    /**
     * Foreground session: its demo flag and preferences gate automatic events and decide whether
     * session HOS history is consulted.
     */
    private final IUserSession userSession;
    /**
     * Primary session: the driver whose id loads duty history and in whose name every event here
     * is created.
     */
    private final IUserSession activeSession;

    private final AssetTable assetDbHelper;
    private final DriverHistoryDao driverHistoryDbHelper;

    private final EventFactory eventFactory;
    private final UserSessionManager sessionManager;
    private final AppComponent appComponent;
    private final AccountPropertyReader accountPropertyUtil;
    private final VbusConnection vbusManager;

    private VbusVehicle selectedVehicle;

    private double drivingThreshold;

    private final ThresholdFilter drivingWindow;
    private final ThresholdFilter powerWindow;

    /**
     * Volatile because it is written both from stream callbacks and from the stationary timer's
     * callback, which RxJava's timer runs on its computation scheduler by default.
     */
    volatile private IDriverHistory lastDriverHistory;

    /**
     * Starts false, so the first reading above the RPM threshold produces a power-on event.
     */
    private boolean powerOn;

    /**
     * Previous reading, starting as an empty VbusData rather than null; goOnDutyAuto attaches it
     * to yard-move events.
     */
    private VbusData latestVbusData;

    /**
     * These four queues, each sized 15, are read only for the log lines written when an automatic
     * event fires.
     */
    private final BoundedQueue<Double> speedCache = new BoundedQueue<Double>(15);
    private final BoundedQueue<Double> rpmCache = new BoundedQueue<Double>(15);
    private final BoundedQueue<DateTime> drivingTimestampCache = new BoundedQueue<DateTime>(15);
    private final BoundedQueue<DateTime> powerTimestampCache = new BoundedQueue<DateTime>(15);

    public VbusCacheProcessor(AssetTable assetDbHelper, VtDevicePreferences devicePrefs, EventFactory eventFactory, VbusConnection vbusManager, VbusVehicle selectedVehicle) {
        this.assetDbHelper = assetDbHelper;
        this.devicePrefs = devicePrefs;
        this.eventFactory = eventFactory;
        this.vbusManager = vbusManager;
        this.selectedVehicle = selectedVehicle;
        this.TAG = VbusCacheProcessor.class.getSimpleName();
        this.appComponent = VtApplication.Companion.getInstance().getAppComponent();
        this.sessionManager = this.appComponent.getUserSessionManager();
        AccountPropertyReader accountPropertyReader = this.appComponent.getAccountPropertyUtil();
        this.accountPropertyUtil = accountPropertyReader;
        DriverHistoryDao driverHistoryDao = this.appComponent.getDriverHistoryDbHelper();
        this.driverHistoryDbHelper = driverHistoryDao;
        this.fallbackMultiplier = 5.0d;
        this.userSession = this.sessionManager.requireForegroundSession();
        IUserSession primarySession = this.sessionManager.getPrimarySession();
        // Without a primary session construction fails here, before any subscription or
        // registration happens.
        if (primarySession == null) {
            throw new NullPointerException();
        }
        this.activeSession = primarySession;
        // Must follow the assignments of activeSession and selectedVehicle, which supply the
        // driver and vehicle ids.
        this.lastDriverHistory = loadCurrentDriverHistory();
        // AOBRD: the user's speed override if set, else the account threshold, times the distance
        // multiplier for the odometer units; otherwise the fallback. refreshDrivingThreshold
        // repeats this formula, so both must change together.
        this.drivingThreshold = selectedVehicle.getRegulationMode() == RegulationMode.AOBRD ? (this.activeSession.getUserPreferenceUtil().isVbusSpeedOverridden() ? this.activeSession.getUserPreferenceUtil().getVbusSpeedOverride() : this.accountPropertyUtil.getVbusSpeedThresholdAobrd()) * AppUtils.INSTANCE.getDistanceMultiplier(this.activeSession.getUserPreferenceUtil().getOdometerUnits()) : this.fallbackMultiplier * UnitConversions.INSTANCE.getKilometersPerMile();
        this.vbusDataObservable = this.vbusManager.getDataStream();
        this.drivingWindow = new ThresholdFilter(this.drivingThreshold, this.vbusManager.getFirmwareVersion());
        this.powerWindow = new ThresholdFilter(this.accountPropertyUtil.getRpmPowerThreshold(), this.vbusManager.getFirmwareVersion());
        this.latestVbusData = new VbusData();
        AppLogger appLogger = AppLogger.INSTANCE;
        String str = this.TAG;
        appLogger.log(str, "VbusCacheProcessing() objectId=" + toString(), null);
        // Subscribing and registering come last because the stream may emit as soon as it is
        // subscribed, and every field the callbacks read must already be set.
        subscribeVbusData();
        EventBus.getDefault().register(this);
    }

    @Subscribe
    public final void onEvent(VehicleUpdatedEvent event) {
        // A missing vehicle is reported to Crashlytics and the current vehicle and threshold are
        // kept.
        if (event.getVehicle() == null) {
            Crashlytics.logException(new VtReportErrorException("VbusCacheProcessing: Unknown vehicle update", null));
            return;
        }
        this.selectedVehicle = VbusVehicle.companion.fromAsset(event.getVehicle());
        refreshDrivingThreshold();
    }

    public final void dispose() {
        AppLogger appLogger = AppLogger.INSTANCE;
        String str = this.TAG;
        appLogger.log(str, "starting dispose VbusCacheProcessing objectId=" + toString(), null);
        // Unregistering first stops vehicle updates from arriving while the subscription and timer
        // are torn down; the connection is disposed last.
        EventBus.getDefault().unregister(this);
        disposeEventSubscription();
        cancelStationaryTimer();
        vbusManager.dispose();
        appLogger = AppLogger.INSTANCE;
        str = this.TAG;
        appLogger.log(str, "ending dispose VbusCacheProcessing objectId=" + toString(), null);
    }

    /**
     * Walks the session's HOS history from its last entry backwards and takes the first
     * duty-status entry at or before time, then lets lastDriverHistory win if nothing matched or
     * the cached event is newer, even when it lies after time. Example: history Driving at 10:00,
     * time 10:15 and a cached yard move at 10:20 give the yard move's type.
     */
    private final EventType determineEventType(DateTime time) {
        IDriverHistory localDriverHistory = (IDriverHistory) null;
        // Demo sessions skip the history and rely only on lastDriverHistory.
        if (!userSession.isDemo()) {
            Iterator iterator = kotlin.sequences.SequencesKt.filter(kotlin.collections.CollectionsKt.asSequence((Iterable) kotlin.collections.CollectionsKt.reversed((Iterable) userSession.getHosAlgorithm().getHistory())), DutyStatusFilter.INSTANCE).iterator();
            while (iterator.hasNext()) {
                IDriverHistory candidate = (IDriverHistory) iterator.next();
                if (candidate.getEventTime().compareTo((ReadableInstant) time) <= 0) {
                    localDriverHistory = candidate;
                    break;
                }
            }
        }
        IDriverHistory driverHistory = lastDriverHistory;
        if (driverHistory != null) {
            if (localDriverHistory == null || localDriverHistory.getEventTime().compareTo((ReadableInstant) driverHistory.getEventTime()) < 0) {
                localDriverHistory = driverHistory;
            }
        }
        EventType eventType = localDriverHistory != null ? localDriverHistory.getEventType() : null;
        // With no event at all the driver counts as OffDuty.
        return eventType != null ? eventType : EventType.OffDuty;
    }

    /**
     * Reads the newest stored duty event for this driver and vehicle; determineEventType handles a
     * null result.
     */
    private final IDriverHistory loadCurrentDriverHistory() {
        long driverId = activeSession.getUserPreferenceUtil().getUserServerId();
        return driverHistoryDbHelper.findLatestDutyEvent(driverId, selectedVehicle.getVehicleId());
    }

    private final boolean isDriving(DateTime time) {
        return determineEventType(time) == EventType.Driving;
    }

    private final void refreshDrivingThreshold() {
        drivingThreshold = selectedVehicle.getRegulationMode() == RegulationMode.AOBRD ? (activeSession.getUserPreferenceUtil().isVbusSpeedOverridden() ? activeSession.getUserPreferenceUtil().getVbusSpeedOverride() : accountPropertyUtil.getVbusSpeedThresholdAobrd()) * AppUtils.INSTANCE.getDistanceMultiplier(activeSession.getUserPreferenceUtil().getOdometerUnits()) : fallbackMultiplier * UnitConversions.INSTANCE.getKilometersPerMile();
        drivingWindow.setThreshold(drivingThreshold);
    }

    /**
     * Disposes any previous subscription so readings are not processed twice. Step order matters:
     * the gap check reads latestVbusData as the previous reading before the last step overwrites
     * it, and power runs before driving so processDriving sees this reading's powerOn.
     */
    private final void subscribeVbusData() {
        disposeEventSubscription();
        eventSubscription = vbusDataObservable
                .filter(new Predicate<VbusData>() {
                    @Override
                    public boolean test(VbusData it) {
                        // Checked per reading, so a vehicle change takes effect at once.
                        return selectedVehicle.getRegulationMode() == RegulationMode.ELD;
                    }
                })
                .doOnNext(new Consumer<VbusData>() {
                    @Override
                    public void accept(VbusData vbusData) {
                        // After a data gap at least as long as the stationary timeout, go on duty as of the end of that timeout
                        DateTime lastTimestamp = latestVbusData.getTimestamp();
                        if (lastTimestamp != null) {
                            // The wait is the stationary timeout plus one minute, matching the
                            // timer's timeout plus one-minute delay. Example: a 300-second timeout
                            // gives 6 minutes; readings at 10:00 and 10:07 differ by 7, so if the
                            // driver was driving at 10:06 an on-duty event is made for 10:06.
                            ReadableDuration duration = devicePrefs.getVehicleStationaryTimeoutSeconds().plus(Duration.standardMinutes(1L));
                            DateTime onDutyTime = lastTimestamp.plus(duration);
                            if (isDriving(onDutyTime)
                                    && !new Duration(lastTimestamp, vbusData.getTimestamp()).isShorterThan(duration)) {
                                goOnDutyAuto(onDutyTime);
                            }
                        }
                    }
                })
                .doOnNext(new Consumer<VbusData>() {
                    @Override
                    public void accept(VbusData vbusData) {
                        Double rpm = vbusData.getEngineRpm();
                        if (rpm != null) {
                            processPower(rpm.doubleValue(), vbusData);
                        }
                    }
                })
                .doOnNext(new Consumer<VbusData>() {
                    @Override
                    public void accept(VbusData vbusData) {
                        Double speed = vbusData.getSpeed();
                        if (speed != null) {
                            processDriving(speed.doubleValue(), vbusData);
                        }
                    }
                })
                .doOnNext(new Consumer<VbusData>() {
                    @Override
                    public void accept(VbusData vbusData) {
                        latestVbusData = vbusData;
                    }
                })
                .subscribe();
    }

    private final void disposeEventSubscription() {
        Disposable disposable = this.eventSubscription;
        if (disposable != null) {
            disposable.dispose();
        }
    }

    private final void processPower(double rpm, VbusData vbusData) {
        // RPM above 10000 is discarded before it reaches the caches or the filter.
        if (rpm > 10000) {
            return;
        }
        rpmCache.add(Double.valueOf(rpm));
        DateTime powerTimestamp = vbusData.getPowerTimestamp();
        if (powerTimestamp != null) {
            powerTimestampCache.add(powerTimestamp);
        }
        powerWindow.addValue(rpm);
        boolean oldPowerOn = powerOn;
        Double speed = vbusData.getSpeed();
        // Power turns on once the window is above threshold but turns off only when it is below
        // and the reading reports a speed of exactly 0; otherwise powerOn keeps its value, so a
        // null speed never powers off.
        if (powerWindow.isAboveThreshold()) {
            powerOn = true;
        } else if (powerWindow.isBelowThreshold() && speed != null && speed == 0.0d) {
            powerOn = false;
        }
        // Events fire only when powerOn changes, so steady readings produce none.
        if (oldPowerOn != powerOn) {
            DateTime timestamp = vbusData.getTimestamp();
            if (timestamp == null) {
                timestamp = DateTime.now();
            }
            if (powerOn) {
                String str = TAG;
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("cache data PowerOn: ");
                stringBuilder.append(timestamp.toString("hh:mm:ss"));
                Log.i(str, stringBuilder.toString());
                // Power on records an asset move event and power off an asset event; neither
                // result is kept in lastDriverHistory.
                eventFactory.createAssetMoveEvent(activeSession, vbusData, assetDbHelper, timestamp).execute();
            } else {
                String str = TAG;
                StringBuilder stringBuilder2 = new StringBuilder();
                stringBuilder2.append("cache data PowerOff: ");
                stringBuilder2.append(timestamp.toString("hh:mm:ss"));
                Log.i(str, stringBuilder2.toString());
                eventFactory.createAssetEvent(activeSession, vbusData, assetDbHelper, timestamp).execute();
            }
            AppLogger appLogger = AppLogger.INSTANCE;
            String str2 = "Auto Power Event, recent cache RPM values: ";
            String stringBuilder3 = rpmCache.toString();
            appLogger.log(str2, stringBuilder3, null);
            appLogger = AppLogger.INSTANCE;
            str2 = "Auto Power Event, recent cache timestamps: ";
            stringBuilder3 = powerTimestampCache.toString();
            appLogger.log(str2, stringBuilder3, null);
        }
    }

    private final void processDriving(double speed, VbusData vbusData) {
        // Speeds above 165 are discarded before caching or filtering.
        if (speed > 165) {
            return;
        }
        speedCache.add(Double.valueOf(speed));
        DateTime drivingTimestamp = vbusData.getDrivingTimestamp();
        if (drivingTimestamp != null) {
            drivingTimestampCache.add(drivingTimestamp);
        }
        drivingWindow.addValue(speed);
        // Crossing above cancels any pending on-duty countdown; crossing below starts one.
        if (drivingWindow.crossedAboveThreshold()) {
            cancelStationaryTimer();
        } else if (drivingWindow.crossedBelowThreshold()) {
            startStationaryTimer();
        }
        if (drivingWindow.isAboveThreshold() && powerOn) {
            // Demo sessions always pass; otherwise automatic events are skipped when isDarkMode,
            // isVoiceEnabled or the NotCmv exception is set. The same gate guards
            // startStationaryTimer and goOnDutyAuto.
            if (userSession.isDemo() || !(userSession.getUserPreferenceUtil().isDarkMode() || userSession.getUserPreferenceUtil().isVoiceEnabled() || userSession.getUserPreferenceUtil().getHosExceptions().contains(HosException.NotCmv))) {
                DateTime timestamp = vbusData.getTimestamp();
                if (timestamp == null) {
                    timestamp = DateTime.now();
                }
                // Only a change into Driving creates an event; storing it in lastDriverHistory
                // lets following readings find the driver already driving, so they create no
                // duplicate.
                if (!isDriving(timestamp)) {
                    AppLogger appLogger = AppLogger.INSTANCE;
                    String str = "Auto Driving Event, recent cache speed values: ";
                    String stringBuilder = speedCache.toString();
                    appLogger.log(str, stringBuilder, null);
                    appLogger = AppLogger.INSTANCE;
                    str = "Auto Driving Event, recent cache timestamps: ";
                    stringBuilder = drivingTimestampCache.toString();
                    appLogger.log(str, stringBuilder, null);
                    lastDriverHistory = eventFactory.createDriveEvent(activeSession, vbusData, timestamp).execute();
                }
            }
        }
    }

    private final void startStationaryTimer() {
        // A live timer is left running so repeated drops below threshold do not restart the
        // countdown; a disposed one is replaced.
        if (stationaryTimer != null) {
            Disposable disposable = stationaryTimer;
            if (disposable != null && !disposable.isDisposed()) {
                return;
            }
        }
        if (userSession.isDemo() || !(userSession.getUserPreferenceUtil().isDarkMode() || userSession.getUserPreferenceUtil().isVoiceEnabled() || userSession.getUserPreferenceUtil().getHosExceptions().contains(HosException.NotCmv))) {
            // The start time is the current clock, not the reading's timestamp, and the later
            // on-duty event is backdated to it.
            final DateTime onDutyStartTime = DateTime.now();
            // Only a driving driver gets a countdown, and only in ELD mode or when the account
            // allows automatic on-duty under AOBRD.
            if (isDriving(onDutyStartTime) && (selectedVehicle.getRegulationMode() == RegulationMode.ELD || accountPropertyUtil.isAobrdPerformAutoOnDuty())) {
                // Fires after the stationary timeout plus a one-minute delay, then re-checks
                // driving status at the start time. Example: with a 300-second timeout and a drop
                // at 10:00, it fires near 10:06 and records on duty at 10:00.
                stationaryTimer = Observable.timer(devicePrefs.getVehicleStationaryTimeoutSeconds().getMillis(), TimeUnit.MILLISECONDS).delay(1L, TimeUnit.MINUTES).subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long tick) {
                        if (isDriving(onDutyStartTime)) {
                            goOnDutyAuto(onDutyStartTime);
                        }
                    }
                });
                String str = TAG;
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("Stationary Timer: ");
                stringBuilder.append(DateTime.now().toString("hh:mm:ss"));
                Log.i(str, stringBuilder.toString());
            }
        }
    }

    /**
     * Disposing leaves the reference in place; startStationaryTimer sees it as disposed and
     * creates a new one.
     */
    private final void cancelStationaryTimer() {
        Disposable disposable = stationaryTimer;
        if (disposable != null) {
            disposable.dispose();
        }
    }

    /**
     * Creates a yard-move event at time using latestVbusData, which is still the previous reading
     * when called from the gap check. The result becomes lastDriverHistory so later duty checks
     * reflect it.
     */
    private final void goOnDutyAuto(DateTime time) {
        if (userSession.isDemo() || !(userSession.getUserPreferenceUtil().isDarkMode() || userSession.getUserPreferenceUtil().isVoiceEnabled() || userSession.getUserPreferenceUtil().getHosExceptions().contains(HosException.NotCmv))) {
            Log.i(TAG, "goOnDutyAuto: " + DateTime.now().toString("hh:mm:ss"));
            lastDriverHistory = eventFactory.createYardMoveEvent(activeSession, latestVbusData, time).execute();
        }
    }

    /** Keeps only the driver histories that are duty status events. */
    static final class DutyStatusFilter extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
        /**
         * Shared instance passed to the sequence filter in determineEventType.
         */
        public static final DutyStatusFilter INSTANCE = new DutyStatusFilter();

        DutyStatusFilter() {
            super(1);
        }

        @Override
        public Object invoke(Object o) {
            return ((IDriverHistory) o).getEventType().isDutyStatus();
        }
    }
}
