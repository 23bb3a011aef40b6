/*
 * Builds a ComplianceTest from five inputs: a user session, a Handler, an EldMalfunctionProvider,
 * an EventFactory and device preferences. Each get() goes to provide(), then provideInstance(),
 * which reads every provider once and passes the values to the static provideComplianceTest. That
 * last step calls the module and rejects a null result, so the static methods also work with ready
 * instances when no providers exist. Only the providers are kept; no built test is held between
 * calls.
 */
package com.solnonia.vtlib.di.providers;

import android.os.Handler;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import com.solnonia.vtlib.commands.EventFactory;
import com.solnonia.vtlib.compliance_tests.ComplianceTest;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.provider.asset.EldMalfunctionProvider;

/**
 * Binds ComplianceTest through BackgroundServiceModule.newBatteryChargingTest. Three other factories
 * here bind the same type through different module methods. Which one supplies ComplianceTest is
 * decided where these factories are wired.
 */
public final class BatteryChargingTestFactory implements Factory<ComplianceTest> {
  /**
   * Each provider field is final, set once in the constructor, and read again on every get().
   */
  private final Provider<IUserSession> sessionProvider;

  private final Provider<Handler> handlerProvider;

  private final Provider<EldMalfunctionProvider> malfunctionProvider;

  private final Provider<EventFactory> eventFactoryProvider;

  private final Provider<VtDevicePreferences> preferencesProvider;

  public BatteryChargingTestFactory(Provider<IUserSession> sessionProvider,
      Provider<Handler> handlerProvider, Provider<EldMalfunctionProvider> malfunctionProvider,
      Provider<EventFactory> eventFactoryProvider,
      Provider<VtDevicePreferences> preferencesProvider) {
    this.sessionProvider = sessionProvider;
    this.handlerProvider = handlerProvider;
    this.malfunctionProvider = malfunctionProvider;
    this.eventFactoryProvider = eventFactoryProvider;
    this.preferencesProvider = preferencesProvider;
  }

  @Override
  public ComplianceTest get() {
    return provide();
  }

  public ComplianceTest provide() {
    return provideInstance(sessionProvider, handlerProvider, malfunctionProvider, eventFactoryProvider,
        preferencesProvider);
  }

  public static ComplianceTest provideInstance(Provider<IUserSession> sessionProvider,
      Provider<Handler> handlerProvider, Provider<EldMalfunctionProvider> malfunctionProvider,
      Provider<EventFactory> eventFactoryProvider,
      Provider<VtDevicePreferences> preferencesProvider) {
    // The arguments must follow provideComplianceTest's parameter order exactly: session, handler,
    // malfunction provider, event factory, preferences.
    return provideComplianceTest(sessionProvider.get(), handlerProvider.get(), malfunctionProvider.get(),
        eventFactoryProvider.get(), preferencesProvider.get());
  }

  public static BatteryChargingTestFactory create(
      Provider<IUserSession> sessionProvider,
      Provider<Handler> handlerProvider, Provider<EldMalfunctionProvider> malfunctionProvider,
      Provider<EventFactory> eventFactoryProvider,
      Provider<VtDevicePreferences> preferencesProvider) {
    // Does the same as the constructor, taking the same five providers in the same order.
    return new BatteryChargingTestFactory(sessionProvider, handlerProvider, malfunctionProvider, eventFactoryProvider,
        preferencesProvider);
  }

  public static ComplianceTest provideComplianceTest(IUserSession session,
                                                      Handler handler, EldMalfunctionProvider eldMalfunctionProvider, EventFactory eventFactory, VtDevicePreferences preferences) {
    // If newBatteryChargingTest returns null, this throws a NullPointerException with the message
    // below.
    return Preconditions.checkNotNull(
        BackgroundServiceModule.newBatteryChargingTest(session, handler, eldMalfunctionProvider, eventFactory, preferences),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
