/*
 * Supplies DriverDailyDocumentDbHelper instances built by
 * ProvidersModule.provideDriverDailyDocumentDbHelper from a context and a
 * DriverDailyDocumentMediaDao. Both providers are stored unresolved and asked once per get() or
 * provideInstance call, context first.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import com.solnonia.vtlib.provider.asset.DriverDailyDocumentDbHelper;
import com.solnonia.vtlib.provider.dvirform.DriverDailyDocumentMediaDao;
import javax.inject.Provider;

public final class LocalStoreFactory implements Factory<DriverDailyDocumentDbHelper> {
  private final Provider<Context> contextProvider;

  /**
   * Supplies the DriverDailyDocumentMediaDao; ProviderContractFactory in this package is one
   * Factory that produces this type from a context.
   */
  private final Provider<DriverDailyDocumentMediaDao> contractProvider;

  public LocalStoreFactory(Provider<Context> contextProvider,
      Provider<DriverDailyDocumentMediaDao> contractProvider) {
    this.contextProvider = contextProvider;
    this.contractProvider = contractProvider;
  }

  @Override
  public DriverDailyDocumentDbHelper get() {
    return provideLocalStore(contextProvider.get(), contractProvider.get());
  }

  public static DriverDailyDocumentDbHelper provideInstance(Provider<Context> contextProvider,
      Provider<DriverDailyDocumentMediaDao> contractProvider) {
    return provideLocalStore(contextProvider.get(), contractProvider.get());
  }

  public static LocalStoreFactory create(Provider<Context> contextProvider,
      Provider<DriverDailyDocumentMediaDao> contractProvider) {
    return new LocalStoreFactory(contextProvider, contractProvider);

  }

  public static DriverDailyDocumentDbHelper provideLocalStore(Context context,
      DriverDailyDocumentMediaDao provider) {
    // The dao arrives as the parameter named provider and is passed second; a null helper from the
    // module raises NullPointerException with this message.
    return Preconditions.checkNotNull(ProvidersModule.provideDriverDailyDocumentDbHelper(context, provider), "Cannot return null from a non-@Nullable @Provides method");

  }

}
