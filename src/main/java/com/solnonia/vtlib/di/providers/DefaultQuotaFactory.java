/*
 * Supplies a RequestQueue from AppModule.provideDefaultQuota. That method takes no inputs, so one
 * shared factory instance serves every caller.
 */
package com.solnonia.vtlib.di.providers;

import com.solnonia.vtlib.api.parsers.RequestQueue;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class DefaultQuotaFactory implements Factory<RequestQueue> {
  /**
   * create() returns this same instance on every call; the factory has no fields, so the sharing
   * carries no per-caller data.
   */
  private static final DefaultQuotaFactory INSTANCE = new DefaultQuotaFactory();

  @Override
  public RequestQueue get() {
    return proxyProvideDefaultQuota();
  }

  /** Proxies {@link AppModule#provideDefaultQuota()}. */
  public static RequestQueue proxyProvideDefaultQuota() {
    return provideNonNullDefaultQuota();
  }

  public static DefaultQuotaFactory create() {
    return INSTANCE;
  }

  public static RequestQueue provideNonNullDefaultQuota() {
    return Preconditions.checkNotNull(AppModule.provideDefaultQuota(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
