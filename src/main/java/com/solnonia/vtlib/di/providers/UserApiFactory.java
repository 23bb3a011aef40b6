/*
 * Supplies a UserApi by resolving six providers (Context, AccountGeneral, OkHttpHelper,
 * TerminalProvider, TerminalSync and Gson) and passing them to AppModule.provideSyncManager. get()
 * hands the stored providers to proxyProvideSyncManager, which resolves each once in that order.
 * The proxy forwards to provideNonNullSyncManager, where a null module result raises a
 * NullPointerException. The same six-parameter order appears in the constructor, create, the proxy
 * and the wrapper. Every position has a distinct type, so a mismatched order fails to compile.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.google.gson.Gson;
import com.solnonia.vtlib.api.UserApi;
import com.solnonia.vtlib.authentication.account.AccountGeneral;
import com.solnonia.vtlib.network.OkHttpHelper;
import com.solnonia.vtlib.provider.asset.TerminalProvider;
import com.solnonia.vtlib.sync.TerminalSync;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class UserApiFactory implements Factory<UserApi> {
  private final Provider<Context> contextProvider;

  private final Provider<AccountGeneral> authProvider;

  private final Provider<OkHttpHelper> settingsProvider;

  private final Provider<TerminalProvider> repositoryProvider;

  private final Provider<TerminalSync> syncProvider;

  /**
   * Gson is the last argument here, unlike the three-input factories in this package, where it
   * follows OkHttpHelper.
   */
  private final Provider<Gson> gsonProvider;

  public UserApiFactory(
      Provider<Context> contextProvider,
      Provider<AccountGeneral> authProvider,
      Provider<OkHttpHelper> settingsProvider,
      Provider<TerminalProvider> repositoryProvider,
      Provider<TerminalSync> syncProvider,
      Provider<Gson> gsonProvider) {
    this.contextProvider = contextProvider;
    this.authProvider = authProvider;
    this.settingsProvider = settingsProvider;
    this.repositoryProvider = repositoryProvider;
    this.syncProvider = syncProvider;
    this.gsonProvider = gsonProvider;
  }

  @Override
  public UserApi get() {
    // Every call resolves all six providers again and invokes the module anew; nothing is cached.
    return proxyProvideSyncManager(
        contextProvider,
        authProvider,
        settingsProvider,
        repositoryProvider,
        syncProvider,
        gsonProvider);
  }

  public static UserApiFactory create(
      Provider<Context> contextProvider,
      Provider<AccountGeneral> authProvider,
      Provider<OkHttpHelper> settingsProvider,
      Provider<TerminalProvider> repositoryProvider,
      Provider<TerminalSync> syncProvider,
      Provider<Gson> gsonProvider) {
    return new UserApiFactory(
        contextProvider, authProvider, settingsProvider, repositoryProvider, syncProvider,
        gsonProvider);
  }

  /**
   * Proxies {@link AppModule#provideSyncManager(Context, AccountGeneral, OkHttpHelper,
   * TerminalProvider, TerminalSync, Gson)}.
   */
  public static UserApi proxyProvideSyncManager(
      Provider<Context> context,
      Provider<AccountGeneral> auth,
      Provider<OkHttpHelper> session,
      Provider<TerminalProvider> repository,
      Provider<TerminalSync> sync,
      Provider<Gson> gson) {
    // Java evaluates these left to right, so Context resolves first and Gson last. A provider that
    // throws prevents the module call.
    return provideNonNullSyncManager(
        context.get(), auth.get(), session.get(), repository.get(), sync.get(), gson.get());
  }

  public static UserApi provideNonNullSyncManager(
      Context context,
      AccountGeneral auth,
      OkHttpHelper session,
      TerminalProvider repository,
      TerminalSync sync,
      Gson gson) {
    // checkNotNull returns the module's UserApi unchanged, or throws with the message below when
    // it is null.
    return Preconditions.checkNotNull(
        AppModule.provideSyncManager(context, auth, session, repository, sync, gson),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
