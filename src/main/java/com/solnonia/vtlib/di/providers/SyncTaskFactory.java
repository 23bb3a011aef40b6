/*
 * Supplies DriverCalcSync instances from ProvidersModule.provideDriverCalcSync, feeding it a
 * context, an AccountGeneral, an AccountPropertyReader, a DriverCalcApi, a DriverCalcDbHelper, a
 * DriverHistoryDao and a RequestMetricProvider in that order. The seven providers are kept
 * unresolved, and each is asked once per get() or provideInstance call. provideSyncTask is the
 * common end point and takes ready values. A null result from the module is turned into an
 * exception before it reaches any injection site.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import com.solnonia.vtlib.api.DriverCalcApi;
import com.solnonia.vtlib.authentication.account.AccountGeneral;
import com.solnonia.vtlib.provider.asset.DriverCalcDbHelper;
import com.solnonia.vtlib.provider.asset.DriverHistoryDao;
import com.solnonia.vtlib.provider.asset.RequestMetricProvider;
import com.solnonia.vtlib.sync.DriverCalcSync;
import com.solnonia.vtlib.util.AccountPropertyReader;
import javax.inject.Provider;

public final class SyncTaskFactory implements Factory<DriverCalcSync> {
  private final Provider<Context> contextProvider;

  private final Provider<AccountGeneral> authProvider;

  private final Provider<AccountPropertyReader> utilProvider;

  /**
   * Supplies the DriverCalcApi, which is passed to the module as eventApi.
   */
  private final Provider<DriverCalcApi> eventProvider;

  /**
   * Supplies the DriverCalcDbHelper passed as repository; RepositoryFactory in this package is a
   * Factory of that type, itself built from a context and a SyncRequestManager.
   */
  private final Provider<DriverCalcDbHelper> repositoryProvider;

  /**
   * Supplies the DriverHistoryDao that is passed as localStore.
   */
  private final Provider<DriverHistoryDao> localStoreProvider;

  private final Provider<RequestMetricProvider> storeProvider;

  public SyncTaskFactory(Provider<Context> contextProvider,
      Provider<AccountGeneral> authProvider, Provider<AccountPropertyReader> utilProvider,
      Provider<DriverCalcApi> eventProvider, Provider<DriverCalcDbHelper> repositoryProvider,
      Provider<DriverHistoryDao> localStoreProvider,
      Provider<RequestMetricProvider> storeProvider) {
    this.contextProvider = contextProvider;
    this.authProvider = authProvider;
    this.utilProvider = utilProvider;
    this.eventProvider = eventProvider;
    this.repositoryProvider = repositoryProvider;
    this.localStoreProvider = localStoreProvider;
    this.storeProvider = storeProvider;
  }

  @Override
  public DriverCalcSync get() {
    // Providers are asked left to right, and because nothing is cached, a second get() asks every
    // one of them again and calls the module anew.
    return provideSyncTask(contextProvider.get(), authProvider.get(), utilProvider.get(), eventProvider.get(), repositoryProvider.get(), localStoreProvider.get(), storeProvider.get());
  }

  public static DriverCalcSync provideInstance(Provider<Context> contextProvider,
      Provider<AccountGeneral> authProvider, Provider<AccountPropertyReader> utilProvider,
      Provider<DriverCalcApi> eventProvider, Provider<DriverCalcDbHelper> repositoryProvider,
      Provider<DriverHistoryDao> localStoreProvider,
      Provider<RequestMetricProvider> storeProvider) {
    return provideSyncTask(contextProvider.get(), authProvider.get(), utilProvider.get(), eventProvider.get(), repositoryProvider.get(), localStoreProvider.get(), storeProvider.get());
  }

  public static SyncTaskFactory create(Provider<Context> contextProvider,
      Provider<AccountGeneral> authProvider, Provider<AccountPropertyReader> utilProvider,
      Provider<DriverCalcApi> eventProvider, Provider<DriverCalcDbHelper> repositoryProvider,
      Provider<DriverHistoryDao> localStoreProvider,
      Provider<RequestMetricProvider> storeProvider) {

    return new SyncTaskFactory(contextProvider, authProvider, utilProvider, eventProvider, repositoryProvider, localStoreProvider, storeProvider);
  }

  public static DriverCalcSync provideSyncTask(Context context,
      AccountGeneral authManager, AccountPropertyReader util,
      DriverCalcApi eventApi, DriverCalcDbHelper repository, DriverHistoryDao localStore,
      RequestMetricProvider store) {
    // checkNotNull throws NullPointerException with this message for a null DriverCalcSync and
    // otherwise returns it unchanged.
    return Preconditions.checkNotNull(ProvidersModule.provideDriverCalcSync(context, authManager, util, eventApi, repository, localStore, store), "Cannot return null from a non-@Nullable @Provides method");

  }

}
