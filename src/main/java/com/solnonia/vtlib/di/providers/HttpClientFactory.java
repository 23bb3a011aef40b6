/*
 * Supplies an OkHttp Interceptor built by AppModule.provideHttpClient from a Context, an
 * AccountGeneral and a RequestQueue. get() passes the three stored providers to the static proxy,
 * which resolves them in that order. The proxy then forwards to the non-null wrapper, where a null
 * module result raises a NullPointerException.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.solnonia.vtlib.api.parsers.RequestQueue;
import com.solnonia.vtlib.authentication.account.AccountGeneral;

import okhttp3.Interceptor;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class HttpClientFactory implements Factory<Interceptor> {
  private final Provider<Context> contextProvider;

  private final Provider<AccountGeneral> authProvider;

  private final Provider<RequestQueue> queueProvider;

  public HttpClientFactory(
      Provider<Context> contextProvider,
      Provider<AccountGeneral> authProvider,
      Provider<RequestQueue> queueProvider) {
    this.contextProvider = contextProvider;
    this.authProvider = authProvider;
    this.queueProvider = queueProvider;
  }

  @Override
  public Interceptor get() {
    // Each call resolves all three providers again. No result is kept, so repeated calls get
    // whatever the module returns each time.
    return proxyProvideHttpClient(contextProvider, authProvider, queueProvider);
  }

  public static HttpClientFactory create(
      Provider<Context> contextProvider,
      Provider<AccountGeneral> authProvider,
      Provider<RequestQueue> queueProvider) {
    return new HttpClientFactory(contextProvider, authProvider, queueProvider);
  }

  /** Proxies {@link AppModule#provideHttpClient(Context, AccountGeneral, RequestQueue)}. */
  public static Interceptor proxyProvideHttpClient(
      Provider<Context> context, Provider<AccountGeneral> auth, Provider<RequestQueue> queue) {
    // Context resolves first, then AccountGeneral, then RequestQueue, because Java evaluates
    // arguments left to right.
    return provideNonNullHttpClient(context.get(), auth.get(), queue.get());
  }

  public static Interceptor provideNonNullHttpClient(
      Context context, AccountGeneral auth, RequestQueue queue) {
    // The interceptor passes through unchanged unless it is null.
    return Preconditions.checkNotNull(AppModule.provideHttpClient(context, auth, queue),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
