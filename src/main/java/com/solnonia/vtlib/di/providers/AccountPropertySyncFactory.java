/*
 * Supplies AccountPropertySync instances to the injection graph. It takes a context, an
 * AccountGeneral, an AccountPropertyApi, an AccountPropertyProvider, an AccountPropertyReader and
 * a RequestMetricProvider from six providers and hands them to ProvidersModule.provideSyncAdapter.
 * The factory object keeps the providers and resolves them only when get() is called, while the
 * static forms let callers work without a factory object. Every path ends in a null check, so a
 * null from the module surfaces as an exception here rather than later at an injection site.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import com.solnonia.vtlib.api.AccountPropertyApi;
import com.solnonia.vtlib.authentication.account.AccountGeneral;
import com.solnonia.vtlib.provider.asset.AccountPropertyProvider;
import com.solnonia.vtlib.provider.asset.RequestMetricProvider;
import com.solnonia.vtlib.sync.AccountPropertySync;
import com.solnonia.vtlib.util.AccountPropertyReader;
import javax.inject.Provider;

public final class AccountPropertySyncFactory implements Factory<AccountPropertySync> {
  /**
   * Providers are stored unresolved, and each get() call asks every one of them again, so whether
   * a dependency is shared between calls depends on that provider and not on this class.
   */
  private final Provider<Context> contextProvider;

  private final Provider<AccountGeneral> authProvider;

  private final Provider<AccountPropertyApi> settingsProvider;

  private final Provider<AccountPropertyProvider> dbProvider;

  private final Provider<AccountPropertyReader> utilProvider;

  private final Provider<RequestMetricProvider> storeProvider;

  public AccountPropertySyncFactory(Provider<Context> contextProvider,
      Provider<AccountGeneral> authProvider, Provider<AccountPropertyApi> settingsProvider,
      Provider<AccountPropertyProvider> dbProvider, Provider<AccountPropertyReader> utilProvider,
      Provider<RequestMetricProvider> storeProvider) {
    this.contextProvider = contextProvider;
    this.authProvider = authProvider;
    this.settingsProvider = settingsProvider;
    this.dbProvider = dbProvider;
    this.utilProvider = utilProvider;
    this.storeProvider = storeProvider;
  }

  @Override
  public AccountPropertySync get() {
    // Arguments are resolved left to right in this order, so a provider that throws stops the ones
    // after it from being asked and no AccountPropertySync is built.
    return provideSyncAdapter(contextProvider.get(), authProvider.get(), settingsProvider.get(), dbProvider.get(), utilProvider.get(), storeProvider.get());
  }

  public static AccountPropertySync provideInstance(Provider<Context> contextProvider,
      Provider<AccountGeneral> authProvider, Provider<AccountPropertyApi> settingsProvider,
      Provider<AccountPropertyProvider> dbProvider, Provider<AccountPropertyReader> utilProvider,
      Provider<RequestMetricProvider> storeProvider) {
    return provideSyncAdapter(contextProvider.get(), authProvider.get(), settingsProvider.get(), dbProvider.get(), utilProvider.get(), storeProvider.get());
  }

  public static AccountPropertySyncFactory create(Provider<Context> contextProvider,
      Provider<AccountGeneral> authProvider, Provider<AccountPropertyApi> settingsProvider,
      Provider<AccountPropertyProvider> dbProvider, Provider<AccountPropertyReader> utilProvider,
      Provider<RequestMetricProvider> storeProvider) {

    return new AccountPropertySyncFactory(contextProvider, authProvider, settingsProvider, dbProvider, utilProvider, storeProvider);

  }

  public static AccountPropertySync provideSyncAdapter(Context context,
      AccountGeneral authManager, AccountPropertyApi settings, AccountPropertyProvider db,
      AccountPropertyReader util, RequestMetricProvider store) {
    // Preconditions.checkNotNull throws NullPointerException carrying this message when the module
    // returns null; otherwise it returns the value unchanged.
    return Preconditions.checkNotNull(ProvidersModule.provideSyncAdapter(context, authManager, settings, db, util, store), "Cannot return null from a non-@Nullable @Provides method");

  }

}
