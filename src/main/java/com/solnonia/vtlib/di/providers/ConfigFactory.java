/*
 * Supplies a DriverSettings by resolving the Context, OkHttpHelper and Gson providers and passing
 * them to AppModule.provideConfig. Instances hold the providers. The static create, proxy and
 * non-null methods let the same path run without a factory instance.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.google.gson.Gson;
import com.solnonia.vtlib.api.DriverSettings;
import com.solnonia.vtlib.network.OkHttpHelper;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ConfigFactory implements Factory<DriverSettings> {
  private final Provider<Context> contextProvider;

  private final Provider<OkHttpHelper> settingsProvider;

  private final Provider<Gson> gsonProvider;

  public ConfigFactory(
      Provider<Context> contextProvider,
      Provider<OkHttpHelper> settingsProvider,
      Provider<Gson> gsonProvider) {
    this.contextProvider = contextProvider;
    this.settingsProvider = settingsProvider;
    this.gsonProvider = gsonProvider;
  }

  @Override
  public DriverSettings get() {
    // Every call resolves the three providers afresh and calls the module again; no value is
    // memoized.
    return proxyProvideConfig(contextProvider, settingsProvider, gsonProvider);
  }

  public static ConfigFactory create(
      Provider<Context> contextProvider,
      Provider<OkHttpHelper> settingsProvider,
      Provider<Gson> gsonProvider) {
    return new ConfigFactory(contextProvider, settingsProvider, gsonProvider);
  }

  /** Proxies {@link AppModule#provideConfig(Context, OkHttpHelper, Gson)}. */
  public static DriverSettings proxyProvideConfig(
      Provider<Context> context, Provider<OkHttpHelper> session, Provider<Gson> gson) {
    // Arguments resolve left to right: Context, then OkHttpHelper, then Gson.
    return provideNonNullConfig(context.get(), session.get(), gson.get());
  }

  public static DriverSettings provideNonNullConfig(
      Context context, OkHttpHelper session, Gson gson) {
    // checkNotNull throws a NullPointerException with the message below if the module returns
    // null, so get() never yields null.
    return Preconditions.checkNotNull(AppModule.provideConfig(context, session, gson),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
