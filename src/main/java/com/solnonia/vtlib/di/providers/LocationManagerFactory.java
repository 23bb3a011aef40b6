/*
 * Supplies a LocationManager by reading a Context from its provider on each get() and passing it
 * to BackgroundServiceModule.getLocationManager. Only the provider is stored, so each get()
 * repeats that module call.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import android.location.LocationManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class LocationManagerFactory implements Factory<LocationManager> {
  private final Provider<Context> contextProvider;

  public LocationManagerFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public LocationManager get() {
    return provide();
  }

  public LocationManager provide() {
    return provideInstance(contextProvider);
  }

  public static LocationManager provideInstance(Provider<Context> contextProvider) {
    // The Context is read at call time, not when the factory is built.
    return provideLocationManager(contextProvider.get());
  }

  public static LocationManagerFactory create(Provider<Context> contextProvider) {
    return new LocationManagerFactory(contextProvider);
  }

  public static LocationManager provideLocationManager(Context context) {
    // If getLocationManager returns null, the call fails here with a NullPointerException and the
    // message below.
    return Preconditions.checkNotNull(
        BackgroundServiceModule.getLocationManager(context),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
