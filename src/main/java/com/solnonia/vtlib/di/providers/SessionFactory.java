/*
 * Supplies an OkHttpHelper assembled by AppModule.provideSession from an OkHttpClient,
 * VtDevicePreferences, the Android AccountManager and a RequestQueue. get() passes the stored
 * providers to proxyProvideSession, which resolves them in that order. The proxy forwards to
 * provideNonNullSession, where a null module result raises a NullPointerException. Several other
 * factories in this package take a Provider<OkHttpHelper> as input.
 */
package com.solnonia.vtlib.di.providers;

import android.accounts.AccountManager;

import com.solnonia.vtlib.api.parsers.RequestQueue;
import com.solnonia.vtlib.network.OkHttpHelper;
import com.solnonia.vtlib.preferences.VtDevicePreferences;

import okhttp3.OkHttpClient;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class SessionFactory implements Factory<OkHttpHelper> {
  /**
   * The client type is the same OkHttpClient type that RetrofitFactory in this package produces.
   */
  private final Provider<OkHttpClient> clientProvider;

  private final Provider<VtDevicePreferences> preferencesProvider;

  private final Provider<AccountManager> accountManagerProvider;

  private final Provider<RequestQueue> queueProvider;

  public SessionFactory(
      Provider<OkHttpClient> clientProvider,
      Provider<VtDevicePreferences> preferencesProvider,
      Provider<AccountManager> accountManagerProvider,
      Provider<RequestQueue> queueProvider) {
    this.clientProvider = clientProvider;
    this.preferencesProvider = preferencesProvider;
    this.accountManagerProvider = accountManagerProvider;
    this.queueProvider = queueProvider;
  }

  @Override
  public OkHttpHelper get() {
    // Each call resolves all four providers again; no helper is retained between calls.
    return proxyProvideSession(
        clientProvider, preferencesProvider, accountManagerProvider, queueProvider);
  }

  public static SessionFactory create(
      Provider<OkHttpClient> clientProvider,
      Provider<VtDevicePreferences> preferencesProvider,
      Provider<AccountManager> accountManagerProvider,
      Provider<RequestQueue> queueProvider) {
    return new SessionFactory(clientProvider, preferencesProvider, accountManagerProvider,
        queueProvider);
  }

  /**
   * Proxies {@link AppModule#provideSession(OkHttpClient, VtDevicePreferences, AccountManager,
   * RequestQueue)}.
   */
  public static OkHttpHelper proxyProvideSession(
      Provider<OkHttpClient> client,
      Provider<VtDevicePreferences> preferences,
      Provider<AccountManager> accountManager,
      Provider<RequestQueue> queue) {
    // Left-to-right evaluation resolves the client first and the queue last. If any provider
    // throws, the module method is not reached.
    return provideNonNullSession(client.get(), preferences.get(), accountManager.get(),
        queue.get());
  }

  public static OkHttpHelper provideNonNullSession(
      OkHttpClient client,
      VtDevicePreferences preferences,
      AccountManager accountManager,
      RequestQueue queue) {
    // The helper passes through unchanged unless the module returned null.
    return Preconditions.checkNotNull(
        AppModule.provideSession(client, preferences, accountManager, queue),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
