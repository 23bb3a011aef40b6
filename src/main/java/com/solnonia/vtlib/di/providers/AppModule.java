/*
 * Wires the HTTP stack and the app-level API clients. Interceptors arrive as a map and are added
 * to one OkHttpClient in provideRetrofit. That client, with the device preferences, AccountManager
 * and RequestQueue, makes the OkHttpHelper that each API client here is given. provideGson
 * registers the parsers' type adapters, several of them built on database helpers, so building the
 * Gson needs those helpers first. The remaining methods pair an api_* path, read from the Context,
 * with that helper and the Gson.
 */
package com.solnonia.vtlib.di.providers;

import android.accounts.AccountManager;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.solnonia.hos_integration.util.IntegrationPointsPublisher;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.api.AccountSettings;
import com.solnonia.vtlib.api.DriverSettings;
import com.solnonia.vtlib.api.NetworkStatus;
import com.solnonia.vtlib.api.TerminalApi;
import com.solnonia.vtlib.api.TokenStore;
import com.solnonia.vtlib.api.UserApi;
import com.solnonia.vtlib.api.UserPreferenceApi;
import com.solnonia.vtlib.api.parsers.RequestQueue;
import com.solnonia.vtlib.authentication.account.AccountGeneral;
import com.solnonia.vtlib.network.OkHttpHelper;
import com.solnonia.vtlib.parsers.*;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.provider.asset.AssetTable;
import com.solnonia.vtlib.provider.asset.DriverDailyAdapter;
import com.solnonia.vtlib.provider.asset.DriverHistoryDao;
import com.solnonia.vtlib.provider.asset.JobSiteProvider;
import com.solnonia.vtlib.provider.asset.DriverStatusProvider;
import com.solnonia.vtlib.provider.asset.RequestDataMetricProvider;
import com.solnonia.vtlib.provider.asset.TerminalProvider;
import com.solnonia.vtlib.provider.asset.UserProvider;
import com.solnonia.vtlib.provider.asset.WorkOrderMediaDbHelper;
import com.solnonia.vtlib.provider.asset.WorkOrderProvider;
import com.solnonia.vtlib.provider.dvirform.DriverDailyDocumentMediaDao;
import com.solnonia.vtlib.provider.dvirform.DvirFormMediaDbHelper;
import com.solnonia.vtlib.provider.dvirform.DvirFormRepository;
import com.solnonia.vtlib.services.driverstatus.DriverStatusUploader;
import com.solnonia.vtlib.sync.AssetSync;
import com.solnonia.vtlib.sync.TerminalSync;
import com.solnonia.vtlib.util.AccountPropertyReader;
import com.solnonia.vtlib.util.NetworkChecker;

import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

/**
 * Static provider methods for the HTTP stack and the API clients that use it. The API paths come
 * from the api_* string resources.
 */
public abstract class AppModule {
    /** The interceptors add nothing the callers ask for; each passes the request on unchanged. */
    static final class AuthInterceptor implements Interceptor {
        @Override
        public okhttp3.Response intercept(Chain chain) throws java.io.IOException {
            // Without this proceed call the request would never reach later interceptors or the
            // network, and intercept would have to build a response itself.
            return chain.proceed(chain.request());
        }
    }

    static final class HttpInterceptor implements Interceptor {
        @Override
        public okhttp3.Response intercept(Chain chain) throws java.io.IOException {
            return chain.proceed(chain.request());
        }
    }

    static final class TransportInterceptor implements Interceptor {
        @Override
        public okhttp3.Response intercept(Chain chain) throws java.io.IOException {
            return chain.proceed(chain.request());
        }
    }

    /** The app's one Gson; the parsers' type adapters are registered here. */
    public static Gson provideGson(Context context, AssetTable assetTable, TerminalProvider terminalProvider, UserProvider userProvider,
                                   DriverDailyAdapter driverDailyAdapter, DriverDailyDocumentMediaDao driverDailyDocumentMediaDao,
                                   DriverHistoryDao driverHistoryDao, DvirFormRepository dvirFormRepository, DvirFormMediaDbHelper dvirFormMediaDbHelper,
                                   JobSiteProvider jobSiteProvider, WorkOrderProvider workOrderProvider, WorkOrderMediaDbHelper workOrderMediaDbHelper,
                                   ParserUtils parserUtils) {
        // create() is called on what register returns, so register must give back a GsonBuilder
        // carrying the adapters. Each call makes a new Gson with eleven new adapter objects, each
        // holding the DAOs or helpers passed to it.
        return GsonAdapters.register(new GsonBuilder(),
                new AssetAdapter(dvirFormRepository, terminalProvider),
                new AssetStatusAdapter(assetTable),
                new CarrierInformationAdapter(),
                new DriverDailyDocumentAdapter(driverDailyAdapter, driverDailyDocumentMediaDao, assetTable, parserUtils),
                new DriverDailySerializer(assetTable, userProvider),
                new DriverHistoryAdapter(assetTable),
                new DvirAreaSerializer(dvirFormRepository),
                new DvirFormSerializer(assetTable, dvirFormMediaDbHelper, parserUtils),
                new UserPreferenceAdapter(context, assetTable),
                new VbusDataParser(assetTable, driverHistoryDao),
                new WorkOrderParser(jobSiteProvider, workOrderProvider, workOrderMediaDbHelper, parserUtils)).create();
    }

    /**
     * Each call makes a new interceptor object, so two calls give two distinct instances; the same
     * holds for the two methods below.
     */
    public static Interceptor provideAuthHttpClient(AccountGeneral accountGeneral) {
        return new AuthInterceptor();
    }

    public static Interceptor provideHttpClient(Context context, AccountGeneral accountGeneral, RequestQueue queue) {
        return new HttpInterceptor();
    }

    public static Interceptor provideTransportClient(RequestDataMetricProvider metrics, VtDevicePreferences preferences) {
        return new TransportInterceptor();
    }

    /**
     * Interceptors are added in the map's iteration order, which is the order they run on each
     * call. An empty map gives a client with default OkHttp settings and no application
     * interceptors. A null map throws NullPointerException in the loop.
     */
    public static OkHttpClient provideRetrofit(Map<Class<?>, Interceptor> interceptors) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        for (Interceptor interceptor : interceptors.values()) {
            // addInterceptor registers application interceptors, which run once per call ahead of
            // OkHttp's own retry and redirect handling rather than once per network request.
            builder.addInterceptor(interceptor);
        }
        return builder.build();
    }

    /**
     * Makes a new RequestQueue on each call. provideHttpClient and provideSession each take one,
     * and they share it only if the caller passes the same instance.
     */
    public static RequestQueue provideDefaultQuota() {
        return new RequestQueue();
    }

    /**
     * OkHttpHelper bundles the built client with the device preferences, the AccountManager and
     * the queue. Every API client below takes this helper rather than the raw OkHttpClient.
     */
    public static OkHttpHelper provideSession(OkHttpClient client, VtDevicePreferences preferences, AccountManager accountManager, RequestQueue queue) {
        return new OkHttpHelper(client, preferences, accountManager, queue);
    }

    /**
     * TokenStore is built like the API clients, with the api_tokens path, the helper and the Gson.
     */
    public static TokenStore provideAppDatabase(Context context, OkHttpHelper okHttpHelper, Gson gson) {
        return new TokenStore(context.getString(R.string.api_tokens), okHttpHelper, gson);
    }

    public static TerminalApi provideClock(Context context, OkHttpHelper okHttpHelper, Gson gson) {
        return new TerminalApi(context.getString(R.string.api_terminals), okHttpHelper, gson);
    }

    public static DriverSettings provideConfig(Context context, OkHttpHelper okHttpHelper, Gson gson) {
        return new DriverSettings(context.getString(R.string.api_driver_settings), okHttpHelper, gson);
    }

    public static NetworkStatus provideRemoteStore(Context context, OkHttpHelper okHttpHelper, Gson gson) {
        return new NetworkStatus(context.getString(R.string.api_network_status), okHttpHelper, gson);
    }

    public static AccountSettings provideRepository(Context context, OkHttpHelper okHttpHelper, Gson gson) {
        return new AccountSettings(context.getString(R.string.api_account_settings), okHttpHelper, gson);
    }

    /**
     * UserApi is the only client here given two paths, api_users then api_permissions, together
     * with AccountGeneral and the terminal provider and sync.
     */
    public static UserApi provideSyncManager(Context context, AccountGeneral accountGeneral, OkHttpHelper okHttpHelper, TerminalProvider terminalProvider, TerminalSync terminalSync, Gson gson) {
        return new UserApi(context.getString(R.string.api_users), context.getString(R.string.api_permissions), accountGeneral, okHttpHelper, terminalProvider, terminalSync, gson);
    }

    /**
     * UserPreferenceApi gets the Context as well, plus AssetTable and AssetSync, the same extra
     * arguments as ApiModule.provideModelApi.
     */
    public static UserPreferenceApi provideSyncQueue(Context context, OkHttpHelper okHttpHelper, Gson gson, AssetTable assetTable, AssetSync assetSync) {
        return new UserPreferenceApi(context, context.getString(R.string.api_user_preferences), okHttpHelper, gson, assetTable, assetSync);
    }

    /**
     * Builds the services-package DriverStatusUploader around an api-package uploader of the kind
     * ApiModule.provideDriverStatusApi returns. The api type is named in full because the two
     * share a simple name. It also takes the network checker, the status store and the integration
     * publisher.
     */
    public static DriverStatusUploader provideService(Context context, AccountPropertyReader reader, com.solnonia.vtlib.api.DriverStatusUploader api, VtDevicePreferences preferences, AssetTable assetTable, NetworkChecker networkChecker, DriverStatusProvider store, IntegrationPointsPublisher publisher) {
        return new DriverStatusUploader(context, reader, api, preferences, assetTable, networkChecker, store, publisher);
    }
}
