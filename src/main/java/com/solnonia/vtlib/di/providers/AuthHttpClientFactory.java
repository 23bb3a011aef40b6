/*
 * Supplies an OkHttp Interceptor by resolving the AccountGeneral provider and passing the instance
 * to AppModule.provideAuthHttpClient, rejecting a null result.
 */
package com.solnonia.vtlib.di.providers;

import com.solnonia.vtlib.authentication.account.AccountGeneral;

import okhttp3.Interceptor;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AuthHttpClientFactory implements Factory<Interceptor> {
  private final Provider<AccountGeneral> authProvider;

  public AuthHttpClientFactory(Provider<AccountGeneral> authProvider) {
    this.authProvider = authProvider;
  }

  @Override
  public Interceptor get() {
    // The AccountGeneral provider is resolved again on every call, and no interceptor is cached
    // here.
    return proxyProvideAuthHttpClient(authProvider);
  }

  public static AuthHttpClientFactory create(Provider<AccountGeneral> authProvider) {
    return new AuthHttpClientFactory(authProvider);
  }

  /** Proxies {@link AppModule#provideAuthHttpClient(AccountGeneral)}. */
  public static Interceptor proxyProvideAuthHttpClient(Provider<AccountGeneral> auth) {
    return provideNonNullAuthHttpClient(auth.get());
  }

  public static Interceptor provideNonNullAuthHttpClient(AccountGeneral auth) {
    // If the module method returns null, checkNotNull throws a NullPointerException with the
    // message below.
    return Preconditions.checkNotNull(AppModule.provideAuthHttpClient(auth),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
