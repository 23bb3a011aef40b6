/*
 * Builds a ComplianceTest through BackgroundServiceModule.newSyncTest from four inputs: a session,
 * a Handler, an EldMalfunctionProvider and device preferences. get() calls provide(), which calls
 * provideInstance(). That reads each provider once and hands the values to the static
 * provideComplianceTest, which calls the module and rejects null. The factory keeps only its
 * providers, so each get() reads them again and calls the module again.
 */
package com.solnonia.vtlib.di.providers;

import android.os.Handler;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import com.solnonia.vtlib.compliance_tests.ComplianceTest;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.provider.asset.EldMalfunctionProvider;

/**
 * Binds ComplianceTest through BackgroundServiceModule.newSyncTest. It uses only session,
 * handler, malfunction provider and preferences, with no history or event source.
 */
public final class ComplianceTestBasicFactory implements Factory<ComplianceTest> {
  private final Provider<IUserSession> sessionProvider;

  private final Provider<Handler> handlerProvider;

  private final Provider<EldMalfunctionProvider> malfunctionProvider;

  /**
   * The preferences provider is the fourth and last input; the module receives it as its final
   * argument.
   */
  private final Provider<VtDevicePreferences> preferencesProvider;

  public ComplianceTestBasicFactory(Provider<IUserSession> sessionProvider,
      Provider<Handler> handlerProvider, Provider<EldMalfunctionProvider> malfunctionProvider,
      Provider<VtDevicePreferences> preferencesProvider) {
    this.sessionProvider = sessionProvider;
    this.handlerProvider = handlerProvider;
    this.malfunctionProvider = malfunctionProvider;
    this.preferencesProvider = preferencesProvider;
  }

  @Override
  public ComplianceTest get() {
    return provide();
  }

  public ComplianceTest provide() {
    return provideInstance(sessionProvider, handlerProvider, malfunctionProvider, preferencesProvider);
  }

  public static ComplianceTest provideInstance(Provider<IUserSession> sessionProvider,
      Provider<Handler> handlerProvider, Provider<EldMalfunctionProvider> malfunctionProvider,
      Provider<VtDevicePreferences> preferencesProvider) {
    // The providers are read in this order on every call. If one fails partway, the later ones
    // stay unread and the module is never called.
    return provideComplianceTest(sessionProvider.get(), handlerProvider.get(), malfunctionProvider.get(),
        preferencesProvider.get());
  }

  public static ComplianceTestBasicFactory create(
      Provider<IUserSession> sessionProvider,
      Provider<Handler> handlerProvider, Provider<EldMalfunctionProvider> malfunctionProvider,
      Provider<VtDevicePreferences> preferencesProvider) {
    // Does the same as the constructor; it lets wiring code build the factory through a static
    // call.
    return new ComplianceTestBasicFactory(sessionProvider, handlerProvider, malfunctionProvider, preferencesProvider);
  }

  public static ComplianceTest provideComplianceTest(IUserSession session, Handler handler, EldMalfunctionProvider eldMalfunctionProvider, VtDevicePreferences preferences) {
    // If newSyncTest returns null, this throws a NullPointerException with the message below.
    return Preconditions.checkNotNull(
        BackgroundServiceModule.newSyncTest(session, handler, eldMalfunctionProvider, preferences),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
