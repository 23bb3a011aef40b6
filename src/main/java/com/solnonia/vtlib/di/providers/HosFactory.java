/*
 * Supplies a ShortHaulAirMilesWarner by passing a Context, a TerminalProvider and a
 * UserPermissionChecker to ServiceProvidersModule.provideShortHaulAirMilesWarner. Each get() goes
 * to provide(), then provideInstance(), which reads the three providers in that order, then the
 * static provideHos, which calls the module. Nothing but the providers is stored, so each call
 * reads them again.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.solnonia.hos.calculation.ShortHaulAirMilesWarner;
import com.solnonia.vtlib.provider.asset.TerminalProvider;
import com.solnonia.vtlib.util.UserPermissionChecker;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class HosFactory implements Factory<ShortHaulAirMilesWarner> {
  private final Provider<Context> contextProvider;

  /**
   * queueProvider supplies the TerminalProvider, which the module receives as its second argument.
   */
  private final Provider<TerminalProvider> queueProvider;

  private final Provider<UserPermissionChecker> utilProvider;

  public HosFactory(Provider<Context> contextProvider,
      Provider<TerminalProvider> queueProvider, Provider<UserPermissionChecker> utilProvider) {
    this.contextProvider = contextProvider;
    this.queueProvider = queueProvider;
    this.utilProvider = utilProvider;
  }

  @Override
  public ShortHaulAirMilesWarner get() {
    return provide();
  }

  public ShortHaulAirMilesWarner provide() {
    return provideInstance(contextProvider, queueProvider, utilProvider);
  }

  public static ShortHaulAirMilesWarner provideInstance(Provider<Context> contextProvider,
      Provider<TerminalProvider> queueProvider, Provider<UserPermissionChecker> utilProvider) {
    // If one provider throws partway through, the later providers are not read and the module is
    // not called.
    return provideHos(contextProvider.get(), queueProvider.get(), utilProvider.get());
  }

  public static HosFactory create(
      Provider<Context> contextProvider,
      Provider<TerminalProvider> queueProvider, Provider<UserPermissionChecker> utilProvider) {
    return new HosFactory(contextProvider, queueProvider, utilProvider);
  }

  public static ShortHaulAirMilesWarner provideHos(Context context,
                                                   TerminalProvider queue, UserPermissionChecker util) {
    // If the module returns null, this throws a NullPointerException with the message below.
    return Preconditions.checkNotNull(
        ServiceProvidersModule.provideShortHaulAirMilesWarner(context, queue, util),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
