/*
 * Supplies an IUserPreferenceUtil by reading an IUserSession from its provider on each get() and
 * passing it to BackgroundServiceModule.getUserPreferenceUtil. The session comes from the provider
 * at call time, so its scope decides which session the result is built from.
 */
package com.solnonia.vtlib.di.providers;

import com.solnonia.vtlib.model.IUserPreferenceUtil;
import com.solnonia.vtlib.model.IUserSession;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class UserPreferenceUtilFactory implements Factory<IUserPreferenceUtil> {
  private final Provider<IUserSession> sessionProvider;

  public UserPreferenceUtilFactory(Provider<IUserSession> sessionProvider) {
    this.sessionProvider = sessionProvider;
  }

  @Override
  public IUserPreferenceUtil get() {
    return provide();
  }

  public IUserPreferenceUtil provide() {
    return provideInstance(sessionProvider);
  }

  public static IUserPreferenceUtil provideInstance(Provider<IUserSession> sessionProvider) {
    // The session is read first; if that read throws, the module is never called.
    return provideUserPreferenceUtil(sessionProvider.get());
  }

  public static UserPreferenceUtilFactory create(Provider<IUserSession> sessionProvider) {
    return new UserPreferenceUtilFactory(sessionProvider);
  }

  public static IUserPreferenceUtil provideUserPreferenceUtil(IUserSession session) {
    // If getUserPreferenceUtil returns null, this throws a NullPointerException with the message
    // below.
    return Preconditions.checkNotNull(
        BackgroundServiceModule.getUserPreferenceUtil(session),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
