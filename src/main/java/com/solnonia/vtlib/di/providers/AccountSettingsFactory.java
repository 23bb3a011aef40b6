/*
 * Builds an AccountSettings on each get() call by resolving the Context, OkHttpHelper and Gson
 * providers and passing the results to AppModule.provideRepository. The static create and proxy
 * methods run the same path without a factory instance. provideNonNullRepository is where a null
 * module result becomes a NullPointerException.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.google.gson.Gson;
import com.solnonia.vtlib.api.AccountSettings;
import com.solnonia.vtlib.network.OkHttpHelper;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AccountSettingsFactory implements Factory<AccountSettings> {
  private final Provider<Context> contextProvider;

  private final Provider<OkHttpHelper> settingsProvider;

  private final Provider<Gson> gsonProvider;

  public AccountSettingsFactory(
      Provider<Context> contextProvider,
      Provider<OkHttpHelper> settingsProvider,
      Provider<Gson> gsonProvider) {
    this.contextProvider = contextProvider;
    this.settingsProvider = settingsProvider;
    this.gsonProvider = gsonProvider;
  }

  @Override
  public AccountSettings get() {
    // Nothing is cached here, so every call resolves all three providers again and calls the
    // module method anew.
    return proxyProvideRepository(contextProvider, settingsProvider, gsonProvider);
  }

  public static AccountSettingsFactory create(
      Provider<Context> contextProvider,
      Provider<OkHttpHelper> settingsProvider,
      Provider<Gson> gsonProvider) {
    return new AccountSettingsFactory(contextProvider, settingsProvider, gsonProvider);
  }

  /** Proxies {@link AppModule#provideRepository(Context, OkHttpHelper, Gson)}. */
  public static AccountSettings proxyProvideRepository(
      Provider<Context> context, Provider<OkHttpHelper> session, Provider<Gson> gson) {
    // Java evaluates arguments left to right, so the Context provider is resolved first, then
    // OkHttpHelper, then Gson.
    return provideNonNullRepository(context.get(), session.get(), gson.get());
  }

  public static AccountSettings provideNonNullRepository(
      Context context, OkHttpHelper session, Gson gson) {
    // checkNotNull returns the module result unchanged, or throws a NullPointerException carrying
    // the message below when it is null.
    return Preconditions.checkNotNull(AppModule.provideRepository(context, session, gson),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
