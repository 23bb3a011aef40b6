/*
 * Supplies a services-package DriverStatusUploader by resolving eight providers and passing the
 * results to AppModule.provideService. get() hands all stored providers to proxyProvideService,
 * which resolves each one once in parameter order. The proxy forwards to provideNonNullService,
 * where a null module result raises a NullPointerException. The api-package DriverStatusUploader
 * is a separate type used only as the handler input. The same eight-parameter order repeats in the
 * constructor, create, the proxy and the wrapper. Each position has a distinct type, so a
 * mismatched order fails to compile.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.solnonia.hos_integration.util.IntegrationPointsPublisher;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.provider.asset.AssetTable;
import com.solnonia.vtlib.provider.asset.DriverStatusProvider;
import com.solnonia.vtlib.services.driverstatus.DriverStatusUploader;
import com.solnonia.vtlib.util.AccountPropertyReader;
import com.solnonia.vtlib.util.NetworkChecker;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ServiceFactory implements Factory<DriverStatusUploader> {
  private final Provider<Context> contextProvider;

  private final Provider<AccountPropertyReader> utilsProvider;

  /**
   * Fully qualified because the simple name DriverStatusUploader already refers to the imported
   * services type this factory produces.
   */
  private final Provider<com.solnonia.vtlib.api.DriverStatusUploader> handlerProvider;

  private final Provider<VtDevicePreferences> preferencesProvider;

  private final Provider<AssetTable> databaseProvider;

  /**
   * Provides the NetworkChecker that is passed sixth to the module method.
   */
  private final Provider<NetworkChecker> timeProvider;

  private final Provider<DriverStatusProvider> dataProvider;

  /**
   * Supplies the IntegrationPointsPublisher, which is the last argument in every parameter list
   * here.
   */
  private final Provider<IntegrationPointsPublisher> publisherProvider;

  public ServiceFactory(
      Provider<Context> contextProvider,
      Provider<AccountPropertyReader> utilsProvider,
      Provider<com.solnonia.vtlib.api.DriverStatusUploader> handlerProvider,
      Provider<VtDevicePreferences> preferencesProvider,
      Provider<AssetTable> databaseProvider,
      Provider<NetworkChecker> timeProvider,
      Provider<DriverStatusProvider> dataProvider,
      Provider<IntegrationPointsPublisher> publisherProvider) {
    this.contextProvider = contextProvider;
    this.utilsProvider = utilsProvider;
    this.handlerProvider = handlerProvider;
    this.preferencesProvider = preferencesProvider;
    this.databaseProvider = databaseProvider;
    this.timeProvider = timeProvider;
    this.dataProvider = dataProvider;
    this.publisherProvider = publisherProvider;
  }

  @Override
  public DriverStatusUploader get() {
    // Providers are passed unresolved. Resolution happens in the proxy, so each get() builds a
    // fresh argument set and nothing is cached.
    return proxyProvideService(
        contextProvider,
        utilsProvider,
        handlerProvider,
        preferencesProvider,
        databaseProvider,
        timeProvider,
        dataProvider,
        publisherProvider);
  }

  public static ServiceFactory create(
      Provider<Context> contextProvider,
      Provider<AccountPropertyReader> utilsProvider,
      Provider<com.solnonia.vtlib.api.DriverStatusUploader> handlerProvider,
      Provider<VtDevicePreferences> preferencesProvider,
      Provider<AssetTable> databaseProvider,
      Provider<NetworkChecker> timeProvider,
      Provider<DriverStatusProvider> dataProvider,
      Provider<IntegrationPointsPublisher> publisherProvider) {
    return new ServiceFactory(
        contextProvider,
        utilsProvider,
        handlerProvider,
        preferencesProvider,
        databaseProvider,
        timeProvider,
        dataProvider,
        publisherProvider);
  }

  /**
   * Proxies {@link AppModule#provideService(Context, AccountPropertyReader,
   * com.solnonia.vtlib.api.DriverStatusUploader, VtDevicePreferences, AssetTable,
   * NetworkChecker, DriverStatusProvider, IntegrationPointsPublisher)}.
   */
  public static DriverStatusUploader proxyProvideService(
      Provider<Context> context,
      Provider<AccountPropertyReader> utils,
      Provider<com.solnonia.vtlib.api.DriverStatusUploader> handler,
      Provider<VtDevicePreferences> preferences,
      Provider<AssetTable> database,
      Provider<NetworkChecker> time,
      Provider<DriverStatusProvider> data,
      Provider<IntegrationPointsPublisher> publisher) {
    // Java evaluates these left to right, so context resolves first and publisher last. A provider
    // that throws stops resolution before the module is called.
    return provideNonNullService(
        context.get(),
        utils.get(),
        handler.get(),
        preferences.get(),
        database.get(),
        time.get(),
        data.get(),
        publisher.get());
  }

  public static DriverStatusUploader provideNonNullService(
      Context context,
      AccountPropertyReader utils,
      com.solnonia.vtlib.api.DriverStatusUploader handler,
      VtDevicePreferences preferences,
      AssetTable database,
      NetworkChecker time,
      DriverStatusProvider data,
      IntegrationPointsPublisher publisher) {
    // checkNotNull returns the module's result unchanged unless it is null, in which case it
    // throws with the message below.
    return Preconditions.checkNotNull(
        AppModule.provideService(
            context, utils, handler, preferences, database, time, data, publisher),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
