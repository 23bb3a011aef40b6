/*
 * Supplies AssetSync instances by resolving eight providers and passing their values to
 * ProvidersModule.provideSyncService in this order: a context, a UserSessionManager, an
 * AccountGeneral, an AccountPropertyReader, an AssetApi, an AssetTable, a DriverDailyManager and a
 * RequestMetricProvider. The factory object keeps the providers and resolves them on each get()
 * call. provideInstance does the same from providers handed in directly, and provideSyncService
 * takes already-built values. Every path ends in the null check in provideSyncService.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import com.solnonia.vtlib.api.AssetApi;
import com.solnonia.vtlib.app.UserSessionManager;
import com.solnonia.vtlib.authentication.account.AccountGeneral;
import com.solnonia.vtlib.provider.asset.AssetTable;
import com.solnonia.vtlib.provider.asset.RequestMetricProvider;
import com.solnonia.vtlib.sync.AssetSync;
import com.solnonia.vtlib.util.AccountPropertyReader;
import com.solnonia.vtlib.util.DriverDailyManager;
import javax.inject.Provider;

public final class SyncServiceFactory implements Factory<AssetSync> {
  private final Provider<Context> contextProvider;

  private final Provider<UserSessionManager> appProvider;

  private final Provider<AccountGeneral> authProvider;

  private final Provider<AccountPropertyReader> utilProvider;

  private final Provider<AssetApi> settingsProvider;

  /**
   * Supplies the AssetTable passed to the module as its db argument; DatabaseHelperFactory in this
   * package is a Factory of that type.
   */
  private final Provider<AssetTable> dataProvider;

  /**
   * Supplies the DriverDailyManager that is passed as the clock argument.
   */
  private final Provider<DriverDailyManager> clockProvider;

  private final Provider<RequestMetricProvider> storeProvider;

  public SyncServiceFactory(Provider<Context> contextProvider,
      Provider<UserSessionManager> appProvider, Provider<AccountGeneral> authProvider,
      Provider<AccountPropertyReader> utilProvider, Provider<AssetApi> settingsProvider,
      Provider<AssetTable> dataProvider, Provider<DriverDailyManager> clockProvider,
      Provider<RequestMetricProvider> storeProvider) {
    this.contextProvider = contextProvider;
    this.appProvider = appProvider;
    this.authProvider = authProvider;
    this.utilProvider = utilProvider;
    this.settingsProvider = settingsProvider;
    this.dataProvider = dataProvider;
    this.clockProvider = clockProvider;
    this.storeProvider = storeProvider;
  }

  @Override
  public AssetSync get() {
    // All eight providers are asked on every call, left to right, so one that throws stops the
    // rest from being asked and no AssetSync is built.
    return provideSyncService(contextProvider.get(), appProvider.get(), authProvider.get(), utilProvider.get(), settingsProvider.get(), dataProvider.get(), clockProvider.get(), storeProvider.get());
  }

  public static AssetSync provideInstance(Provider<Context> contextProvider,
      Provider<UserSessionManager> appProvider, Provider<AccountGeneral> authProvider,
      Provider<AccountPropertyReader> utilProvider, Provider<AssetApi> settingsProvider,
      Provider<AssetTable> dataProvider, Provider<DriverDailyManager> clockProvider,
      Provider<RequestMetricProvider> storeProvider) {
    return provideSyncService(contextProvider.get(), appProvider.get(), authProvider.get(), utilProvider.get(), settingsProvider.get(), dataProvider.get(), clockProvider.get(), storeProvider.get());
  }

  public static SyncServiceFactory create(Provider<Context> contextProvider,
      Provider<UserSessionManager> appProvider, Provider<AccountGeneral> authProvider,
      Provider<AccountPropertyReader> utilProvider, Provider<AssetApi> settingsProvider,
      Provider<AssetTable> dataProvider, Provider<DriverDailyManager> clockProvider,
      Provider<RequestMetricProvider> storeProvider) {
    // Wraps the eight providers in this order without resolving any of them.
    return new SyncServiceFactory(contextProvider, appProvider, authProvider, utilProvider, settingsProvider, dataProvider, clockProvider, storeProvider);

  }

  public static AssetSync provideSyncService(Context context,
      UserSessionManager app,
      AccountGeneral authManager, AccountPropertyReader util, AssetApi settings,
      AssetTable db, DriverDailyManager clock, RequestMetricProvider store) {
    // A null AssetSync from the module becomes a NullPointerException with this message rather
    // than an injected null.
    return Preconditions.checkNotNull(ProvidersModule.provideSyncService(context, app, authManager, util, settings, db, clock, store), "Cannot return null from a non-@Nullable @Provides method");
  }

}
