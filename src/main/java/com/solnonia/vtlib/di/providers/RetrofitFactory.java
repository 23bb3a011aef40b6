/*
 * Supplies an OkHttpClient by resolving a provider of a Class-keyed Interceptor map and passing
 * the map to AppModule.provideRetrofit, rejecting a null result.
 */
package com.solnonia.vtlib.di.providers;

import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class RetrofitFactory implements Factory<OkHttpClient> {
  /**
   * Keys are Class objects and values are Interceptor instances. The map is read through the
   * provider only at get() time, not at construction.
   */
  private final Provider<Map<Class<?>, Interceptor>> mapProvider;

  public RetrofitFactory(Provider<Map<Class<?>, Interceptor>> mapProvider) {
    this.mapProvider = mapProvider;
  }

  @Override
  public OkHttpClient get() {
    return proxyProvideRetrofit(mapProvider);
  }

  public static RetrofitFactory create(Provider<Map<Class<?>, Interceptor>> mapProvider) {
    return new RetrofitFactory(mapProvider);
  }

  /** Proxies {@link AppModule#provideRetrofit(Map)}. */
  public static OkHttpClient proxyProvideRetrofit(
      Provider<Map<Class<?>, Interceptor>> converterFactories) {
    return provideNonNullRetrofit(converterFactories.get());
  }

  public static OkHttpClient provideNonNullRetrofit(Map<Class<?>, Interceptor> interceptors) {
    // A null client from the module becomes a NullPointerException carrying the message below.
    return Preconditions.checkNotNull(AppModule.provideRetrofit(interceptors),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
