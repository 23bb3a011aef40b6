/*
 * Builds a ComplianceTest through BackgroundServiceModule.newPowerLossTest from a session, a
 * Handler, an EldMalfunctionProvider, a DriverHistoryDao and device preferences. get() goes
 * through provide() and provideInstance(), which reads each provider once per call and passes the
 * values to the static provideComplianceTest. That method calls the module and rejects null.
 * Beyond the five providers no state is kept, so each get() gives whatever the module returns for
 * fresh provider reads.
 */
package com.solnonia.vtlib.di.providers;

import android.os.Handler;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import com.solnonia.vtlib.compliance_tests.ComplianceTest;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.provider.asset.DriverHistoryDao;
import com.solnonia.vtlib.provider.asset.EldMalfunctionProvider;

/**
 * Binds ComplianceTest through BackgroundServiceModule.newPowerLossTest. It takes a
 * DriverHistoryDao where the event variant takes an EventFactory. Otherwise it has the same
 * session, handler, malfunction and preferences inputs.
 */
public final class ComplianceTestAltFactory implements Factory<ComplianceTest> {
  private final Provider<IUserSession> sessionProvider;

  private final Provider<Handler> handlerProvider;

  private final Provider<EldMalfunctionProvider> malfunctionProvider;

  /**
   * The DriverHistoryDao provider takes the fourth position, the same slot the event factory fills
   * in the battery-charging variant.
   */
  private final Provider<DriverHistoryDao> driverHistoryProvider;

  private final Provider<VtDevicePreferences> preferencesProvider;

  public ComplianceTestAltFactory(Provider<IUserSession> sessionProvider,
      Provider<Handler> handlerProvider, Provider<EldMalfunctionProvider> malfunctionProvider,
      Provider<DriverHistoryDao> driverHistoryProvider, Provider<VtDevicePreferences> preferencesProvider) {
    this.sessionProvider = sessionProvider;
    this.handlerProvider = handlerProvider;
    this.malfunctionProvider = malfunctionProvider;
    this.driverHistoryProvider = driverHistoryProvider;
    this.preferencesProvider = preferencesProvider;
  }

  @Override
  public ComplianceTest get() {
    return provide();
  }

  public ComplianceTest provide() {
    return provideInstance(sessionProvider, handlerProvider, malfunctionProvider, driverHistoryProvider,
        preferencesProvider);
  }

  public static ComplianceTest provideInstance(Provider<IUserSession> sessionProvider,
      Provider<Handler> handlerProvider, Provider<EldMalfunctionProvider> malfunctionProvider,
      Provider<DriverHistoryDao> driverHistoryProvider, Provider<VtDevicePreferences> preferencesProvider) {
    // The providers are read in constructor order. The fourth value becomes the driverHistoryDao
    // argument, and a provider that throws stops the chain before the module runs.
    return provideComplianceTest(sessionProvider.get(), handlerProvider.get(), malfunctionProvider.get(),
        driverHistoryProvider.get(), preferencesProvider.get());
  }

  public static ComplianceTestAltFactory create(
      Provider<IUserSession> sessionProvider,
      Provider<Handler> handlerProvider, Provider<EldMalfunctionProvider> malfunctionProvider,
      Provider<DriverHistoryDao> driverHistoryProvider, Provider<VtDevicePreferences> preferencesProvider) {
    // Does the same as the constructor; it lets wiring code build the factory through a static
    // call with the same five providers.
    return new ComplianceTestAltFactory(sessionProvider, handlerProvider, malfunctionProvider,
        driverHistoryProvider, preferencesProvider);
  }

  public static ComplianceTest provideComplianceTest(IUserSession session, Handler handler,
                                                      EldMalfunctionProvider eldMalfunctionProvider, DriverHistoryDao driverHistoryDao, VtDevicePreferences preferences) {
    // If newPowerLossTest returns null, the call fails with a NullPointerException carrying the
    // message below.
    return Preconditions.checkNotNull(
        BackgroundServiceModule.newPowerLossTest(session, handler, eldMalfunctionProvider, driverHistoryDao,
            preferences),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
