/*
 * Supplies a NetworkStatus by resolving the Context, OkHttpHelper and Gson providers and passing
 * them to AppModule.provideRemoteStore. get() delegates to proxyProvideRemoteStore, which resolves
 * the providers, and then to provideNonNullRemoteStore, which calls the module and rejects null.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.google.gson.Gson;
import com.solnonia.vtlib.api.NetworkStatus;
import com.solnonia.vtlib.network.OkHttpHelper;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class RemoteStoreFactory implements Factory<NetworkStatus> {
  private final Provider<Context> contextProvider;

  private final Provider<OkHttpHelper> settingsProvider;

  private final Provider<Gson> gsonProvider;

  public RemoteStoreFactory(
      Provider<Context> contextProvider,
      Provider<OkHttpHelper> settingsProvider,
      Provider<Gson> gsonProvider) {
    this.contextProvider = contextProvider;
    this.settingsProvider = settingsProvider;
    this.gsonProvider = gsonProvider;
  }

  @Override
  public NetworkStatus get() {
    // Nothing is cached, so every call resolves the three providers again and invokes the module
    // anew.
    return proxyProvideRemoteStore(contextProvider, settingsProvider, gsonProvider);
  }

  public static RemoteStoreFactory create(
      Provider<Context> contextProvider,
      Provider<OkHttpHelper> settingsProvider,
      Provider<Gson> gsonProvider) {
    return new RemoteStoreFactory(contextProvider, settingsProvider, gsonProvider);
  }

  /** Proxies {@link AppModule#provideRemoteStore(Context, OkHttpHelper, Gson)}. */
  public static NetworkStatus proxyProvideRemoteStore(
      Provider<Context> context, Provider<OkHttpHelper> session, Provider<Gson> gson) {
    // Resolution order is Context, then OkHttpHelper, then Gson, since Java evaluates arguments
    // left to right.
    return provideNonNullRemoteStore(context.get(), session.get(), gson.get());
  }

  public static NetworkStatus provideNonNullRemoteStore(
      Context context, OkHttpHelper session, Gson gson) {
    // A null module result raises a NullPointerException with the message below instead of
    // reaching callers.
    return Preconditions.checkNotNull(AppModule.provideRemoteStore(context, session, gson),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
