/*
 * Supplies DriverCalcDbHelper instances from ProvidersModule.provideDriverCalcDbHelper, which
 * receives a context and a SyncRequestManager. Both providers are held unresolved and asked once
 * per get() or provideInstance call, context first. SyncTaskFactory takes a provider of
 * DriverCalcDbHelper as one of its inputs.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import com.solnonia.vtlib.provider.asset.DriverCalcDbHelper;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import javax.inject.Provider;

public final class RepositoryFactory implements Factory<DriverCalcDbHelper> {
  private final Provider<Context> contextProvider;

  /**
   * Supplies the SyncRequestManager that is passed as the second argument to the module.
   */
  private final Provider<SyncRequestManager> syncAdapterProvider;

  public RepositoryFactory(Provider<Context> contextProvider,
      Provider<SyncRequestManager> syncAdapterProvider) {
    this.contextProvider = contextProvider;
    this.syncAdapterProvider = syncAdapterProvider;
  }

  @Override
  public DriverCalcDbHelper get() {
    return provideRepository(contextProvider.get(), syncAdapterProvider.get());
  }

  public static DriverCalcDbHelper provideInstance(Provider<Context> contextProvider,
      Provider<SyncRequestManager> syncAdapterProvider) {
    return provideRepository(contextProvider.get(), syncAdapterProvider.get());
  }

  public static RepositoryFactory create(Provider<Context> contextProvider,
      Provider<SyncRequestManager> syncAdapterProvider) {
    return new RepositoryFactory(contextProvider, syncAdapterProvider);

  }

  public static DriverCalcDbHelper provideRepository(Context context,
      SyncRequestManager syncManager) {
    // checkNotNull passes a non-null helper through and throws NullPointerException with this
    // message for null.
    return Preconditions.checkNotNull(ProvidersModule.provideDriverCalcDbHelper(context, syncManager), "Cannot return null from a non-@Nullable @Provides method");

  }

}
