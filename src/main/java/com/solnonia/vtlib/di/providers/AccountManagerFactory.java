/*
 * Supplies an AccountManager by reading a Context from its provider on each get() and passing it
 * to ServiceProvidersModule.provideAccountManager. Only the provider is stored, so repeated get()
 * calls repeat the module call.
 */
package com.solnonia.vtlib.di.providers;

import android.accounts.AccountManager;
import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AccountManagerFactory implements Factory<AccountManager> {
  private final Provider<Context> contextProvider;

  public AccountManagerFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AccountManager get() {
    return provide();
  }

  public AccountManager provide() {
    return provideInstance(contextProvider);
  }

  public static AccountManager provideInstance(Provider<Context> contextProvider) {
    // The Context is read at call time, not at construction, so the factory can be built before a
    // Context is available.
    return provideAccountManager(contextProvider.get());
  }

  public static AccountManagerFactory create(Provider<Context> contextProvider) {
    return new AccountManagerFactory(contextProvider);
  }

  public static AccountManager provideAccountManager(Context context) {
    // If the module returns null, this throws a NullPointerException with the message below
    // instead of returning it.
    return Preconditions.checkNotNull(
        ServiceProvidersModule.provideAccountManager(context),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
