/*
 * Supplies an AccountGeneral by reading a Context, an AccountManager and a NetworkChecker from
 * their providers and passing them to ServiceProvidersModule.provideAccountGeneral. get() calls
 * provide(), which calls provideInstance(), which ends in the static provideAuthenticator. Callers
 * that already hold plain instances can call provideAuthenticator directly and skip the providers.
 * The class keeps only the three providers, so every get() reads each provider again and calls the
 * module method again.
 */
package com.solnonia.vtlib.di.providers;

import android.accounts.AccountManager;
import android.content.Context;

import com.solnonia.vtlib.authentication.account.AccountGeneral;
import com.solnonia.vtlib.util.NetworkChecker;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AccountAuthenticatorFactory implements Factory<AccountGeneral> {
  private final Provider<Context> contextProvider;

  private final Provider<AccountManager> accountManagerProvider;

  private final Provider<NetworkChecker> utilProvider;

  public AccountAuthenticatorFactory(Provider<Context> contextProvider,
      Provider<AccountManager> accountManagerProvider, Provider<NetworkChecker> utilProvider) {
    this.contextProvider = contextProvider;
    this.accountManagerProvider = accountManagerProvider;
    this.utilProvider = utilProvider;
  }

  @Override
  public AccountGeneral get() {
    return provide();
  }

  public AccountGeneral provide() {
    return provideInstance(contextProvider, accountManagerProvider, utilProvider);
  }

  public static AccountGeneral provideInstance(Provider<Context> contextProvider,
      Provider<AccountManager> accountManagerProvider, Provider<NetworkChecker> utilProvider) {
    // The providers are read left to right: context, then account manager, then checker. If one of
    // them throws, the later ones are never read and the module is never called.
    return provideAuthenticator(contextProvider.get(), accountManagerProvider.get(), utilProvider.get());
  }

  public static AccountAuthenticatorFactory create(
      Provider<Context> contextProvider,
      Provider<AccountManager> accountManagerProvider, Provider<NetworkChecker> utilProvider) {
    // Does the same as the constructor; it lets wiring code build the factory through a static
    // call.
    return new AccountAuthenticatorFactory(contextProvider, accountManagerProvider, utilProvider);
  }

  public static AccountGeneral provideAuthenticator(Context context, AccountManager accountManager,
                                                    NetworkChecker util) {
    // If the module returns null, checkNotNull throws a NullPointerException with the message
    // below, so a null can never be injected.
    return Preconditions.checkNotNull(
        ServiceProvidersModule.provideAccountGeneral(context, accountManager, util),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
