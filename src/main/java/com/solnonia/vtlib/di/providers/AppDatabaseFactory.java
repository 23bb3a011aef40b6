/*
 * Supplies a TokenStore by resolving the Context, OkHttpHelper and Gson providers and handing them
 * to AppModule.provideAppDatabase. get() delegates to the static proxy, which resolves the
 * providers and then calls the non-null wrapper.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.google.gson.Gson;
import com.solnonia.vtlib.api.TokenStore;
import com.solnonia.vtlib.network.OkHttpHelper;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppDatabaseFactory implements Factory<TokenStore> {
  private final Provider<Context> contextProvider;

  private final Provider<OkHttpHelper> settingsProvider;

  private final Provider<Gson> gsonProvider;

  public AppDatabaseFactory(Provider<Context> contextProvider,
      Provider<OkHttpHelper> settingsProvider, Provider<Gson> gsonProvider) {
    this.contextProvider = contextProvider;
    this.settingsProvider = settingsProvider;
    this.gsonProvider = gsonProvider;
  }

  @Override
  public TokenStore get() {
    // No result is kept between calls, so each get() resolves the three providers again and yields
    // whatever the module returns that time.
    return proxyProvideAppDatabase(contextProvider, settingsProvider, gsonProvider);
  }

  public static AppDatabaseFactory create(Provider<Context> contextProvider,
      Provider<OkHttpHelper> settingsProvider, Provider<Gson> gsonProvider) {
    return new AppDatabaseFactory(contextProvider, settingsProvider, gsonProvider);
  }

  /** Proxies {@link AppModule#provideAppDatabase(Context, OkHttpHelper, Gson)}. */
  public static TokenStore proxyProvideAppDatabase(Provider<Context> context,
      Provider<OkHttpHelper> session, Provider<Gson> gson) {
    return provideNonNullAppDatabase(context.get(), session.get(), gson.get());
  }

  public static TokenStore provideNonNullAppDatabase(Context context, OkHttpHelper session,
      Gson gson) {
    // A null from the module method is rejected here with a NullPointerException carrying the
    // message below, rather than being passed on.
    return Preconditions.checkNotNull(AppModule.provideAppDatabase(context, session, gson),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
