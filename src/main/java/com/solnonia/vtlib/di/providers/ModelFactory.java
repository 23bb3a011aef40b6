/*
 * Supplies ModelApi instances to the injection graph by resolving five providers and delegating
 * construction to ApiModule.provideModelApi. Dagger calls create() once with the providers, then
 * calls get() or createModel() whenever a ModelApi is needed. The static provideModelFromProviders
 * and provideModel let other generated code build one without an instance.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.solnonia.vtlib.api.ModelApi;
import com.solnonia.vtlib.network.OkHttpHelper;
import com.solnonia.vtlib.provider.asset.AssetTable;
import com.solnonia.vtlib.sync.AssetSync;

/**
 * Dagger factory for ModelApi, built by ApiModule.provideModelApi from the context, HTTP helper,
 * com.google.gson.Gson value, asset table and asset sync. Nothing is cached here: every get() asks
 * each of the five providers again.
 */
public final class ModelFactory implements dagger.internal.Factory {
   /**
    * Holds the contextProvider argument; all five provider fields are final and are set only by
    * the constructor.
    */
   private final javax.inject.Provider<Context> context;
   private final javax.inject.Provider<com.solnonia.vtlib.network.OkHttpHelper> dataProvider;
   private final javax.inject.Provider<com.google.gson.Gson> gsonProvider;
   private final javax.inject.Provider<com.solnonia.vtlib.provider.asset.AssetTable> dbProvider;
   private final javax.inject.Provider<com.solnonia.vtlib.sync.AssetSync> syncProvider;

   /**
    * Declared as Object because the raw Factory interface is implemented; the value returned is a
    * ModelApi.
    */
   @Override
   public Object get() {
      return this.createModel();
   }

   public ModelFactory(javax.inject.Provider<Context> contextProvider, javax.inject.Provider<com.solnonia.vtlib.network.OkHttpHelper> dataProvider, javax.inject.Provider<com.google.gson.Gson> gsonProvider, javax.inject.Provider<com.solnonia.vtlib.provider.asset.AssetTable> dbProvider, javax.inject.Provider<com.solnonia.vtlib.sync.AssetSync> syncProvider) {
      this.context = contextProvider;
      this.dataProvider = dataProvider;
      this.gsonProvider = gsonProvider;
      this.dbProvider = dbProvider;
      this.syncProvider = syncProvider;
   }

   public ModelApi createModel() {
      return provideModelFromProviders(this.context, this.dataProvider, this.gsonProvider, this.dbProvider, this.syncProvider);
   }

   /**
    * Java evaluates arguments left to right, so the providers are asked in the order context, HTTP
    * helper, Gson, asset table, asset sync; an exception from one stops the later ones from being
    * asked.
    */
   public static ModelApi provideModelFromProviders(javax.inject.Provider<Context> contextProvider, javax.inject.Provider<com.solnonia.vtlib.network.OkHttpHelper> dataProvider, javax.inject.Provider<com.google.gson.Gson> gsonProvider, javax.inject.Provider<com.solnonia.vtlib.provider.asset.AssetTable> dbProvider, javax.inject.Provider<com.solnonia.vtlib.sync.AssetSync> syncProvider) {
      return provideModel(contextProvider.get(), dataProvider.get(), gsonProvider.get(), dbProvider.get(), syncProvider.get());
   }

   /**
    * Static entry point used in place of the constructor; it stores the providers without calling
    * any of them, so nothing is resolved until get().
    */
   public static ModelFactory create(javax.inject.Provider<Context> contextProvider, javax.inject.Provider<com.solnonia.vtlib.network.OkHttpHelper> dataProvider, javax.inject.Provider<com.google.gson.Gson> gsonProvider, javax.inject.Provider<com.solnonia.vtlib.provider.asset.AssetTable> dbProvider, javax.inject.Provider<com.solnonia.vtlib.sync.AssetSync> syncProvider) {
      return new ModelFactory(contextProvider, dataProvider, gsonProvider, dbProvider, syncProvider);
   }

   /**
    * Throws NullPointerException with the message below if ApiModule.provideModelApi returns null.
    */
   public static ModelApi provideModel(Context context, OkHttpHelper httpHelper, com.google.gson.Gson gson, AssetTable assetTable, AssetSync assetSync) {
      return dagger.internal.Preconditions.checkNotNull(ApiModule.provideModelApi(context, httpHelper, gson, assetTable, assetSync), "Cannot return null from a non-@Nullable @Provides method");
   }
}
