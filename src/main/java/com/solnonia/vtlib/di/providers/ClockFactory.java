/*
 * Supplies a TerminalApi by resolving the Context, OkHttpHelper and Gson providers and passing
 * them to AppModule.provideClock. get() goes through proxyProvideClock, which resolves the
 * providers, and then provideNonNullClock, which calls the module and rejects a null result.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.google.gson.Gson;
import com.solnonia.vtlib.api.TerminalApi;
import com.solnonia.vtlib.network.OkHttpHelper;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ClockFactory implements Factory<TerminalApi> {
  private final Provider<Context> contextProvider;

  private final Provider<OkHttpHelper> settingsProvider;

  private final Provider<Gson> gsonProvider;

  public ClockFactory(
      Provider<Context> contextProvider,
      Provider<OkHttpHelper> settingsProvider,
      Provider<Gson> gsonProvider) {
    this.contextProvider = contextProvider;
    this.settingsProvider = settingsProvider;
    this.gsonProvider = gsonProvider;
  }

  @Override
  public TerminalApi get() {
    // Each call resolves all three providers again; nothing is stored, so repeated calls get
    // whatever the module returns each time.
    return proxyProvideClock(contextProvider, settingsProvider, gsonProvider);
  }

  public static ClockFactory create(
      Provider<Context> contextProvider,
      Provider<OkHttpHelper> settingsProvider,
      Provider<Gson> gsonProvider) {
    return new ClockFactory(contextProvider, settingsProvider, gsonProvider);
  }

  /** Proxies {@link AppModule#provideClock(Context, OkHttpHelper, Gson)}. */
  public static TerminalApi proxyProvideClock(
      Provider<Context> context, Provider<OkHttpHelper> session, Provider<Gson> gson) {
    // Provider resolution runs left to right, Context then OkHttpHelper then Gson, before the
    // module method is entered.
    return provideNonNullClock(context.get(), session.get(), gson.get());
  }

  public static TerminalApi provideNonNullClock(
      Context context, OkHttpHelper session, Gson gson) {
    // A null module result becomes a NullPointerException here.
    return Preconditions.checkNotNull(AppModule.provideClock(context, session, gson),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
