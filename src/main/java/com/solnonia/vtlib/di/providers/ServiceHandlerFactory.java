/*
 * Supplies a Handler built by BackgroundServiceModule.createHandler from a HandlerThread taken
 * from handlerThreadProvider. Because the provider is asked again on each get(), its scope decides
 * whether several Handlers share one thread.
 */
package com.solnonia.vtlib.di.providers;

import android.os.Handler;
import android.os.HandlerThread;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ServiceHandlerFactory implements Factory<Handler> {
  private final Provider<HandlerThread> handlerThreadProvider;

  public ServiceHandlerFactory(Provider<HandlerThread> handlerThreadProvider) {
    this.handlerThreadProvider = handlerThreadProvider;
  }

  @Override
  public Handler get() {
    return provide();
  }

  public Handler provide() {
    return provideInstance(handlerThreadProvider);
  }

  public static Handler provideInstance(Provider<HandlerThread> handlerThreadProvider) {
    // The HandlerThread is fetched before createHandler runs, so a failing thread provider stops
    // the call early.
    return provideHandler(handlerThreadProvider.get());
  }

  public static ServiceHandlerFactory create(Provider<HandlerThread> handlerThreadProvider) {
    return new ServiceHandlerFactory(handlerThreadProvider);
  }

  public static Handler provideHandler(HandlerThread handlerThread) {
    // If createHandler returns null, this throws a NullPointerException with the message below.
    return Preconditions.checkNotNull(
        BackgroundServiceModule.createHandler(handlerThread),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
