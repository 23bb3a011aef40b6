/*
 * Supplies a NotificationManager by reading a Context from its provider on each get() and passing
 * it to ServiceProvidersModule.provideNotificationManager. Only the provider is stored, so each
 * get() repeats that module call.
 */
package com.solnonia.vtlib.di.providers;

import android.app.NotificationManager;
import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class NotificationManagerFactory implements Factory<NotificationManager> {
  private final Provider<Context> contextProvider;

  public NotificationManagerFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public NotificationManager get() {
    return provide();
  }

  public NotificationManager provide() {
    return provideInstance(contextProvider);
  }

  public static NotificationManager provideInstance(Provider<Context> contextProvider) {
    // The Context is read at call time, not when the factory is built, so the factory can exist
    // before a Context does.
    return provideNotificationManager(contextProvider.get());
  }

  public static NotificationManagerFactory create(Provider<Context> contextProvider) {
    return new NotificationManagerFactory(contextProvider);
  }

  public static NotificationManager provideNotificationManager(Context context) {
    // If the module returns null, this throws a NullPointerException with the message below
    // instead of injecting it.
    return Preconditions.checkNotNull(
        ServiceProvidersModule.provideNotificationManager(context),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
