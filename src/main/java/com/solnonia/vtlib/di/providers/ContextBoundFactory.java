/*
 * Supplies a StateBoundariesUtil by passing a Context and an Analytics instance to
 * ServiceProvidersModule.provideStateBoundariesUtil. Each get() reads both providers again and
 * calls the module again, because the class holds only the two providers.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.solnonia.geo.StateBoundariesUtil;
import com.solnonia.vtlib.analytics.Analytics;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ContextBoundFactory implements Factory<StateBoundariesUtil> {
  private final Provider<Context> contextProvider;

  /**
   * Supplies the Analytics instance, which the module receives as its second argument.
   */
  private final Provider<Analytics> serviceProvider;

  public ContextBoundFactory(Provider<Context> contextProvider,
      Provider<Analytics> serviceProvider) {
    this.contextProvider = contextProvider;
    this.serviceProvider = serviceProvider;
  }

  @Override
  public StateBoundariesUtil get() {
    return provide();
  }

  public StateBoundariesUtil provide() {
    return provideInstance(contextProvider, serviceProvider);
  }

  public static StateBoundariesUtil provideInstance(Provider<Context> contextProvider,
      Provider<Analytics> serviceProvider) {
    // The Context is read before the Analytics instance. If the Context read throws, Analytics is
    // never requested.
    return provideService(contextProvider.get(), serviceProvider.get());
  }

  public static ContextBoundFactory create(
      Provider<Context> contextProvider,
      Provider<Analytics> serviceProvider) {
    return new ContextBoundFactory(contextProvider, serviceProvider);
  }

  public static StateBoundariesUtil provideService(Context context, Analytics service) {
    // If the module returns null, this throws a NullPointerException with the message below.
    return Preconditions.checkNotNull(
        ServiceProvidersModule.provideStateBoundariesUtil(context, service),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
