/*
 * Supplies a ParserUtils by passing a Context and an OkHttpHelper to
 * ServiceProvidersModule.provideParserUtils. Each get() reads both providers and calls the module
 * again; only the two providers are stored between calls.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.solnonia.vtlib.parsers.ParserUtils;
import com.solnonia.vtlib.network.OkHttpHelper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ContextServiceFactory implements Factory<ParserUtils> {
  private final Provider<Context> contextProvider;

  /**
   * Supplies the OkHttpHelper, which the module receives as its second argument.
   */
  private final Provider<OkHttpHelper> serviceProvider;

  public ContextServiceFactory(Provider<Context> contextProvider,
      Provider<OkHttpHelper> serviceProvider) {
    this.contextProvider = contextProvider;
    this.serviceProvider = serviceProvider;
  }

  @Override
  public ParserUtils get() {
    return provide();
  }

  public ParserUtils provide() {
    return provideInstance(contextProvider, serviceProvider);
  }

  public static ParserUtils provideInstance(Provider<Context> contextProvider,
      Provider<OkHttpHelper> serviceProvider) {
    // The Context is read first, then the helper. A failure on the first read stops the call
    // before the helper is requested.
    return provideService(contextProvider.get(), serviceProvider.get());
  }

  public static ContextServiceFactory create(
      Provider<Context> contextProvider,
      Provider<OkHttpHelper> serviceProvider) {
    return new ContextServiceFactory(contextProvider, serviceProvider);
  }

  public static ParserUtils provideService(Context context, OkHttpHelper service) {
    // If provideParserUtils returns null, this throws a NullPointerException with the message
    // below.
    return Preconditions.checkNotNull(
        ServiceProvidersModule.provideParserUtils(context, service),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
