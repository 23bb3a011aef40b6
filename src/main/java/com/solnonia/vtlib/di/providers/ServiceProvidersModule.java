/*
 * Static provider methods that construct the app's shared services, stores and Android system
 * managers from the objects handed to them, for a dependency graph to call. Most methods pass
 * their arguments straight to a constructor. A few read configuration first, such as the PDF
 * client, whose endpoint comes from device preferences, string resources and resolveEnvironment.
 * Several results feed others here: SharedPreferences goes into VtDevicePreferences, and
 * ConnectivityManager and WifiManager go into NetworkChecker, whose device check then sets
 * SyncRequestManager and AccountGeneral. Where two services need each other, one side takes a
 * Provider so the other can be built first. The class keeps no state.
 */
package com.solnonia.vtlib.di.providers;

import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.solnonia.geo.StateBoundariesUtil;
import com.solnonia.hos.calculation.ShortHaulAirMilesWarner;
import com.solnonia.hos_integration.util.IntegrationPointsDvirHelper;
import com.solnonia.hos_integration.util.IntegrationPointsPublisher;
import com.solnonia.hvat.workorder.WorkOrderCheckInOutManager;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.analytics.Analytics;
import com.solnonia.vtlib.analytics.AnalyticsImpl;
import com.solnonia.vtlib.api.AccountPropertyApi;
import com.solnonia.vtlib.api.AssetStatusApiRequest;
import com.solnonia.vtlib.parsers.ParserUtils;
import com.solnonia.vtlib.app.UserSessionManager;
import com.solnonia.vtlib.authentication.account.AccountGeneral;
import com.solnonia.vtlib.di.login.LoginController;
import com.solnonia.vtlib.di.login.LoginState;
import com.solnonia.vtlib.commands.EventFactory;
import com.solnonia.vtlib.form.pdf.PdfServerClient;
import com.solnonia.vtlib.network.OkHttpHelper;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.provider.dvirform.DvirAreaDao;
import com.solnonia.vtlib.provider.dvirform.DvirDao;
import com.solnonia.vtlib.provider.dvirform.DvirFormRepository;
import com.solnonia.vtlib.provider.dvirform.DvirPointRepository;
import com.solnonia.vtlib.provider.asset.AccountPropertyProvider;
import com.solnonia.vtlib.provider.asset.AssetStatusDbHelper;
import com.solnonia.vtlib.provider.asset.AssetTable;
import com.solnonia.vtlib.provider.asset.DeviceManagerConnectionStatusDbHelper;
import com.solnonia.vtlib.provider.asset.DriverCalcDbHelper;
import com.solnonia.vtlib.provider.asset.DriverDailyAdapter;
import com.solnonia.vtlib.provider.asset.DriverDailyDocumentDbHelper;
import com.solnonia.vtlib.provider.asset.DriverHistoryDao;
import com.solnonia.vtlib.provider.asset.EldMalfunctionProvider;
import com.solnonia.vtlib.provider.asset.JobSiteProvider;
import com.solnonia.vtlib.provider.asset.LoggedInUserProvider;
import com.solnonia.vtlib.provider.asset.RequestMetricProvider;
import com.solnonia.vtlib.provider.asset.TerminalProvider;
import com.solnonia.vtlib.provider.asset.UserPreferenceProvider;
import com.solnonia.vtlib.provider.asset.UserProvider;
import com.solnonia.vtlib.provider.asset.VbusDataProvider;
import com.solnonia.vtlib.provider.asset.WorkOrderCheckProvider;
import com.solnonia.vtlib.provider.asset.WorkOrderProvider;
import com.solnonia.vtlib.services.jobs.RemoveAccountTask;
import com.solnonia.vtlib.services.driverstatus.DriverStatusUploader;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import com.solnonia.vtlib.util.AccountPropertyReader;
import com.solnonia.vtlib.util.AssetManager;
import com.solnonia.vtlib.util.AssetStatusSyncer;
import com.solnonia.vtlib.util.ConnectionDuration;
import com.solnonia.vtlib.util.DriverDailyManager;
import com.solnonia.vtlib.util.DvirManager;
import com.solnonia.vtlib.util.EmailUtil;
import com.solnonia.vtlib.util.LocationHelper;
import com.solnonia.vtlib.util.NetworkChecker;
import com.solnonia.vtlib.util.StateChangeHandler;
import com.solnonia.vtlib.util.UserPermissionChecker;
import com.solnonia.vtlib.util.VbusServiceManager;
import com.solnonia.vtlib.util.VtFileUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Provider;

/**
 * Declared abstract and holding only static methods, so callers use it through the class rather
 * than through an instance.
 */
public abstract class ServiceProvidersModule {
    /**
     * Arguments are forwarded in the order received, which must match the UserSessionManager
     * constructor. prefs is the raw SharedPreferences and preferences is the VtDevicePreferences
     * built around it: two distinct parameters that are easy to swap.
     */
    public static UserSessionManager provideUserSessionManager(Context context, AccountPropertyApi accountPropertyApi, AccountGeneral authenticator, VbusServiceManager vbusManager, AssetStatusSyncer assetStatusSyncer, DriverDailyManager driverDailyManager, DriverHistoryDao driverHistoryDao, AssetManager assetManager, EventFactory eventFactory, IntegrationPointsPublisher integrationPointsPublisher, LoggedInUserProvider loggedInUserProvider, SharedPreferences prefs, SyncRequestManager syncRequestManager, LoginController loginController, VtDevicePreferences preferences) {
        return new UserSessionManager(context, accountPropertyApi, authenticator, vbusManager, assetStatusSyncer, driverDailyManager, driverHistoryDao, assetManager, eventFactory, integrationPointsPublisher, loggedInUserProvider, prefs, syncRequestManager, loginController, preferences);
    }

    /**
     * Returns the default preferences store for the context's package. provideVtDevicePreferences
     * also takes a SharedPreferences, so both reach the same store when this method supplies it.
     */
    public static SharedPreferences provideSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static Resources provideResources(Context context) {
        return context.getResources();
    }

    public static AccountPropertyReader provideAccountPropertyReader(Context context, AccountPropertyProvider store, Gson gson) {
        return new AccountPropertyReader(context, store, gson);
    }

    public static VbusServiceManager provideVbusServiceManager(Context context, WorkOrderCheckInOutManager workOrderCheckManager, VtDevicePreferences devicePreferences, AssetManager assetManager, EventBus eventBus, EventFactory eventFactory) {
        return new VbusServiceManager(context, workOrderCheckManager, devicePreferences, assetManager, eventBus, eventFactory);
    }

    public static AssetStatusSyncer provideAssetStatusSyncer(Context context, AssetTable assetTable, AssetStatusDbHelper assetStatusDbHelper, AssetStatusApiRequest assetStatusApiRequest) {
        return new AssetStatusSyncer(context, assetTable, assetStatusDbHelper, assetStatusApiRequest);
    }

    public static WorkOrderCheckInOutManager provideWorkOrderCheckInOutManager(Context context, WorkOrderProvider workOrderProvider, WorkOrderCheckProvider workOrderCheckProvider, JobSiteProvider jobSiteProvider) {
        return new WorkOrderCheckInOutManager(context, workOrderProvider, workOrderCheckProvider, jobSiteProvider);
    }

    public static EmailUtil provideEmailUtil(Context context) {
        return new EmailUtil(context);
    }

    /**
     * EventBus.getDefault() returns one process-wide bus, so every consumer of this binding posts
     * to and subscribes on the same instance, however often the method runs.
     */
    public static EventBus provideEventBus() {
        return EventBus.getDefault();
    }

    /**
     * A new EventFactory is built on each call. Consumers share one only if the caller reuses the
     * result.
     */
    public static EventFactory provideEventFactory() {
        return new EventFactory();
    }

    public static LocationHelper provideLocationHelper(Context context) {
        return new LocationHelper(context);
    }

    public static ShortHaulAirMilesWarner provideShortHaulAirMilesWarner(Context context, TerminalProvider terminalProvider, UserPermissionChecker userPermissionChecker) {
        return new ShortHaulAirMilesWarner(context, terminalProvider, userPermissionChecker);
    }

    /**
     * The constructor takes analytics first and the Resources second, the reverse of this method's
     * parameters. Only the context's Resources are passed on.
     */
    public static StateBoundariesUtil provideStateBoundariesUtil(Context context, Analytics analytics) {
        return new StateBoundariesUtil(analytics, context.getResources());
    }

    /**
     * StateChangeHandler takes UserSessionManager directly, so building it also builds the session
     * manager and its fifteen dependencies.
     */
    public static StateChangeHandler provideStateChangeHandler(Context context, UserSessionManager sessionManager, AccountPropertyReader propertyReader, DriverDailyManager dailyManager, DriverStatusUploader statusUploader, EventFactory eventFactory, StateBoundariesUtil stateBoundariesUtil, SyncRequestManager syncRequestManager) {
        return new StateChangeHandler(context, sessionManager, propertyReader, dailyManager, statusUploader, eventFactory, stateBoundariesUtil, syncRequestManager);
    }
    /**
     * ParserUtils receives the api_media resource string rather than the Context itself.
     */
    public static ParserUtils provideParserUtils(Context context, OkHttpHelper okHttpHelper) {
        return new ParserUtils(context.getString(R.string.api_media), okHttpHelper);
    }

    public static UserPermissionChecker provideUserPermissionChecker(UserProvider userProvider, AccountGeneral accountGeneral) {
        return new UserPermissionChecker(userProvider, accountGeneral);
    }

    /**
     * Resources and the package name are read from the context once, here, and handed to
     * VtDevicePreferences together with the preferences store.
     */
    public static VtDevicePreferences provideVtDevicePreferences(Context context, SharedPreferences prefs) {
        Resources res = context.getResources();
        String packageName = context.getPackageName();
        return new VtDevicePreferences(res, packageName, prefs);
    }

    /**
     * DriverDailyManager arrives as a Provider because provideDriverDailyManager in turn needs an
     * AssetManager. Taking it directly would make each wait on the other; the Provider lets
     * AssetManager be built first and fetch the manager later.
     */
    public static AssetManager provideAssetManager(AssetTable assetTable, DvirFormRepository dvirFormRepository, SyncRequestManager syncRequestManager, Provider<DriverDailyManager> dailyManager) {
        return new AssetManager(assetTable, dvirFormRepository, syncRequestManager, dailyManager);
    }

    /**
     * The dependency on AssetManager is direct here. The loop with provideAssetManager is broken
     * only on that side, by its Provider.
     */
    public static DriverDailyManager provideDriverDailyManager(Context context, AccountPropertyReader accountPropertyReader, EmailUtil emailUtil, AssetManager assetManager, PdfServerClient pdfServerClient, UserPermissionChecker userPermissionChecker, SyncRequestManager syncRequestManager, EldMalfunctionProvider eldMalfunctionProvider, DriverDailyAdapter driverDailyAdapter) {
        return new DriverDailyManager(context, accountPropertyReader, emailUtil, assetManager, pdfServerClient, userPermissionChecker, syncRequestManager, eldMalfunctionProvider, driverDailyAdapter);
    }

    /**
     * "connectivity" is the same key as Context.CONNECTIVITY_SERVICE, and the cast assumes the
     * platform returns a ConnectivityManager for it.
     */
    public static ConnectivityManager provideConnectivityManager(Context context) {
        return (ConnectivityManager)context.getSystemService("connectivity");
    }

    /**
     * Unlike the connectivity lookup, this one goes through the application context, so the
     * returned manager is tied to the application rather than to whichever context was injected.
     */
    public static WifiManager provideWifiManager(Context context) {
        return (WifiManager)context.getApplicationContext().getSystemService("wifi");
    }

    public static NetworkChecker provideNetworkChecker(ConnectivityManager connectivityManager, WifiManager wifiManager) {
        return new NetworkChecker(connectivityManager, wifiManager);
    }

    /**
     * AccountPropertyReader and UserSessionManager are passed as Providers, so DvirManager can be
     * constructed without resolving them; they are resolved when it first calls get().
     */
    public static DvirManager provideDvirManager(Context context, EmailUtil emailUtil, UserPermissionChecker userPermissionChecker, SyncRequestManager syncRequestManager, DvirAreaDao dvirAreaDao, DvirDao dvirDao, DvirFormRepository dvirFormRepository, DvirPointRepository dvirPointRepository, VtDevicePreferences prefs, Provider<AccountPropertyReader> accountPropertyReader, Provider<UserSessionManager> userSessionManager, LocationHelper locationHelper, VbusServiceManager vbusServiceManager) {
        return new DvirManager(context, emailUtil, userPermissionChecker, syncRequestManager, dvirAreaDao, dvirDao, dvirFormRepository, dvirPointRepository, prefs, accountPropertyReader, userSessionManager, locationHelper, vbusServiceManager);
    }

    /**
     * Server and port are read from preferences when the client is built, and the endpoint string
     * handed over is fixed at that moment.
     */
    public static PdfServerClient providePdfServerClient(Context context, OkHttpHelper okHttpHelper, VtDevicePreferences prefs) {
        String server = prefs.getServer();
        int port = prefs.getPort();
        String pdfPath = context.getResources().getString(R.string.pdf_api_path);
        String businessName = context.getResources().getString(R.string.app_about_summary);
        // The template location passed on is the path of the directory that
        // VtFileUtils.getStorageDir returns.
        String brandingTemplate = VtFileUtils.getStorageDir(context).getPath();
        String pdfServerUrl = context.getResources().getString(R.string.pdf_server_url);
        // Only the environment name survives in the endpoint, not the server or port. For example,
        // if server:port contains "uat" and pdf_api_path is P, the endpoint is "uat/P/"; with no
        // match it is "/P/".
        String pdfServerEndpoint = resolveEnvironment(context, server + ":" + port) + "/" + pdfPath + "/";
        return new PdfServerClient(okHttpHelper, pdfServerUrl, pdfServerEndpoint, businessName, brandingTemplate);
    }

    // Maps the configured server address to the name of its environment, or "" for any other server.
    private static String resolveEnvironment(Context context, String url) {
        Resources res = context.getResources();
        // Checks run in a fixed order (dev1, uat, frozen, staging) and the first hit wins, so a
        // url containing both "uat" and "staging" yields "uat". Each exact match compares a
        // resource string with server:port, so it succeeds only if that resource includes the
        // port.
        if(res.getString(R.string.dev1_ip_number).equals(url) || url.contains("dev1")) {
            // A dev1 match is reported as "dev", not "dev1".
            return "dev";
        } else if(res.getString(R.string.uat_ip_number).equals(url) || url.contains("uat")) {
            return "uat";
        } else if(res.getString(R.string.frozen_ip_number).equals(url) || url.contains("frozen")) {
            return "frozen";
        } else if(res.getString(R.string.staging_ip_number).equals(url) || url.contains("staging")) {
            return "staging";
        } else {
            return "";
        }
    }

    public static ConnectionDuration provideConnectionDuration(DeviceManagerConnectionStatusDbHelper connectionStatusDbHelper) {
        return new ConnectionDuration(connectionStatusDbHelper);
    }

    public static IntegrationPointsPublisher provideIntegrationPointsPublisher(Context context, AssetManager assetManager, VtDevicePreferences prefs) {
        return new IntegrationPointsPublisher(context, assetManager, prefs);
    }

    public static IntegrationPointsDvirHelper provideIntegrationPointsDvirHelper(DvirFormRepository dvirFormRepository, DvirManager dvirManager, AssetManager assetManager) {
        return new IntegrationPointsDvirHelper(dvirFormRepository, dvirManager, assetManager);
    }

    /**
     * Only the boolean result of isMdt7a9Device(), read at creation, is passed on, not the
     * NetworkChecker itself.
     */
    public static SyncRequestManager provideSyncRequestManager(Context context, NetworkChecker networkChecker) {
        return new SyncRequestManager(context, networkChecker.isMdt7a9Device());
    }

    public static AccountManager provideAccountManager(Context context) {
        return AccountManager.get(context);
    }

    /**
     * As in provideSyncRequestManager, AccountGeneral gets the device check's result as a boolean
     * taken at creation time.
     */
    public static AccountGeneral provideAccountGeneral(Context context, AccountManager accountManager, NetworkChecker networkChecker) {
        return new AccountGeneral(context, accountManager, networkChecker.isMdt7a9Device());
    }

    /**
     * LoginState receives DriverDailyManager and DriverDailyAdapter separately, though
     * provideDriverDailyManager also hands the adapter to the manager.
     */
    public static LoginState provideLoginState(Context context, SyncRequestManager syncRequestManager, AccountPropertyReader accountPropertyReader, VbusServiceManager vbusServiceManager, VtDevicePreferences prefs, DriverDailyManager driverDailyManager, DriverDailyAdapter driverDailyAdapter, DriverHistoryDao driverHistoryDao, DriverCalcDbHelper driverCalcDbHelper, DriverStatusUploader driverStatusUploader, IntegrationPointsPublisher integrationPointsPublisher) {
        return new LoginState(context, syncRequestManager, accountPropertyReader, vbusServiceManager, prefs, driverDailyManager, driverDailyAdapter, driverHistoryDao, driverCalcDbHelper, driverStatusUploader, integrationPointsPublisher);
    }

    public static LoginController provideLoginController(final AccountGeneral authenticator, final UserPreferenceProvider userPrefProvider, final AccountPropertyReader accountPropertyReader, final Resources res, LoginState loginState) {
        return new LoginController(authenticator, userPrefProvider, accountPropertyReader, res, loginState);
    }

    /**
     * Binds the Analytics interface to AnalyticsImpl, with a new instance on each call.
     */
    public static Analytics provideAnalytics() {
        return new AnalyticsImpl();
    }

    /**
     * "notification" is the key that Context.NOTIFICATION_SERVICE uses. It is looked up on the
     * given context, unlike the WifiManager.
     */
    public static NotificationManager provideNotificationManager(final Context context) {
        return (NotificationManager) context.getSystemService("notification");
    }

    /**
     * Gathers twelve stores into one set for RemoveAccountTask, with the authenticator passed
     * separately.
     */
    public static RemoveAccountTask provideRemoveAccountTask(AccountGeneral authenticator, DeviceManagerConnectionStatusDbHelper connectionStatus, DriverCalcDbHelper driverCalcDbHelper, DriverDailyAdapter driverDaily, DriverDailyDocumentDbHelper driverDocDbHelper, DriverHistoryDao driverHistory, DvirDao dvirStore, DvirFormRepository formStore, EldMalfunctionProvider tableStore, RequestMetricProvider workOrder, UserPreferenceProvider userPreference, VbusDataProvider vbusData, WorkOrderProvider workOrderProvider) {
        // The raw Set accepts the stores' differing types. As a HashSet, its iteration order need
        // not follow the add order below, and arguments that are equal under equals() keep a
        // single entry.
        Set providers = new HashSet<>();
        providers.add(connectionStatus);
        providers.add(driverCalcDbHelper);
        providers.add(driverDaily);
        providers.add(driverDocDbHelper);
        providers.add(driverHistory);
        providers.add(dvirStore);
        providers.add(formStore);
        providers.add(tableStore);
        providers.add(workOrder);
        providers.add(userPreference);
        providers.add(vbusData);
        providers.add(workOrderProvider);
        return new RemoveAccountTask(providers, authenticator);
    }
}
