/*
 * Builds a ComplianceTest through BackgroundServiceModule.newDriverHistorySyncTest from seven
 * inputs read from providers on each get(). The call chain is get(), then provide(), then
 * provideInstance(), which reads every provider once, then the static provideComplianceTest, which
 * calls the module and rejects null. Unlike the power-loss variant, the DriverHistoryDao comes
 * third, before the malfunction provider, and the SyncRequestManager comes last. Every
 * constructor, create and provideInstance call must keep that same order. Only the seven providers
 * are stored; no built test is held between calls.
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
import com.solnonia.vtlib.provider.asset.DriverHistoryDao;
import com.solnonia.vtlib.provider.asset.EldMalfunctionProvider;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;

/**
 * Binds ComplianceTest through BackgroundServiceModule.newDriverHistorySyncTest, which takes every input
 * the other variants use plus a SyncRequestManager.
 */
public final class ComplianceTestFullFactory implements Factory<ComplianceTest> {
  private final Provider<IUserSession> sessionProvider;

  private final Provider<Handler> handlerProvider;

  /**
   * This field is held before the malfunction provider to follow the module method's parameter
   * order.
   */
  private final Provider<DriverHistoryDao> driverHistoryProvider;

  private final Provider<EldMalfunctionProvider> malfunctionProvider;

  private final Provider<EventFactory> eventFactoryProvider;

  private final Provider<VtDevicePreferences> preferencesProvider;

  /**
   * Supplies the SyncRequestManager, the seventh argument to newDriverHistorySyncTest.
   */
  private final Provider<SyncRequestManager> syncAdapterProvider;

  public ComplianceTestFullFactory(Provider<IUserSession> sessionProvider,
      Provider<Handler> handlerProvider, Provider<DriverHistoryDao> driverHistoryProvider,
      Provider<EldMalfunctionProvider> malfunctionProvider, Provider<EventFactory> eventFactoryProvider,
      Provider<VtDevicePreferences> preferencesProvider,
      Provider<SyncRequestManager> syncAdapterProvider) {
    this.sessionProvider = sessionProvider;
    this.handlerProvider = handlerProvider;
    this.driverHistoryProvider = driverHistoryProvider;
    this.malfunctionProvider = malfunctionProvider;
    this.eventFactoryProvider = eventFactoryProvider;
    this.preferencesProvider = preferencesProvider;
    this.syncAdapterProvider = syncAdapterProvider;
  }

  @Override
  public ComplianceTest get() {
    return provide();
  }

  public ComplianceTest provide() {
    return provideInstance(
        sessionProvider, handlerProvider, driverHistoryProvider, malfunctionProvider, eventFactoryProvider,
        preferencesProvider, syncAdapterProvider);
  }

  public static ComplianceTest provideInstance(Provider<IUserSession> sessionProvider,
      Provider<Handler> handlerProvider, Provider<DriverHistoryDao> driverHistoryProvider,
      Provider<EldMalfunctionProvider> malfunctionProvider, Provider<EventFactory> eventFactoryProvider,
      Provider<VtDevicePreferences> preferencesProvider,
      Provider<SyncRequestManager> syncAdapterProvider) {
    // Seven provider reads happen per call, in constructor order. Each read result goes straight
    // into the matching parameter of provideComplianceTest.
    return provideComplianceTest(sessionProvider.get(), handlerProvider.get(), driverHistoryProvider.get(),
        malfunctionProvider.get(), eventFactoryProvider.get(), preferencesProvider.get(),
        syncAdapterProvider.get());
  }

  public static ComplianceTestFullFactory create(
      Provider<IUserSession> sessionProvider,
      Provider<Handler> handlerProvider, Provider<DriverHistoryDao> driverHistoryProvider,
      Provider<EldMalfunctionProvider> malfunctionProvider, Provider<EventFactory> eventFactoryProvider,
      Provider<VtDevicePreferences> preferencesProvider,
      Provider<SyncRequestManager> syncAdapterProvider) {
    // Does the same as the constructor; the argument order must match it exactly.
    return new ComplianceTestFullFactory(
        sessionProvider, handlerProvider, driverHistoryProvider, malfunctionProvider, eventFactoryProvider,
        preferencesProvider, syncAdapterProvider);
  }

  public static ComplianceTest provideComplianceTest(IUserSession session,
                                                      Handler handler, DriverHistoryDao driverHistoryDao, EldMalfunctionProvider eldMalfunctionProvider, EventFactory eventFactory, VtDevicePreferences preferences, SyncRequestManager syncAdapter) {
    // If newDriverHistorySyncTest returns null, the call fails with a NullPointerException
    // carrying the message below.
    return Preconditions.checkNotNull(
        BackgroundServiceModule.newDriverHistorySyncTest(session, handler, driverHistoryDao, eldMalfunctionProvider,
            eventFactory, preferences, syncAdapter),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
