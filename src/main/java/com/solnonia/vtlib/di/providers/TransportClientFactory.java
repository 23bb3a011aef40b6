/*
 * Supplies an OkHttp Interceptor built by AppModule.provideTransportClient from a
 * RequestDataMetricProvider and VtDevicePreferences. get() passes both stored providers to the
 * static proxy, which resolves them. The proxy forwards to the non-null wrapper, where a null
 * module result raises a NullPointerException.
 */
package com.solnonia.vtlib.di.providers;

import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.provider.asset.RequestDataMetricProvider;

import okhttp3.Interceptor;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class TransportClientFactory implements Factory<Interceptor> {
  /**
   * Holds the RequestDataMetricProvider source, which is passed first to the module as repository.
   */
  private final Provider<RequestDataMetricProvider> repositoryProvider;

  private final Provider<VtDevicePreferences> preferencesProvider;

  public TransportClientFactory(
      Provider<RequestDataMetricProvider> repositoryProvider,
      Provider<VtDevicePreferences> preferencesProvider) {
    this.repositoryProvider = repositoryProvider;
    this.preferencesProvider = preferencesProvider;
  }

  @Override
  public Interceptor get() {
    // Both providers are resolved again on every call, and no interceptor is kept.
    return proxyProvideTransportClient(repositoryProvider, preferencesProvider);
  }

  public static TransportClientFactory create(
      Provider<RequestDataMetricProvider> repositoryProvider,
      Provider<VtDevicePreferences> preferencesProvider) {
    return new TransportClientFactory(repositoryProvider, preferencesProvider);
  }

  /**
   * Proxies {@link AppModule#provideTransportClient(RequestDataMetricProvider,
   * VtDevicePreferences)}.
   */
  public static Interceptor proxyProvideTransportClient(
      Provider<RequestDataMetricProvider> repository, Provider<VtDevicePreferences> preferences) {
    // The RequestDataMetricProvider resolves before the preferences, following left-to-right
    // argument evaluation.
    return provideNonNullTransportClient(repository.get(), preferences.get());
  }

  public static Interceptor provideNonNullTransportClient(
      RequestDataMetricProvider repository, VtDevicePreferences preferences) {
    // The interceptor passes through unchanged unless the module returned null.
    return Preconditions.checkNotNull(AppModule.provideTransportClient(repository, preferences),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
