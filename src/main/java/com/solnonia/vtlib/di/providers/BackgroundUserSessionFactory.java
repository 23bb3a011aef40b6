/*
 * Supplies an IUserSession by asking BackgroundServiceModule.getUserSession for it from a
 * UserSessionManager. The manager comes from appProvider on each get(), so the scope of that
 * provider decides whether the same manager is reused across calls.
 */
package com.solnonia.vtlib.di.providers;

import com.solnonia.vtlib.app.UserSessionManager;
import com.solnonia.vtlib.model.IUserSession;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class BackgroundUserSessionFactory implements Factory<IUserSession> {
  private final Provider<UserSessionManager> appProvider;

  public BackgroundUserSessionFactory(Provider<UserSessionManager> appProvider) {
    this.appProvider = appProvider;
  }

  @Override
  public IUserSession get() {
    return provide();
  }

  public IUserSession provide() {
    return provideInstance(appProvider);
  }

  public static IUserSession provideInstance(Provider<UserSessionManager> appProvider) {
    // Only one provider is read here, and the module call happens only after the read succeeds.
    return provideUserSession(appProvider.get());
  }

  public static BackgroundUserSessionFactory create(Provider<UserSessionManager> appProvider) {
    return new BackgroundUserSessionFactory(appProvider);
  }

  public static IUserSession provideUserSession(UserSessionManager app) {
    // If the module returns a null session, the call fails here with a NullPointerException and
    // the message below.
    return Preconditions.checkNotNull(
        BackgroundServiceModule.getUserSession(app),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
