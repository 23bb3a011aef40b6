/*
 * Builds the database helpers, content providers and per-object-type sync objects that the sync
 * layer uses, each from a Context plus whatever helpers or APIs it depends on. The helper builders
 * feed the later ones. A DVIR chain runs from DvirPointMediaDbHelper through DvirPointRepository,
 * DvirAreaDao and DvirFormRepository up to DvirDao. Each sync builder pairs a store from the
 * helper builders with an API, the AccountGeneral, an AccountPropertyReader and a
 * RequestMetricProvider. The class keeps no state, and factories such as EldMalfunctionSyncFactory
 * pass arguments to these methods by position, so parameter order is part of each method's
 * contract.
 */
package com.solnonia.vtlib.di.providers;

import android.content.ContentResolver;
import android.content.Context;

import com.solnonia.vtlib.api.AccountPropertyApi;
import com.solnonia.vtlib.api.AssetApi;
import com.solnonia.vtlib.api.ConfigApi;
import com.solnonia.vtlib.api.DriverCalcApi;
import com.solnonia.vtlib.api.DriverDailyDocumentUploader;
import com.solnonia.vtlib.api.DriverDailyUploader;
import com.solnonia.vtlib.api.DriverHistoryFetcher;
import com.solnonia.vtlib.api.DvirUploader;
import com.solnonia.vtlib.api.JobSiteApi;
import com.solnonia.vtlib.api.ModelApi;
import com.solnonia.vtlib.api.RecordsApi;
import com.solnonia.vtlib.api.SettingsApi;
import com.solnonia.vtlib.api.TerminalApi;
import com.solnonia.vtlib.api.UserApi;
import com.solnonia.vtlib.api.UserPreferenceApi;
import com.solnonia.vtlib.api.VbusDataApi;
import com.solnonia.vtlib.app.UserSessionManager;
import com.solnonia.vtlib.authentication.account.AccountGeneral;
import com.solnonia.vtlib.provider.asset.AccountPropertyProvider;
import com.solnonia.vtlib.provider.asset.AssetStatusDbHelper;
import com.solnonia.vtlib.provider.asset.AssetTable;
import com.solnonia.vtlib.provider.asset.DeviceManagerConnectionStatusDbHelper;
import com.solnonia.vtlib.provider.asset.DriverCalcDbHelper;
import com.solnonia.vtlib.provider.asset.DriverDailyAdapter;
import com.solnonia.vtlib.provider.asset.DriverDailyDocumentDbHelper;
import com.solnonia.vtlib.provider.asset.DriverHistoryDao;
import com.solnonia.vtlib.provider.asset.DriverStatusProvider;
import com.solnonia.vtlib.provider.asset.EldMalfunctionProvider;
import com.solnonia.vtlib.provider.asset.JobSiteProvider;
import com.solnonia.vtlib.provider.asset.LoggedInUserProvider;
import com.solnonia.vtlib.provider.asset.RequestDataMetricProvider;
import com.solnonia.vtlib.provider.asset.RequestMetricProvider;
import com.solnonia.vtlib.provider.asset.TerminalProvider;
import com.solnonia.vtlib.provider.asset.UserPreferenceProvider;
import com.solnonia.vtlib.provider.asset.UserProvider;
import com.solnonia.vtlib.provider.asset.VbusDataProvider;
import com.solnonia.vtlib.provider.asset.WebPageCacheInfoProvider;
import com.solnonia.vtlib.provider.asset.WorkOrderCheckProvider;
import com.solnonia.vtlib.provider.asset.WorkOrderMediaDbHelper;
import com.solnonia.vtlib.provider.asset.WorkOrderProvider;
import com.solnonia.vtlib.provider.dvirform.DriverDailyDocumentMediaDao;
import com.solnonia.vtlib.provider.dvirform.DvirAreaDao;
import com.solnonia.vtlib.provider.dvirform.DvirDao;
import com.solnonia.vtlib.provider.dvirform.DvirFormMediaDbHelper;
import com.solnonia.vtlib.provider.dvirform.DvirFormRepository;
import com.solnonia.vtlib.provider.dvirform.DvirPointMediaDbHelper;
import com.solnonia.vtlib.provider.dvirform.DvirPointRepository;
import com.solnonia.vtlib.provider.dvirform.DvirSignatureDbHelper;
import com.solnonia.vtlib.provider.dvirform.NonTemplateDvirFormRepository;
import com.solnonia.vtlib.provider.dvirform.TemplateDvirFormRepository;
import com.solnonia.vtlib.sync.AccountPropertySync;
import com.solnonia.vtlib.sync.AssetSync;
import com.solnonia.vtlib.sync.DriverCalcSync;
import com.solnonia.vtlib.sync.DriverDailyDocumentSync;
import com.solnonia.vtlib.sync.DriverDailySync;
import com.solnonia.vtlib.sync.DriverHistorySync;
import com.solnonia.vtlib.sync.DvirFormRecordSync;
import com.solnonia.vtlib.sync.DvirFormTemplateSync;
import com.solnonia.vtlib.sync.DvirSync;
import com.solnonia.vtlib.sync.EldMalfunctionSync;
import com.solnonia.vtlib.sync.JobSiteSync;
import com.solnonia.vtlib.sync.TerminalSync;
import com.solnonia.vtlib.sync.UserPreferenceSync;
import com.solnonia.vtlib.sync.UserSync;
import com.solnonia.vtlib.sync.VbusDataSync;
import com.solnonia.vtlib.sync.WorkOrderSync;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import com.solnonia.vtlib.util.AccountPropertyReader;
import com.solnonia.vtlib.util.DriverDailyManager;

/**
 * Static provider methods for the content-provider helpers and the per-object-type syncs. Each
 * call builds a new object.
 */
public abstract class ProvidersModule {
    /**
     * Unlike the other methods, this constructs nothing. It returns the resolver the given Context
     * already holds.
     */
    public static ContentResolver provideContentResolver(Context context) {
        return context.getContentResolver();
    }

    /**
     * This and the other single-argument builders only pass the Context to a constructor, so
     * whichever Context the graph supplies is the one each helper is bound to.
     */
    public static AssetTable provideAssetTable(Context context) {
        return new AssetTable(context);
    }

    public static AssetStatusDbHelper provideAssetStatusDbHelper(Context context) {
        return new AssetStatusDbHelper(context);
    }

    public static DeviceManagerConnectionStatusDbHelper provideDeviceManagerConnectionStatusDbHelper(Context context) {
        return new DeviceManagerConnectionStatusDbHelper(context);
    }

    /**
     * The helper receives the SyncRequestManager at construction, so that manager must be
     * resolvable before this helper can be built.
     */
    public static DriverCalcDbHelper provideDriverCalcDbHelper(Context context, SyncRequestManager syncRequestManager) {
        return new DriverCalcDbHelper(context, syncRequestManager);
    }

    public static DriverDailyAdapter provideDriverDailyAdapter(Context context) {
        return new DriverDailyAdapter(context);
    }

    public static DriverDailyDocumentMediaDao provideDriverDailyDocumentMediaDao(Context context) {
        return new DriverDailyDocumentMediaDao(context);
    }

    /**
     * The media DAO is a parameter rather than being built here, so this helper uses whichever
     * instance the graph supplies, such as one from provideDriverDailyDocumentMediaDao.
     */
    public static DriverDailyDocumentDbHelper provideDriverDailyDocumentDbHelper(Context context, DriverDailyDocumentMediaDao mediaDao) {
        return new DriverDailyDocumentDbHelper(context, mediaDao);
    }

    public static DriverHistoryDao provideDriverHistoryDao(Context context) {
        return new DriverHistoryDao(context);
    }

    public static DriverStatusProvider provideDriverStatusProvider(Context context) {
        return new DriverStatusProvider(context);
    }

    public static AccountPropertyProvider provideAccountPropertyProvider(Context context) {
        return new AccountPropertyProvider(context);
    }

    /**
     * Several method names here do not follow their return types: createTableStore yields
     * EldMalfunctionProvider and createLogStore yields JobSiteProvider, so look these builders up
     * by return type.
     */
    public static EldMalfunctionProvider createTableStore(Context context) {
        return new EldMalfunctionProvider(context);
    }

    public static JobSiteProvider createLogStore(Context context) {
        return new JobSiteProvider(context);
    }

    public static LoggedInUserProvider provideLoggedInUserProvider(Context context) {
        return new LoggedInUserProvider(context);
    }

    public static RequestDataMetricProvider provideRequestDataMetricProvider(Context context) {
        return new RequestDataMetricProvider(context);
    }

    public static RequestMetricProvider provideRequestMetricProvider(Context context) {
        return new RequestMetricProvider(context);
    }

    public static TerminalProvider provideTerminalProvider(Context context) {
        return new TerminalProvider(context);
    }

    public static UserPreferenceProvider provideUserPreferenceProvider(Context context) {
        return new UserPreferenceProvider(context);
    }

    public static UserProvider provideUserProvider(Context context) {
        return new UserProvider(context);
    }

    public static VbusDataProvider provideVbusDataProvider(Context context) {
        return new VbusDataProvider(context);
    }

    public static WebPageCacheInfoProvider provideWebPageCacheInfoProvider(Context context) {
        return new WebPageCacheInfoProvider(context);
    }

    public static WorkOrderCheckProvider provideWorkOrderCheckProvider(Context context) {
        return new WorkOrderCheckProvider(context);
    }

    public static WorkOrderMediaDbHelper provideWorkOrderMediaDbHelper(Context context) {
        return new WorkOrderMediaDbHelper(context);
    }

    /**
     * As with the document helper, the media helper arrives as a parameter;
     * provideWorkOrderMediaDbHelper is its builder.
     */
    public static WorkOrderProvider provideWorkOrderProvider(Context context, WorkOrderMediaDbHelper mediaDbHelper) {
        return new WorkOrderProvider(context, mediaDbHelper);
    }

    /**
     * createCacheStore returns DvirSignatureDbHelper and createStore below returns
     * DvirPointMediaDbHelper. In this class, provideDvirDao is the only consumer of the signature
     * helper.
     */
    public static DvirSignatureDbHelper createCacheStore(Context context) {
        return new DvirSignatureDbHelper(context);
    }

    public static DvirPointMediaDbHelper createStore(Context context) {
        return new DvirPointMediaDbHelper(context);
    }

    /**
     * First link above the point media helper: DvirPointRepository needs that helper, and
     * DvirAreaDao in turn needs this repository.
     */
    public static DvirPointRepository createDeviceStore(Context context, DvirPointMediaDbHelper mediaDbHelper) {
        return new DvirPointRepository(context, mediaDbHelper);
    }

    public static DvirAreaDao provideDvirAreaDao(Context context, DvirPointRepository pointRepository) {
        return new DvirAreaDao(context, pointRepository);
    }

    public static DvirFormMediaDbHelper provideDvirFormMediaDbHelper(Context context) {
        return new DvirFormMediaDbHelper(context);
    }

    /**
     * Combines the area DAO with the form media helper. Both must exist first, so the point chain
     * is resolved before this repository.
     */
    public static DvirFormRepository provideDvirFormRepository(Context context, DvirAreaDao areaDao, DvirFormMediaDbHelper mediaDbHelper) {
        return new DvirFormRepository(context, areaDao, mediaDbHelper);
    }

    /**
     * Top of the DVIR chain: the form repository already carries the area and point layers beneath
     * it, and the signature helper and AccountGeneral are added here. DvirSync takes the resulting
     * DvirDao as its store.
     */
    public static DvirDao provideDvirDao(Context context, DvirFormRepository formRepository, DvirSignatureDbHelper signatureDbHelper, AccountGeneral accountGeneral) {
        return new DvirDao(context, formRepository, signatureDbHelper, accountGeneral);
    }

    /**
     * Argument order differs from the other syncs: the API and store come before the
     * AccountPropertyReader instead of after it.
     */
    public static AccountPropertySync provideSyncAdapter(Context context, AccountGeneral accountGeneral, AccountPropertyApi api, AccountPropertyProvider store, AccountPropertyReader reader, RequestMetricProvider metrics) {
        return new AccountPropertySync(context, accountGeneral, api, store, reader, metrics);
    }

    /**
     * The common sync shape is Context, AccountGeneral, AccountPropertyReader, API, store,
     * RequestMetricProvider, passed to the constructor in exactly that order. UserSync,
     * DriverDailyDocumentSync, EldMalfunctionSync, VbusDataSync, UserPreferenceSync, DvirSync,
     * JobSiteSync and WorkOrderSync follow it as well.
     */
    public static TerminalSync provideSyncHelper(Context context, AccountGeneral accountGeneral, AccountPropertyReader reader, TerminalApi api, TerminalProvider store, RequestMetricProvider metrics) {
        return new TerminalSync(context, accountGeneral, reader, api, store, metrics);
    }

    public static UserSync provideSyncJob(Context context, AccountGeneral accountGeneral, AccountPropertyReader reader, UserApi api, UserProvider store, RequestMetricProvider metrics) {
        return new UserSync(context, accountGeneral, reader, api, store, metrics);
    }

    /**
     * AssetSync adds a UserSessionManager right after the Context, and a DriverDailyManager
     * between the store and the metrics provider.
     */
    public static AssetSync provideSyncService(Context context, UserSessionManager sessionManager, AccountGeneral accountGeneral, AccountPropertyReader reader, AssetApi api, AssetTable store, DriverDailyManager dailyManager, RequestMetricProvider metrics) {
        return new AssetSync(context, sessionManager, accountGeneral, reader, api, store, dailyManager, metrics);
    }

    /**
     * Takes the same two extra inputs as AssetSync, but here the DriverDailyManager comes last,
     * after the metrics provider, the reverse of provideSyncService's order for those two.
     */
    public static DriverDailySync provideDriverDailySync(Context context, UserSessionManager sessionManager, AccountGeneral accountGeneral, AccountPropertyReader reader, DriverDailyUploader api, DriverDailyAdapter store, RequestMetricProvider metrics, DriverDailyManager dailyManager) {
        return new DriverDailySync(context, sessionManager, accountGeneral, reader, api, store, metrics, dailyManager);
    }

    public static DriverDailyDocumentSync provideDriverDailyDocumentSync(Context context, AccountGeneral accountGeneral, AccountPropertyReader reader, DriverDailyDocumentUploader api, DriverDailyDocumentDbHelper store, RequestMetricProvider metrics) {
        return new DriverDailyDocumentSync(context, accountGeneral, reader, api, store, metrics);
    }

    /**
     * Takes a UserSessionManager after the Context, as AssetSync does, but no DriverDailyManager.
     */
    public static DriverHistorySync provideDriverHistorySync(Context context, UserSessionManager sessionManager, AccountGeneral accountGeneral, AccountPropertyReader reader, DriverHistoryFetcher api, DriverHistoryDao store, RequestMetricProvider metrics) {
        return new DriverHistorySync(context, sessionManager, accountGeneral, reader, api, store, metrics);
    }

    /**
     * Besides its own DriverCalcDbHelper store, DriverCalcSync receives the DriverHistoryDao,
     * placed between the store and the metrics provider.
     */
    public static DriverCalcSync provideDriverCalcSync(Context context, AccountGeneral accountGeneral, AccountPropertyReader reader, DriverCalcApi api, DriverCalcDbHelper store, DriverHistoryDao historyDao, RequestMetricProvider metrics) {
        return new DriverCalcSync(context, accountGeneral, reader, api, store, historyDao, metrics);
    }

    /**
     * Reached from EldMalfunctionSyncFactory.createSyncService, which passes its six arguments in
     * this same order.
     */
    public static EldMalfunctionSync createSyncService(Context context, AccountGeneral accountGeneral, AccountPropertyReader reader, ConfigApi api, EldMalfunctionProvider store, RequestMetricProvider metrics) {
        return new EldMalfunctionSync(context, accountGeneral, reader, api, store, metrics);
    }

    public static VbusDataSync provideSyncWorker(Context context, AccountGeneral accountGeneral, AccountPropertyReader reader, VbusDataApi api, VbusDataProvider store, RequestMetricProvider metrics) {
        return new VbusDataSync(context, accountGeneral, reader, api, store, metrics);
    }

    /** Templates and filled-in forms share one table; each sync sees only its own kind. */
    public static DvirFormTemplateSync provideDvirFormTemplateSync(Context context, AccountGeneral accountGeneral, AccountPropertyReader reader, SettingsApi api, DvirAreaDao areaDao, DvirFormMediaDbHelper mediaDbHelper, RequestMetricProvider metrics) {
        // The repository is constructed inline rather than injected, so each call makes a new
        // TemplateDvirFormRepository from the given area DAO and media helper, and only the
        // returned sync holds it.
        return new DvirFormTemplateSync(context, accountGeneral, reader, api, new TemplateDvirFormRepository(context, areaDao, mediaDbHelper), metrics);
    }

    /**
     * Mirrors the template builder, but wraps the same two inputs in a
     * NonTemplateDvirFormRepository and pairs it with a ModelApi rather than the SettingsApi.
     */
    public static DvirFormRecordSync provideDvirFormRecordSync(Context context, AccountGeneral accountGeneral, AccountPropertyReader reader, ModelApi api, DvirAreaDao areaDao, DvirFormMediaDbHelper mediaDbHelper, RequestMetricProvider metrics) {
        return new DvirFormRecordSync(context, accountGeneral, reader, api, new NonTemplateDvirFormRepository(context, areaDao, mediaDbHelper), metrics);
    }

    public static UserPreferenceSync provideSyncTask(Context context, AccountGeneral accountGeneral, AccountPropertyReader reader, UserPreferenceApi api, UserPreferenceProvider store, RequestMetricProvider metrics) {
        return new UserPreferenceSync(context, accountGeneral, reader, api, store, metrics);
    }

    /**
     * Its store is the DvirDao from provideDvirDao, so building this sync pulls in the whole DVIR
     * helper chain.
     */
    public static DvirSync createSyncManager(Context context, AccountGeneral accountGeneral, AccountPropertyReader reader, DvirUploader api, DvirDao store, RequestMetricProvider metrics) {
        return new DvirSync(context, accountGeneral, reader, api, store, metrics);
    }

    /**
     * The JobSiteProvider store here is the one createLogStore builds.
     */
    public static JobSiteSync provideSyncEngine(Context context, AccountGeneral accountGeneral, AccountPropertyReader reader, JobSiteApi api, JobSiteProvider store, RequestMetricProvider metrics) {
        return new JobSiteSync(context, accountGeneral, reader, api, store, metrics);
    }

    /**
     * The store is the WorkOrderProvider from provideWorkOrderProvider, which already holds the
     * work-order media helper.
     */
    public static WorkOrderSync provideWorkOrderSync(Context context, AccountGeneral accountGeneral, AccountPropertyReader reader, RecordsApi api, WorkOrderProvider store, RequestMetricProvider metrics) {
        return new WorkOrderSync(context, accountGeneral, reader, api, store, metrics);
    }
}
