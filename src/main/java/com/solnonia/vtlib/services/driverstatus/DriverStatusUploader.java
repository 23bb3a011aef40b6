/*
 * Builds a DriverStatus for each qualifying session from the hours-of-service algorithm, vehicle
 * bus data, location and the selected vehicle. It caches the status in the local provider, then
 * uploads the cache in batches on a background thread while the network is up. A single lock
 * covers both the building loop and the upload task, so cache reads, uploads and deletions never
 * interleave with a new status being built. The cache size limit comes from the account properties
 * and is refreshed by a content observer when that table changes.
 */
package com.solnonia.vtlib.services.driverstatus;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.solnonia.hos.clock.GainTimeCalculator;
import com.solnonia.hos.clock.GainTimeCalculator.GainTime;
import com.solnonia.hos.clock.TimeFormatter;
import com.solnonia.hos.calculation.DailyHosRules;
import com.solnonia.hos.model.IAsset;
import com.solnonia.hos.model.IDriverDaily;
import com.solnonia.hos.model.IDriverHistory;
import com.solnonia.hos.model.IDriverViolation;
import com.solnonia.hos_integration.util.IntegrationPointsPublisher;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.events.ConnectionStatusHolder;
import com.solnonia.vtlib.events.VbusDataHolder;
import com.solnonia.vtlib.exceptions.AccessDeniedException;
import com.solnonia.vtlib.exceptions.VtParseException;
import com.solnonia.vtlib.exceptions.VtRequestExecutionException;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.DriverStatus;
import com.solnonia.vtlib.model.impl.TriSpan;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.provider.VtProviderContract;
import com.solnonia.vtlib.provider.asset.AssetTable;
import com.solnonia.vtlib.provider.asset.DriverStatusProvider;
import com.solnonia.vtlib.services.location.LocationSnapshot;
import com.solnonia.vtlib.util.AccountPropertyReader;
import com.solnonia.vtlib.util.AppUtils;
import com.solnonia.vtlib.util.NetworkChecker;

import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.Duration;

public final class DriverStatusUploader {
    private static final String TAG = "b";

    private final com.solnonia.vtlib.api.DriverStatusUploader driverStatusApiRequest;
    private final AccountPropertyReader accountPropertyUtil;
    private final DriverStatusProvider driverStatusDbHelper;
    private final VtDevicePreferences devicePreferences;
    private final NetworkChecker networkUtils;
    private final IntegrationPointsPublisher integrationPointsPublisher;
    private final AssetTable assetDbHelper;
    /**
     * sendStatus runs while this lock is held, so its upload task waits until the whole building
     * loop has finished.
     */
    private final Object lock = new Object();
    private final ContentObserver contentObserver;

    /**
     * Caps each upload request. For example, 45 cached statuses go as batches of 20, 20 and 5.
     */
    private final int maxBatchSize = 20;
    private final Context appContext;
    /**
     * Minimum gap between cached statuses, unless the caller forces a save.
     */
    private final long minIntervalMillis;

    /**
     * Cache size limit, passed to insertAndTrim and used to size the upload read.
     */
    private int accountPropertyValue;

    public DriverStatusUploader(Context context,
                                AccountPropertyReader acctPropUtil,
                                com.solnonia.vtlib.api.DriverStatusUploader driverStatusApiRequest,
                                VtDevicePreferences devicePrefs,
                                AssetTable assetDbHelper,
                                NetworkChecker networkUtils,
                                DriverStatusProvider driverProvider,
                                IntegrationPointsPublisher integrationPointsPublisher) {
        this.accountPropertyUtil = acctPropUtil;
        this.driverStatusApiRequest = driverStatusApiRequest;
        this.devicePreferences = devicePrefs;
        this.assetDbHelper = assetDbHelper;
        this.networkUtils = networkUtils;
        this.driverStatusDbHelper = driverProvider;
        this.integrationPointsPublisher = integrationPointsPublisher;

        minIntervalMillis = Duration.standardMinutes(5L).getMillis();
        Context applicationContext = context.getApplicationContext();

        appContext = applicationContext;
        contentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                onChange(selfChange, null);
            }

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                accountPropertyValue = accountPropertyUtil.getDriverStatusCacheSize();
            }
        };

        // Read once here because the observer only fires on later changes.
        accountPropertyValue = accountPropertyUtil.getDriverStatusCacheSize();
        final ContentResolver contentResolver = context.getContentResolver();
        contentResolver.registerContentObserver(VtProviderContract.AccountPropertyTable.HELPER.getContentUri(), false, contentObserver);
    }

    /**
     * Builds the current DriverStatus of each qualifying session, caches and sends it when
     * requested and publishes the integration points.
     *
     * @param userSessions
     */
    public void sendDriverStatuses(Set<? extends IUserSession> userSessions, boolean send, boolean forceSave) {

        synchronized (lock) {
            // One instant is shared by every calculation in this call, so all figures for all
            // sessions describe the same moment.
            DateTime instant = DateTime.now();

            for (IUserSession session : userSessions) {

                if (!session.isOffline()) {
                    continue;
                }
                IHosAlgorithm algorithm = session.getHosAlgUpdateManager().getHosAlgorithm();
                IDriverHistory dHistory = algorithm.getCurrentHistory();

                IDriverDaily dDaily = algorithm.getDailyAt(instant);
                TriSpan workSpan = algorithm.getWorkSpan(instant, dDaily);

                // The same drive span is fetched again below, so availableDrive and
                // driveSpan.getAvailable() hold the same value.
                Duration availableDrive = algorithm.getDriveSpan(instant, dDaily).getAvailable();
                Duration availableCycle = workSpan.getAvailable();

                TriSpan offDutySpan = algorithm.getOffDutySpan(instant, dDaily);

                // Takes the shorter of the two limits. For example, 5h of cycle left and 3h from
                // the off-duty span give 3h.
                Duration availableShift = TimeFormatter.INSTANCE.shorterOf(availableCycle, offDutySpan.getAvailable());
                Duration availableOnDuty = TimeFormatter.INSTANCE.shorterOf(availableCycle, offDutySpan.getAvailable());

                TriSpan driveSpan = algorithm.getDriveSpan(instant, dDaily);

                // The tightest of the drive, shift and drive-span limits. For example, 4h of drive
                // and 3h of shift give 3h, and that value is sent as the available drive.
                Duration availableDrive30 = TimeFormatter.INSTANCE.shortestOf(availableDrive, availableShift, driveSpan.getAvailable());
                // Same as above but bounded by the cycle and on-duty limits instead of drive and
                // shift; it is only published, never put into the status.
                Duration availableDrive30OnDuty = TimeFormatter.INSTANCE.shortestOf(availableCycle, availableOnDuty, driveSpan.getAvailable());

                GainTime gainTime = GainTimeCalculator.INSTANCE.calculate(algorithm, instant);
                // With no violation, both the title and the timestamp are sent as null.
                IDriverViolation nextViolation = dHistory.getViolation();

                LocationSnapshot location = VtApplication.Companion.userSessionManager(appContext).getLocation();
                VbusData vbusData = EventBus.getDefault().getStickyEvent(VbusDataHolder.class).getVbusData();
                DriverStatus.Builder builder = new DriverStatus.Builder()
                        .withAccountServerId(devicePreferences.getSolnoniaAccountId())
                        .withUserServerId(session.getUserPreferenceUtil().getUserServerId())
                        .withAvailableCycle(availableCycle)
                        .withAvailableDrive(availableDrive30)
                        .withAvailableShift(availableShift)
                        .withEventType(dHistory.getEventType())
                        .withSpeedKph(vbusData.getSpeedKph())
                        .withGainTimeHowMuch(gainTime.getHowMuch())
                        .withGainTimeWhen(gainTime.getWhen())
                        .withGainTimeWhich(gainTime.getWhich().toLabel(appContext))
                        .withGainTimeHowMuchNextDay(gainTime.getGainTimeHowMuchNextDay())
                        .withHeading(location.getHeading())
                        .withLatitude(location.getLatitude())
                        .withLongitude(location.getLongitude())
                        .withMobileOSVersion(Build.VERSION.RELEASE)
                        .withNextViolation(nextViolation != null ? nextViolation.getTitle() : null)
                        .withNextViolationTimestamp(nextViolation != null ? nextViolation.getTimestamp() : null)
                        .withOdometerKm(vbusData.getOdometerKm())
                        .withSoftwareVersion(AppUtils.INSTANCE.getAppVersionName(appContext))
                        .withFuelLevel(vbusData.getFuelLevel() != null ? vbusData.getFuelLevel().intValue() : null);

                final IAsset vehicleForFmcsa;

                // Demo sessions take the vehicle from the device preferences, others from the
                // session manager's selected asset. When findById returns null, the asset id is
                // null and the status is not cached or uploaded.
                if (session.isDemo()) {
                    vehicleForFmcsa = assetDbHelper.findById(devicePreferences.getAssetIdFromSelectedVehicle());
                } else {
                    vehicleForFmcsa = assetDbHelper.findById(VtApplication.Companion.userSessionManager(appContext).getSelectedAssetId());
                }

                // The location name is formatted with the user's odometer units.
                builder.setLocation(location.getLocationName(false, session.getUserPreferenceUtil().getOdometerUnits()));
                builder.withAssetId(vehicleForFmcsa != null ? vehicleForFmcsa.getRemoteId() : null)
                        .withVbusConnected(EventBus.getDefault().getStickyEvent(ConnectionStatusHolder.class).getConnectionStatus().isConnected())
                        .withVehiclePowerOn(VtApplication.Companion.userSessionManager(appContext).isSessionSwitching());

                DailyHosRules dailyHosRules = new DailyHosRules(dDaily, algorithm.getCountry());

                // The break time is set only when the daily rules report remaining cycle hours;
                // otherwise the builder keeps whatever it holds by default.
                if (dailyHosRules.hasRemainingCycleHours()) {
                    builder.setAvailableBreak(algorithm.getSleeperSpan(instant, dDaily).getAvailable());
                }

                // Caching and uploading need a vehicle with a positive remote id and a true send
                // flag. Otherwise the status is built but dropped.
                if (vehicleForFmcsa != null && vehicleForFmcsa.getRemoteId() > 0 && send) {
                    sendStatus(session.getAccount(), builder.build(), forceSave);
                }

                // Integration points are published only for the foreground session, whatever the send
                // flag.
                if (session.isForeground()) {
                    integrationPointsPublisher.publish(availableDrive, availableDrive30, availableShift, availableCycle, availableDrive30OnDuty, availableOnDuty, dDaily, gainTime, instant, dHistory, session);
                }
            }
        }
    }

    /**
     * Caches the status, then uploads the whole cache for that user if the network is available.
     */
    private void sendStatus(Account account, final DriverStatus driverStatus, boolean forceSave) {

        List<DriverStatus> cachedStatuses = driverStatusDbHelper.getRecent(driverStatus.getUserServerId(), 1);
        DriverStatus lastCachedStatus = CollectionsKt.firstOrNull(cachedStatuses);

        if (lastCachedStatus != null) {
            // Subtracting the millis gives a DateTime whose millis are the gap. For example, a
            // cached 10:00 status and a new 10:04 one give 4 minutes, so nothing is cached unless
            // forceSave is set; at 10:06 the status is cached.
            DateTime timeBetweenStatuses = driverStatus.getEventTime().minus(lastCachedStatus.getEventTime().getMillis());
            if (timeBetweenStatuses.getMillis() > minIntervalMillis || forceSave) {
                driverStatusDbHelper.insertAndTrim(driverStatus, accountPropertyValue);
            }
        } else {
            // With an empty cache the status is always stored.
            driverStatusDbHelper.insertAndTrim(driverStatus, accountPropertyValue);
        }

        // Without a network the status stays cached and is uploaded on a later call that finds the
        // network up.
        if (networkUtils.isNetworkAvailable()) {
            // The static AsyncTask.execute runs on the serial executor, so upload tasks run one
            // after another.
            AsyncTask.execute(new Runnable() {
                @Override
                public final void run() {
                    synchronized (lock) {
                        List<DriverStatus> cachedStatuses;
                        // Reads one more than the cache limit, and the last element read becomes
                        // the cutoff for deletion.
                        cachedStatuses = driverStatusDbHelper.getRecent(driverStatus.getUserServerId(), accountPropertyValue + 1);
                        DriverStatus firstStatus = CollectionsKt.lastOrNull(cachedStatuses);
                        DateTime restTime = firstStatus != null ? firstStatus.getEventTime() : null;
                        // Statuses older than the oldest one read are dropped; with none read the
                        // time is null and nothing is dropped.
                        driverStatusDbHelper.deleteOlderThan(restTime, driverStatus.getUserServerId());

                        // Batches the server rejects are dropped; any other failure stops the upload
                        for (List<DriverStatus> statusBatch : CollectionsKt.chunked(cachedStatuses, maxBatchSize)) {
                            try {
                                driverStatusApiRequest.uploadStatuses(account, CollectionsKt.toList(statusBatch));
                                // Only batches the server accepted, or rejected with one of the
                                // three exception types below, leave the cache. After a break, the
                                // rest of the batches stay for the next upload.
                                deleteStatuses(statusBatch);
                            } catch (Exception e) {
                                Log.e(TAG, "Error sending DriverStatus", e);

                                if (e instanceof VtParseException || e instanceof AccessDeniedException || e instanceof VtRequestExecutionException) {
                                    deleteStatuses(statusBatch);
                                } else {
                                    break;
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Deletes the given statuses from the provider and logs how many rows were removed.
     */
    private void deleteStatuses(List<DriverStatus> driverStatuses) {
        int deletedCount = driverStatusDbHelper.deleteBatch(driverStatuses);
        Log.v(TAG, deletedCount + " driver statuses deleted");
    }
}
