/*
 * Supplies a HandlerThread from BackgroundServiceModule.createServiceThread. That method takes no
 * inputs, so the factory holds no providers and shares one instance of itself.
 */
package com.solnonia.vtlib.di.providers;

import android.os.HandlerThread;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ServiceThreadFactory implements Factory<HandlerThread> {
  /**
   * The factory has no state, so create() always returns this one object instead of making a new
   * one.
   */
  private static final ServiceThreadFactory instance = new ServiceThreadFactory();

  @Override
  public HandlerThread get() {
    return provide();
  }

  public HandlerThread provide() {
    return provideInstance();
  }

  public static HandlerThread provideInstance() {
    return provideHandlerThreadInstance();
  }

  public static ServiceThreadFactory create() {
    return instance;
  }

  public static HandlerThread provideHandlerThreadInstance() {
    // If createServiceThread returns null, this throws a NullPointerException with the message
    // below.
    return Preconditions.checkNotNull(
        BackgroundServiceModule.createServiceThread(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
