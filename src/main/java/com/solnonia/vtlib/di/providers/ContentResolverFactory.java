/*
 * Hands the injection graph a ContentResolver obtained from ProvidersModule.provideContentResolver
 * for the supplied context, resolving the context only when get() or provideInstance runs.
 */
package com.solnonia.vtlib.di.providers;

import android.content.ContentResolver;
import android.content.Context;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ContentResolverFactory implements Factory<ContentResolver> {
  private final Provider<Context> contextProvider;

  public ContentResolverFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ContentResolver get() {
    return provideContentResolver(contextProvider.get());
  }

  public static ContentResolver provideInstance(Provider<Context> contextProvider) {
    return provideContentResolver(contextProvider.get());
  }

  public static ContentResolverFactory create(Provider<Context> contextProvider) {
    // Wraps the provider without calling it, so no context is needed until get().
    return new ContentResolverFactory(contextProvider);

  }

  public static ContentResolver provideContentResolver(Context appContext) {
    // A null resolver from the module raises NullPointerException with this message instead of
    // being injected.
    return Preconditions.checkNotNull(ProvidersModule.provideContentResolver(appContext), "Cannot return null from a non-@Nullable @Provides method");

  }

}
