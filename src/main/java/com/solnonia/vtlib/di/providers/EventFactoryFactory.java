/*
 * Supplies an EventFactory from ServiceProvidersModule.provideEventFactory. That method takes no
 * inputs, so the factory has no providers and shares one instance of itself.
 */
package com.solnonia.vtlib.di.providers;

import com.solnonia.vtlib.commands.EventFactory;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class EventFactoryFactory implements Factory<EventFactory> {
  /**
   * The factory has no state, so create() always returns this one object instead of making a new
   * one.
   */
  private static final EventFactoryFactory instance = new EventFactoryFactory();

  @Override
  public EventFactory get() {
    return provide();
  }

  public EventFactory provide() {
    return provideInstance();
  }

  public static EventFactory provideInstance() {
    return provideServiceInstance();
  }

  public static EventFactoryFactory create() {
    return instance;
  }

  public static EventFactory provideServiceInstance() {
    // If provideEventFactory returns null, this throws a NullPointerException with the message
    // below.
    return Preconditions.checkNotNull(
        ServiceProvidersModule.provideEventFactory(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
