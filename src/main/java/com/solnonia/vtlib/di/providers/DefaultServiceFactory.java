/*
 * Supplies Analytics from ServiceProvidersModule.provideAnalytics. That method takes no inputs, so
 * the factory holds no providers and one shared factory object is enough.
 */
package com.solnonia.vtlib.di.providers;

import com.solnonia.vtlib.analytics.Analytics;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class DefaultServiceFactory implements Factory<Analytics> {
  /**
   * The factory has no state, so create() always returns this one object instead of making a new
   * one.
   */
  private static final DefaultServiceFactory instance = new DefaultServiceFactory();

  @Override
  public Analytics get() {
    return provide();
  }

  public Analytics provide() {
    return provideInstance();
  }

  public static Analytics provideInstance() {
    return provideServiceInstance();
  }

  public static DefaultServiceFactory create() {
    return instance;
  }

  public static Analytics provideServiceInstance() {
    // If provideAnalytics returns null, this throws a NullPointerException with the message below.
    return Preconditions.checkNotNull(
        ServiceProvidersModule.provideAnalytics(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
