/*
 * Supplies DeviceManagerConnectionStatusDbHelper instances by passing a context to
 * ProvidersModule.provideDeviceManagerConnectionStatusDbHelper, with get() and provideInstance
 * sharing the same path through provideDataStore.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import com.solnonia.vtlib.provider.asset.DeviceManagerConnectionStatusDbHelper;
import javax.inject.Provider;

public final class DataStoreFactory implements Factory<DeviceManagerConnectionStatusDbHelper> {
  private final Provider<Context> contextProvider;

  public DataStoreFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public DeviceManagerConnectionStatusDbHelper get() {
    // Nothing is cached here, so every get() call reaches the module again and receives whatever
    // it returns for that context.
    return provideDataStore(contextProvider.get());
  }

  public static DeviceManagerConnectionStatusDbHelper provideInstance(Provider<Context> contextProvider) {
    return provideDataStore(contextProvider.get());
  }

  public static DataStoreFactory create(Provider<Context> contextProvider) {
    return new DataStoreFactory(contextProvider);

  }

  public static DeviceManagerConnectionStatusDbHelper provideDataStore(Context context) {
    // A null from the module is rejected with a NullPointerException carrying this message.
    return Preconditions.checkNotNull(ProvidersModule.provideDeviceManagerConnectionStatusDbHelper(context), "Cannot return null from a non-@Nullable @Provides method");

  }

}
