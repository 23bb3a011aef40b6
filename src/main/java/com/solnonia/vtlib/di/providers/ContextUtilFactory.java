/*
 * Supplies a LocationHelper from ServiceProvidersModule.provideLocationHelper. The call chain runs
 * get(), then provide(), then provideInstance(), then the static provideUtil, which rejects a null
 * result.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Supplies com.solnonia.vtlib.util.LocationHelper from a Context. The Context is requested on
 * each get(), not at construction.
 */
public final class ContextUtilFactory implements Factory<com.solnonia.vtlib.util.LocationHelper> {
  private final Provider<Context> contextProvider;

  public ContextUtilFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public com.solnonia.vtlib.util.LocationHelper get() {
    return provide();
  }

  public com.solnonia.vtlib.util.LocationHelper provide() {
    return provideInstance(contextProvider);
  }

  /**
   * Callers that already hold a Context can skip this method and call provideUtil directly.
   */
  public static com.solnonia.vtlib.util.LocationHelper provideInstance(Provider<Context> contextProvider) {
    return provideUtil(contextProvider.get());
  }

  public static ContextUtilFactory create(Provider<Context> contextProvider) {
    // Does the same as the constructor; it lets wiring code build the factory through a static
    // call.
    return new ContextUtilFactory(contextProvider);
  }

  public static com.solnonia.vtlib.util.LocationHelper provideUtil(Context context) {
    // If the module returns null, this throws a NullPointerException with the message below.
    return Preconditions.checkNotNull(
        ServiceProvidersModule.provideLocationHelper(context),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
