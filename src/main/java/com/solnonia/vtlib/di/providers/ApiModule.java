/*
 * Builds the API client for each kind of server object from a Context, the shared OkHttpHelper and
 * the Gson, with the endpoint path read from an api_* string resource at call time. Every method
 * is static and returns a new object, so nothing is cached here, and the abstract class holds no
 * state. A few clients also take the Context itself or extra helpers such as sync objects, DAOs or
 * ParserUtils.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.google.gson.Gson;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.api.AccountPropertyApi;
import com.solnonia.vtlib.api.AssetApi;
import com.solnonia.vtlib.api.AssetStatusApiRequest;
import com.solnonia.vtlib.api.ConfigApi;
import com.solnonia.vtlib.api.DriverCalcApi;
import com.solnonia.vtlib.api.DriverDailyDocumentUploader;
import com.solnonia.vtlib.api.DriverDailyUploader;
import com.solnonia.vtlib.api.DriverHistoryFetcher;
import com.solnonia.vtlib.api.DriverStatusUploader;
import com.solnonia.vtlib.api.DvirUploader;
import com.solnonia.vtlib.api.JobSiteApi;
import com.solnonia.vtlib.api.ModelApi;
import com.solnonia.vtlib.api.RecordsApi;
import com.solnonia.vtlib.api.SettingsApi;
import com.solnonia.vtlib.api.VbusDataApi;
import com.solnonia.vtlib.network.OkHttpHelper;
import com.solnonia.vtlib.parsers.ParserUtils;
import com.solnonia.vtlib.provider.asset.AssetTable;
import com.solnonia.vtlib.provider.asset.JobSiteProvider;
import com.solnonia.vtlib.provider.asset.WorkOrderMediaDbHelper;
import com.solnonia.vtlib.provider.dvirform.DriverDailyDocumentMediaDao;
import com.solnonia.vtlib.provider.dvirform.DvirSignatureDbHelper;
import com.solnonia.vtlib.sync.AssetSync;
import com.solnonia.vtlib.sync.JobSiteSync;

/**
 * Static provider methods for the per-object-type API requests. The paths come from the api_*
 * string resources.
 */
public abstract class ApiModule {
    /**
     * Each getString call reads the resource through the given Context, so the path follows that
     * Context's configuration and reaches the client as a plain string.
     */
    public static VbusDataApi provideVbusDataApi(Context context, OkHttpHelper okHttpHelper, Gson gson) {
        return new VbusDataApi(context.getString(R.string.api_vbus_data), okHttpHelper, gson);
    }

    /**
     * The path here comes from api_dvir_form_templates, and the client gets only that string, the
     * HTTP helper and Gson.
     */
    public static SettingsApi provideSettingsApi(Context context, OkHttpHelper okHttpHelper, Gson gson) {
        return new SettingsApi(context.getString(R.string.api_dvir_form_templates), okHttpHelper, gson);
    }

    /**
     * ModelApi gets the Context as well as the path, plus AssetTable and AssetSync, so those two
     * must be resolvable wherever this client is provided.
     */
    public static ModelApi provideModelApi(Context context, OkHttpHelper okHttpHelper, Gson gson, AssetTable assetTable, AssetSync assetSync) {
        return new ModelApi(context, context.getString(R.string.api_dvir_form_records), okHttpHelper, gson, assetTable, assetSync);
    }

    /**
     * RecordsApi takes the most dependencies here: after the Gson come the job-site sync and
     * provider, the work-order media helper and ParserUtils, in that order.
     */
    public static RecordsApi provideRecordsApi(Context context, OkHttpHelper okHttpHelper, Gson gson, JobSiteSync jobSiteSync, JobSiteProvider jobSiteProvider, WorkOrderMediaDbHelper mediaDbHelper, ParserUtils parserUtils) {
        return new RecordsApi(context, context.getString(R.string.api_work_orders), okHttpHelper, gson, jobSiteSync, jobSiteProvider, mediaDbHelper, parserUtils);
    }

    public static AccountPropertyApi provideAccountPropertyApi(Context context, OkHttpHelper okHttpHelper, Gson gson) {
        return new AccountPropertyApi(context.getString(R.string.api_account_properties), okHttpHelper, gson);
    }

    public static AssetApi provideAssetApi(Context context, OkHttpHelper okHttpHelper, Gson gson) {
        return new AssetApi(context.getString(R.string.api_assets), okHttpHelper, gson);
    }

    public static AssetStatusApiRequest provideAssetStatusApiRequest(Context context, OkHttpHelper okHttpHelper, Gson gson) {
        return new AssetStatusApiRequest(context.getString(R.string.api_asset_statuses), okHttpHelper, gson);
    }

    public static JobSiteApi provideJobSiteApi(Context context, OkHttpHelper okHttpHelper, Gson gson) {
        return new JobSiteApi(context.getString(R.string.api_job_sites), okHttpHelper, gson);
    }

    public static ConfigApi provideConfigApi(Context context, OkHttpHelper okHttpHelper, Gson gson) {
        return new ConfigApi(context.getString(R.string.api_eld_malfunctions), okHttpHelper, gson);
    }

    public static DriverCalcApi provideDriverCalcApi(Context context, OkHttpHelper okHttpHelper, Gson gson) {
        return new DriverCalcApi(context.getString(R.string.api_driver_calcs), okHttpHelper, gson);
    }

    /**
     * DriverDailyUploader receives the Context in addition to the path string, which is still read
     * here and passed in.
     */
    public static DriverDailyUploader provideDriverDailyUploader(Context context, OkHttpHelper okHttpHelper, Gson gson) {
        return new DriverDailyUploader(context, context.getString(R.string.api_driver_dailies), okHttpHelper, gson);
    }

    /**
     * Needs the daily-document media DAO and ParserUtils besides the usual path, helper and Gson.
     */
    public static DriverDailyDocumentUploader provideDriverDailyDocumentUploader(Context context, OkHttpHelper okHttpHelper, Gson gson, DriverDailyDocumentMediaDao mediaDao, ParserUtils parserUtils) {
        return new DriverDailyDocumentUploader(context.getString(R.string.api_driver_daily_documents), okHttpHelper, gson, mediaDao, parserUtils);
    }

    public static DriverHistoryFetcher provideDriverHistoryFetcher(Context context, OkHttpHelper okHttpHelper, Gson gson) {
        return new DriverHistoryFetcher(context.getString(R.string.api_driver_histories), okHttpHelper, gson);
    }

    /**
     * Returns the api-package DriverStatusUploader. AppModule.provideService takes an object of
     * this type as its api argument to build the services-package uploader of the same simple
     * name.
     */
    public static DriverStatusUploader provideDriverStatusApi(Context context, OkHttpHelper okHttpHelper, Gson gson) {
        return new DriverStatusUploader(context.getString(R.string.api_driver_statuses), okHttpHelper, gson);
    }

    /**
     * DvirUploader takes the Context, the signature database helper and ParserUtils alongside the
     * path.
     */
    public static DvirUploader provideDvirUploader(Context context, OkHttpHelper okHttpHelper, Gson gson, DvirSignatureDbHelper signatureDbHelper, ParserUtils parserUtils) {
        return new DvirUploader(context, context.getString(R.string.api_dvirs), okHttpHelper, gson, signatureDbHelper, parserUtils);
    }
}
