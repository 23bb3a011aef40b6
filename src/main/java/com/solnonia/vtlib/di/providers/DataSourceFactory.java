/*
 * Supplies DriverDailyAdapter instances built by ProvidersModule.provideDriverDailyAdapter from a
 * context; get() and provideInstance both resolve the context provider and go through
 * provideDataSource.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import com.solnonia.vtlib.provider.asset.DriverDailyAdapter;
import javax.inject.Provider;

public final class DataSourceFactory implements Factory<DriverDailyAdapter> {
  private final Provider<Context> contextProvider;

  public DataSourceFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public DriverDailyAdapter get() {
    // A new call to the module is made on every get(), because this class keeps no instance.
    return provideDataSource(contextProvider.get());
  }

  public static DriverDailyAdapter provideInstance(Provider<Context> contextProvider) {
    return provideDataSource(contextProvider.get());
  }

  public static DataSourceFactory create(Provider<Context> contextProvider) {
    return new DataSourceFactory(contextProvider);

  }

  public static DriverDailyAdapter provideDataSource(Context context) {
    // checkNotNull turns a null result from the module into a NullPointerException with this
    // message, and a non-null adapter passes through unchanged.
    return Preconditions.checkNotNull(ProvidersModule.provideDriverDailyAdapter(context), "Cannot return null from a non-@Nullable @Provides method");

  }

}
