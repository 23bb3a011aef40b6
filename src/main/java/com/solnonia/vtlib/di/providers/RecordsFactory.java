/*
 * Supplies RecordsApi instances by resolving seven providers and handing the values to
 * ApiModule.provideRecordsApi. The providers are the context, HTTP helper, Gson, job-site sync,
 * job-site provider, work-order media helper and parser utilities. Dagger builds the factory
 * through create(), which only stores the providers; each later get() or createRecords() resolves
 * all seven again and constructs a new RecordsApi, with no caching in between. The static methods
 * allow the same construction without a factory instance, either from providers or from values
 * already resolved.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.solnonia.vtlib.api.RecordsApi;
import com.solnonia.vtlib.parsers.ParserUtils;
import com.solnonia.vtlib.network.OkHttpHelper;
import com.solnonia.vtlib.provider.asset.JobSiteProvider;
import com.solnonia.vtlib.provider.asset.WorkOrderMediaDbHelper;
import com.solnonia.vtlib.sync.JobSiteSync;

/**
 * Raw Factory implementation, so get() returns Object and the caller casts it to RecordsApi.
 */
public final class RecordsFactory implements dagger.internal.Factory {
   private final javax.inject.Provider<Context> context;
   private final javax.inject.Provider<com.solnonia.vtlib.network.OkHttpHelper> dataProvider;
   private final javax.inject.Provider<com.google.gson.Gson> gsonProvider;
   /**
    * syncProvider, recordProvider, taskProvider and modelProvider carry JobSiteSync,
    * JobSiteProvider, WorkOrderMediaDbHelper and ParserUtils respectively, and ApiModule receives
    * them in that same order after the Gson value.
    */
   private final javax.inject.Provider<com.solnonia.vtlib.sync.JobSiteSync> syncProvider;
   private final javax.inject.Provider<com.solnonia.vtlib.provider.asset.JobSiteProvider> recordProvider;
   private final javax.inject.Provider<com.solnonia.vtlib.provider.asset.WorkOrderMediaDbHelper> taskProvider;
   private final javax.inject.Provider<com.solnonia.vtlib.parsers.ParserUtils> modelProvider;

   @Override
   public Object get() {
      return this.createRecords();
   }

   public RecordsFactory(javax.inject.Provider<Context> contextProvider, javax.inject.Provider<com.solnonia.vtlib.network.OkHttpHelper> dataProvider, javax.inject.Provider<com.google.gson.Gson> gsonProvider, javax.inject.Provider<com.solnonia.vtlib.sync.JobSiteSync> syncProvider, javax.inject.Provider<com.solnonia.vtlib.provider.asset.JobSiteProvider> recordProvider, javax.inject.Provider<com.solnonia.vtlib.provider.asset.WorkOrderMediaDbHelper> taskProvider, javax.inject.Provider<com.solnonia.vtlib.parsers.ParserUtils> modelProvider) {
      this.context = contextProvider;
      this.dataProvider = dataProvider;
      this.gsonProvider = gsonProvider;
      this.syncProvider = syncProvider;
      this.recordProvider = recordProvider;
      this.taskProvider = taskProvider;
      this.modelProvider = modelProvider;
   }

   public RecordsApi createRecords() {
      return provideRecordsFromProviders(this.context, this.dataProvider, this.gsonProvider, this.syncProvider, this.recordProvider, this.taskProvider, this.modelProvider);
   }

   /**
    * Arguments resolve left to right, so the context provider is asked first and the parser
    * utilities provider last; if one throws, the providers after it are not asked and no
    * RecordsApi is built.
    */
   public static RecordsApi provideRecordsFromProviders(javax.inject.Provider<Context> contextProvider, javax.inject.Provider<com.solnonia.vtlib.network.OkHttpHelper> dataProvider, javax.inject.Provider<com.google.gson.Gson> gsonProvider, javax.inject.Provider<com.solnonia.vtlib.sync.JobSiteSync> syncProvider, javax.inject.Provider<com.solnonia.vtlib.provider.asset.JobSiteProvider> recordProvider, javax.inject.Provider<com.solnonia.vtlib.provider.asset.WorkOrderMediaDbHelper> taskProvider, javax.inject.Provider<com.solnonia.vtlib.parsers.ParserUtils> modelProvider) {
      return provideRecords(contextProvider.get(), dataProvider.get(), gsonProvider.get(), syncProvider.get(), recordProvider.get(), taskProvider.get(), modelProvider.get());
   }

   /**
    * Stores the providers without calling them, so resolution waits until get().
    */
   public static RecordsFactory create(javax.inject.Provider<Context> contextProvider, javax.inject.Provider<com.solnonia.vtlib.network.OkHttpHelper> dataProvider, javax.inject.Provider<com.google.gson.Gson> gsonProvider, javax.inject.Provider<com.solnonia.vtlib.sync.JobSiteSync> syncProvider, javax.inject.Provider<com.solnonia.vtlib.provider.asset.JobSiteProvider> recordProvider, javax.inject.Provider<com.solnonia.vtlib.provider.asset.WorkOrderMediaDbHelper> taskProvider, javax.inject.Provider<com.solnonia.vtlib.parsers.ParserUtils> modelProvider) {
      return new RecordsFactory(contextProvider, dataProvider, gsonProvider, syncProvider, recordProvider, taskProvider, modelProvider);
   }

   /**
    * Keep this argument order in step with ApiModule.provideRecordsApi; a null return from it
    * becomes a NullPointerException with the message below.
    */
   public static RecordsApi provideRecords(Context context, OkHttpHelper httpHelper, com.google.gson.Gson gson, JobSiteSync jobSiteSync, JobSiteProvider jobSiteProvider, WorkOrderMediaDbHelper mediaDbHelper, ParserUtils parserUtils) {
      return dagger.internal.Preconditions.checkNotNull(ApiModule.provideRecordsApi(context, httpHelper, gson, jobSiteSync, jobSiteProvider, mediaDbHelper, parserUtils), "Cannot return null from a non-@Nullable @Provides method");
   }
}
