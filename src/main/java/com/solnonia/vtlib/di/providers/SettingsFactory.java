/*
 * Supplies SettingsApi instances from three providers (context, HTTP helper and Gson) through
 * ApiModule.provideSettingsApi. create() only stores the providers. Each get() or createSettings()
 * resolves all three in that order and builds a new SettingsApi, and provideSettings turns a null
 * result into a NullPointerException.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.solnonia.vtlib.api.SettingsApi;
import com.solnonia.vtlib.network.OkHttpHelper;

/**
 * Implements the raw Factory, so get() is typed Object.
 */
public final class SettingsFactory implements dagger.internal.Factory {
   private final javax.inject.Provider<Context> context;
   private final javax.inject.Provider<com.solnonia.vtlib.network.OkHttpHelper> dataProvider;
   private final javax.inject.Provider<com.google.gson.Gson> gsonProvider;

   @Override
   public Object get() {
      return this.createSettings();
   }

   public SettingsFactory(javax.inject.Provider<Context> contextProvider, javax.inject.Provider<com.solnonia.vtlib.network.OkHttpHelper> dataProvider, javax.inject.Provider<com.google.gson.Gson> gsonProvider) {
      this.context = contextProvider;
      this.dataProvider = dataProvider;
      this.gsonProvider = gsonProvider;
   }

   public SettingsApi createSettings() {
      return provideSettingsFromProviders(this.context, this.dataProvider, this.gsonProvider);
   }

   /**
    * Left-to-right evaluation asks for the context first, then the HTTP helper, then Gson; a
    * throwing provider stops the rest from being asked.
    */
   public static SettingsApi provideSettingsFromProviders(javax.inject.Provider<Context> contextProvider, javax.inject.Provider<com.solnonia.vtlib.network.OkHttpHelper> dataProvider, javax.inject.Provider<com.google.gson.Gson> gsonProvider) {
      return provideSettings(contextProvider.get(), dataProvider.get(), gsonProvider.get());
   }

   public static SettingsFactory create(javax.inject.Provider<Context> contextProvider, javax.inject.Provider<com.solnonia.vtlib.network.OkHttpHelper> dataProvider, javax.inject.Provider<com.google.gson.Gson> gsonProvider) {
      return new SettingsFactory(contextProvider, dataProvider, gsonProvider);
   }

   /**
    * Static form for callers that already hold the three values.
    */
   public static SettingsApi provideSettings(Context context, OkHttpHelper httpHelper, com.google.gson.Gson gson) {
      return dagger.internal.Preconditions.checkNotNull(ApiModule.provideSettingsApi(context, httpHelper, gson), "Cannot return null from a non-@Nullable @Provides method");
   }
}
