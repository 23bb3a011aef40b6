/*
 * Supplies DriverDailyDocumentSync instances from ProvidersModule.provideDriverDailyDocumentSync,
 * which receives a context, an AccountGeneral, an AccountPropertyReader, a
 * DriverDailyDocumentUploader, a DriverDailyDocumentDbHelper and a RequestMetricProvider in that
 * order. The factory object holds the six providers and resolves each once per get() call.
 * provideInstance does the same for providers passed in, and both funnel into provideSyncWorker,
 * which performs the null check.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import com.solnonia.vtlib.api.DriverDailyDocumentUploader;
import com.solnonia.vtlib.authentication.account.AccountGeneral;
import com.solnonia.vtlib.provider.asset.DriverDailyDocumentDbHelper;
import com.solnonia.vtlib.provider.asset.RequestMetricProvider;
import com.solnonia.vtlib.sync.DriverDailyDocumentSync;
import com.solnonia.vtlib.util.AccountPropertyReader;
import javax.inject.Provider;

public final class SyncWorkerFactory implements Factory<DriverDailyDocumentSync> {
  private final Provider<Context> contextProvider;

  private final Provider<AccountGeneral> authProvider;

  private final Provider<AccountPropertyReader> utilProvider;

  /**
   * Supplies the DriverDailyDocumentUploader, which is passed to the module as eventApi.
   */
  private final Provider<DriverDailyDocumentUploader> dataProvider;

  /**
   * Supplies the DriverDailyDocumentDbHelper passed as repository; LocalStoreFactory in this
   * package is a Factory of that type, built from a context and a DriverDailyDocumentMediaDao.
   */
  private final Provider<DriverDailyDocumentDbHelper> repositoryProvider;

  private final Provider<RequestMetricProvider> storeProvider;

  public SyncWorkerFactory(Provider<Context> contextProvider,
      Provider<AccountGeneral> authProvider, Provider<AccountPropertyReader> utilProvider,
      Provider<DriverDailyDocumentUploader> dataProvider,
      Provider<DriverDailyDocumentDbHelper> repositoryProvider,
      Provider<RequestMetricProvider> storeProvider) {
    this.contextProvider = contextProvider;
    this.authProvider = authProvider;
    this.utilProvider = utilProvider;
    this.dataProvider = dataProvider;
    this.repositoryProvider = repositoryProvider;
    this.storeProvider = storeProvider;
  }

  @Override
  public DriverDailyDocumentSync get() {
    // Every provider is asked again on each call, left to right, so the worker receives whatever
    // each provider hands out at that moment.
    return provideSyncWorker(contextProvider.get(), authProvider.get(), utilProvider.get(), dataProvider.get(), repositoryProvider.get(), storeProvider.get());
  }

  public static DriverDailyDocumentSync provideInstance(Provider<Context> contextProvider,
      Provider<AccountGeneral> authProvider, Provider<AccountPropertyReader> utilProvider,
      Provider<DriverDailyDocumentUploader> dataProvider,
      Provider<DriverDailyDocumentDbHelper> repositoryProvider,
      Provider<RequestMetricProvider> storeProvider) {
    return provideSyncWorker(contextProvider.get(), authProvider.get(), utilProvider.get(), dataProvider.get(), repositoryProvider.get(), storeProvider.get());
  }

  public static SyncWorkerFactory create(Provider<Context> contextProvider,
      Provider<AccountGeneral> authProvider, Provider<AccountPropertyReader> utilProvider,
      Provider<DriverDailyDocumentUploader> dataProvider,
      Provider<DriverDailyDocumentDbHelper> repositoryProvider,
      Provider<RequestMetricProvider> storeProvider) {

    // Only wraps the providers; none is asked until get().
    return new SyncWorkerFactory(contextProvider, authProvider, utilProvider, dataProvider, repositoryProvider, storeProvider);

  }

  public static DriverDailyDocumentSync provideSyncWorker(Context context,
      AccountGeneral authManager, AccountPropertyReader util,
      DriverDailyDocumentUploader eventApi, DriverDailyDocumentDbHelper repository,
      RequestMetricProvider store) {
    // A null DriverDailyDocumentSync from the module raises NullPointerException with this
    // message.
    return Preconditions.checkNotNull(ProvidersModule.provideDriverDailyDocumentSync(context, authManager, util, eventApi, repository, store), "Cannot return null from a non-@Nullable @Provides method");

  }

}
