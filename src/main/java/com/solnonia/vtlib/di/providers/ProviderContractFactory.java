/*
 * Supplies DriverDailyDocumentMediaDao instances from
 * ProvidersModule.provideDriverDailyDocumentMediaDao, using the context provider held since
 * construction; LocalStoreFactory takes a provider of this type as one of its inputs.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import com.solnonia.vtlib.provider.dvirform.DriverDailyDocumentMediaDao;
import javax.inject.Provider;

public final class ProviderContractFactory implements Factory<DriverDailyDocumentMediaDao> {
  private final Provider<Context> contextProvider;

  public ProviderContractFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public DriverDailyDocumentMediaDao get() {
    // Each get() asks the module again, and no dao is kept here.
    return provideProviderContract(contextProvider.get());
  }

  public static DriverDailyDocumentMediaDao provideInstance(Provider<Context> contextProvider) {
    return provideProviderContract(contextProvider.get());
  }

  public static ProviderContractFactory create(Provider<Context> contextProvider) {
    return new ProviderContractFactory(contextProvider);

  }

  public static DriverDailyDocumentMediaDao provideProviderContract(Context context) {
    // A null dao from the module raises NullPointerException with this message.
    return Preconditions.checkNotNull(ProvidersModule.provideDriverDailyDocumentMediaDao(context), "Cannot return null from a non-@Nullable @Provides method");

  }

}
