/*
 * Handles the integration broadcast actions: it takes a partial wake lock, fetches the dependency
 * component from the application singleton, then routes by action string either to a handler
 * object built with the dependencies it needs or to a short inline step. routeIntent reads the
 * appComponent field, so onReceive must set that field before calling it. Any exception thrown
 * while routing, including the one for a missing or unrecognised action, is logged and sent back
 * to the caller as a result broadcast with code 2. The wake lock is released in a finally block,
 * so it covers only the work done before routeIntent returns.
 */
package com.solnonia.hos_integration.receivers;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.google.gson.Gson;
import com.solnonia.hos_integration.services.SolnoNiaConnectionService;
import com.solnonia.hos_integration.util.IntegrationPointsPublisher;
import com.solnonia.vtlib.app.UserSessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.di.component.AppComponent;
import com.solnonia.vtlib.provider.asset.DriverHistoryDao;
import com.solnonia.vtlib.provider.asset.LoggedInUserProvider;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import com.solnonia.vtlib.util.AccountPropertyReader;
import com.solnonia.vtlib.util.AssetManager;
import com.solnonia.vtlib.util.AssetStatusSyncer;
import com.solnonia.vtlib.util.DriverDailyManager;
import com.solnonia.vtlib.util.UserPermissionChecker;
import com.solnonia.vtlib.util.VbusServiceManager;
import com.solnonia.vtlib.provider.asset.AssetTable;

public final class VtBroadcastReceiver extends BroadcastReceiver {

    private final String TAG = VtBroadcastReceiver.class.getSimpleName();
    /**
     * Reassigned on every onReceive and read by each routeIntent branch that needs dependencies;
     * it is only valid once onReceive has set it.
     */
    private AppComponent appComponent;

    /**
     * Written by acquireWakeLock and released by releaseWakeLock; it stays null if PowerManager
     * was unavailable or returned no lock.
     */
    private PowerManager.WakeLock wakeLock;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Acquired before the singleton lookup and routing, so the device stays awake through
            // all of the synchronous handling below.
            acquireWakeLock(context);

            // Fetched before routing because most cases pull their collaborators from it; if the
            // lookup throws, the catch below reports it like any other failure.
            appComponent = VtApplication.Companion.getInstance().getAppComponent();

            routeIntent(context, intent);

        } catch (Exception ex) {
            // Catches the IllegalArgumentException that routeIntent throws for null or unknown
            // actions, and anything a handler throws synchronously. The caller gets the same
            // request code it sent, or -1 if it sent none.
            Log.e(TAG, ex.getLocalizedMessage(), ex);

            // Report the failure back to the caller with result code 2
            AbstractReceiver.Companion.broadcastResult(
                context, intent.getIntExtra("REQUEST_CODE", -1),
                intent.getAction(), 2, ex.getLocalizedMessage()
            );

        } finally {
            // Runs on both the success path and the failure path, so the lock taken at the start
            // of onReceive is never left held after it returns.
            releaseWakeLock();
        }
    }

    private void routeIntent(Context context, Intent intent) {

        String action = intent.getAction();
        // A null action gets the same "Unknown Intent" message as an unrecognised one, so the
        // caller sees code 2 either way.
        if (action == null) {
            throw new IllegalArgumentException("Unknown Intent");
        }

        // Defaults to -1 when the caller gave no request code. Only the inline branches use it
        // directly; handler objects receive the whole intent instead.
        int requestCode = intent.getIntExtra("REQUEST_CODE", -1);

        switch (action) {
            case "com.solnonia.intent.action.HOS_WVA_CONNECT": {
                // The service is started with the same action and a copy of every extra, so it
                // sees the caller's request code and parameters. Unlike the disconnect branch, no
                // success broadcast is sent from here.
                Intent wvaIntent = new Intent(context, SolnoNiaConnectionService.class);
                wvaIntent.setAction(action);
                wvaIntent.putExtras(intent);
                context.startService(wvaIntent);
                break;
            }

            case "com.solnonia.intent.action.HOS_WVA_DISCONNECT": {
                // Success is broadcast right after stopService, whether or not the service was
                // running.
                context.stopService(new Intent(context, SolnoNiaConnectionService.class));
                AbstractReceiver.Companion.broadcastSuccess(context, requestCode, action);
                break;
            }

            case "com.solnonia.intent.action.HOS_VEHICLE_UPDATE": {
                // Each branch asks the component only for the collaborators its handler's
                // constructor takes; adding a dependency to a handler means fetching it here too.
                AssetManager equipmentUtil = appComponent.getEquipmentUtil();
                SyncRequestManager syncHelper = appComponent.getSyncHelper();
                UserPermissionChecker userUtils = appComponent.getUserUtils();
                new VehicleUpdateReceiver(
                    context, intent,
                    equipmentUtil, syncHelper, userUtils
                ).execute();
                break;
            }

            case "com.solnonia.intent.action.HOS_CHANGE_DRIVER_HISTORY": {
                new DriverHistoryChangeReceiver(context, intent).execute();
                break;
            }

            case "com.solnonia.intent.action.HOS_ACCOUNT_SETTINGS": {
                AccountPropertyReader accountPropertyUtil = appComponent.getAccountPropertyUtil();
                Gson gson = appComponent.getGson();
                new AccountSettingsReceiver(
                    context, intent,
                    accountPropertyUtil, gson
                ).execute();
                break;
            }

            case "com.solnonia.intent.action.HOS_GET_LOGGED_IN_USERS": {
                Gson gson = appComponent.getGson();
                LoggedInUserProvider loggedInUserDbHelper = appComponent.getLoggedInUserDbHelper();
                new GetLoggedInUsersReceiver(
                    context, gson,
                    loggedInUserDbHelper, intent
                ).execute();
                break;
            }

            case "com.solnonia.intent.action.HOS_PENDING_EDIT_REQUESTS": {
                UserSessionManager applicationState = appComponent.getApplicationState();
                DriverHistoryDao driverHistoryDbHelper = appComponent.getDriverHistoryDbHelper();
                Gson gson = appComponent.getGson();
                new PendingHistoryUpdatesReceiver(
                    context, intent, applicationState,
                    driverHistoryDbHelper, gson
                )
                    .execute();
                break;
            }

            case "com.solnonia.intent.action.HOS_SWITCH_DRIVER": {
                UserSessionManager applicationState = appComponent.getApplicationState();
                new SwitchDriverReceiver(context, applicationState, intent)
                    .execute();
                break;
            }

            case "com.solnonia.intent.action.HOS_SWITCH_VEHICLE": {
                UserSessionManager applicationState = appComponent.getApplicationState();
                VbusServiceManager appUtils = appComponent.getAppUtils();
                AssetStatusSyncer assetStatusUtil = appComponent.getAssetStatusUtil();
                DriverDailyManager driverDailyUtil = appComponent.getDriverDailyUtil();
                AssetManager equipmentUtil = appComponent.getEquipmentUtil();
                SyncRequestManager syncHelper = appComponent.getSyncHelper();
                new SwitchVehicleReceiver(
                    context,
                    applicationState,
                    appUtils,
                    assetStatusUtil,
                    driverDailyUtil,
                    equipmentUtil,
                    intent,
                    syncHelper
                ).execute();
                break;
            }

            case "com.solnonia.intent.action.HOS_ELD_LOGIN": {
                UserSessionManager applicationState = appComponent.getApplicationState();
                DriverDailyManager driverDailyUtil = appComponent.getDriverDailyUtil();
                AssetManager equipmentUtil = appComponent.getEquipmentUtil();
                SyncRequestManager syncHelper = appComponent.getSyncHelper();
                new EldLoginReceiver(
                    context, intent,
                    applicationState, driverDailyUtil, equipmentUtil,
                    syncHelper
                )
                    .execute();
                break;
            }

            case "com.solnonia.intent.action.HOS_ELD_LOGOUT": {
                new EldLogoutReceiver(context, intent).execute();
                break;
            }

            case "com.solnonia.intent.action.HOS_GET_CERTIFIED_LOG_PDF": {
                new CertifiedLogPdfReceiver(context, intent).execute();
                break;
            }

            case "com.solnonia.intent.action.HOS_GET_EQUIPMENT_LIST": {
                AssetTable assetDbHelper = appComponent.getAssetDbHelper();
                Gson gson = appComponent.getGson();
                new GetEquipmentListReceiver(
                    context, assetDbHelper, gson, intent
                ).execute();
                break;
            }

            // Both shipping-manifest actions share one handler. The original intent, including its
            // action, is passed through so that handler can tell the two requests apart.
            case "com.solnonia.intent.action.HOS_CHANGE_SHIPPING_MANIFEST":
            case "com.solnonia.intent.action.HOS_GET_SHIPPING_MANIFEST": {
                DriverDailyManager driverDailyUtil = appComponent.getDriverDailyUtil();
                SyncRequestManager syncHelper = appComponent.getSyncHelper();
                new ShipmentReceiver(
                    context, intent,
                    driverDailyUtil, syncHelper
                ).execute();
                break;
            }

            case "com.solnonia.intent.action.HOS_CHANGE_TRAILER": {
                DriverDailyManager driverDailyUtil = appComponent.getDriverDailyUtil();
                AssetManager equipmentUtil = appComponent.getEquipmentUtil();
                UserPermissionChecker userUtils = appComponent.getUserUtils();
                SyncRequestManager syncHelper = appComponent.getSyncHelper();
                new TrailerReceiver(
                    context, intent,
                    driverDailyUtil, equipmentUtil,
                    userUtils, syncHelper
                ).execute();
                break;
            }

            case "com.solnonia.intent.action.HOS_GET_DRIVERS_PROFILE": {
                AccountPropertyReader accountPropertyUtil = appComponent.getAccountPropertyUtil();
                UserPermissionChecker userUtils = appComponent.getUserUtils();
                new DriverProfileReceiver(
                    context, intent,
                    accountPropertyUtil,
                    userUtils
                ).execute();
                break;
            }

            case "com.solnonia.intent.action.HOS_VBUS_CONNECTION_CHANGED": {
                IntegrationPointsPublisher publisher = appComponent.getIntegrationPointsPublisher();
                new VbusConnectionChangedReceiver(
                    context, publisher, intent
                ).execute();
                break;
            }

            case "com.solnonia.intent.action.HOS_SET_LOCKSCREEN_DISABLED": {
                // When the extra is absent the value falls back to false, so the lock screen is
                // set to not suppressed.
                boolean disableLockscreen = intent.getBooleanExtra("DISABLE_LOCKSCREEN", false);
                // If anything in this chain throws, the success broadcast below is skipped and
                // onReceive reports code 2 instead.
                appComponent.getApplicationState().requireForegroundSession().getUserPreferenceUtil()
                    .setLockScreenSuppressed(disableLockscreen);
                AbstractReceiver.Companion.broadcastSuccess(context, requestCode, action);
                break;
            }

            case "com.solnonia.intent.action.HOS_VEHICLE_QUERY": {
                AssetManager equipmentUtil = appComponent.getEquipmentUtil();
                new VehicleQueryReceiver(
                    context, equipmentUtil, intent
                ).execute();
                break;
            }

            // Unlisted actions are rejected the same way as a null action, which sends result code
            // 2 back to the caller.
            default:
                throw new IllegalArgumentException("Unknown Intent");
        }
    }

    /**
     * The lock is acquired without a timeout, so the finally block in onReceive is all that
     * releases it.
     */
    @SuppressLint("WakelockTimeout")
    private void acquireWakeLock(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            // A single lock tag is used whatever the action is.
            wakeLock =
                powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DriverHistoryChangeReceiverWakeLock");
            // Guarded so that acquire is only called when a lock was actually created; otherwise
            // the field stays null and the release step skips it.
            if (wakeLock != null) {
                wakeLock.acquire();
            }
        }
    }

    private void releaseWakeLock() {
        // Null when PowerManager was unavailable, in which case there is nothing to release.
        if (wakeLock != null) {
            wakeLock.release();
        }
    }
}
