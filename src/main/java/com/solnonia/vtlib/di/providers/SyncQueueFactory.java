/*
 * Supplies a UserPreferenceApi by resolving five providers (Context, OkHttpHelper, Gson,
 * AssetTable and AssetSync) and passing them to AppModule.provideSyncQueue. get() hands the stored
 * providers to proxyProvideSyncQueue, which resolves each once in that order. The proxy forwards
 * to provideNonNullSyncQueue, where a null module result raises a NullPointerException. Each call
 * repeats the whole path, since no result is cached.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.google.gson.Gson;
import com.solnonia.vtlib.api.UserPreferenceApi;
import com.solnonia.vtlib.network.OkHttpHelper;
import com.solnonia.vtlib.provider.asset.AssetTable;
import com.solnonia.vtlib.sync.AssetSync;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class SyncQueueFactory implements Factory<UserPreferenceApi> {
  private final Provider<Context> contextProvider;

  /**
   * Provides the OkHttpHelper that the proxy passes second, under the name session.
   */
  private final Provider<OkHttpHelper> settingsProvider;

  private final Provider<Gson> gsonProvider;

  private final Provider<AssetTable> databaseProvider;

  private final Provider<AssetSync> syncProvider;

  public SyncQueueFactory(Provider<Context> contextProvider,
      Provider<OkHttpHelper> settingsProvider, Provider<Gson> gsonProvider,
      Provider<AssetTable> databaseProvider, Provider<AssetSync> syncProvider) {
    this.contextProvider = contextProvider;
    this.settingsProvider = settingsProvider;
    this.gsonProvider = gsonProvider;
    this.databaseProvider = databaseProvider;
    this.syncProvider = syncProvider;
  }

  @Override
  public UserPreferenceApi get() {
    // The providers go through unresolved, so resolution happens per call inside the proxy.
    return proxyProvideSyncQueue(contextProvider, settingsProvider, gsonProvider, databaseProvider,
        syncProvider);
  }

  public static SyncQueueFactory create(Provider<Context> contextProvider,
      Provider<OkHttpHelper> settingsProvider, Provider<Gson> gsonProvider,
      Provider<AssetTable> databaseProvider, Provider<AssetSync> syncProvider) {
    return new SyncQueueFactory(contextProvider, settingsProvider, gsonProvider, databaseProvider,
        syncProvider);
  }

  /**
   * Proxies {@link AppModule#provideSyncQueue(Context, OkHttpHelper, Gson, AssetTable,
   * AssetSync)}.
   */
  public static UserPreferenceApi proxyProvideSyncQueue(Provider<Context> context,
      Provider<OkHttpHelper> session, Provider<Gson> gson, Provider<AssetTable> database,
      Provider<AssetSync> sync) {
    // Arguments resolve left to right, Context first and AssetSync last. A provider that throws
    // stops the chain before the module is called.
    return provideNonNullSyncQueue(context.get(), session.get(), gson.get(), database.get(),
        sync.get());
  }

  public static UserPreferenceApi provideNonNullSyncQueue(Context context, OkHttpHelper session,
      Gson gson, AssetTable database, AssetSync sync) {
    // The module's return value passes through unchanged unless it is null.
    return Preconditions.checkNotNull(
        AppModule.provideSyncQueue(context, session, gson, database, sync),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
