/*
 * Supplies the VbusComponentFactory that VbusServiceFactory later consumes. It holds ten
 * providers. get() hands them to resolve, which takes one value from each, in the declared order,
 * and passes them to provideIntegrationService. That method delegates to
 * VbusModule.provideVbusService and throws a NullPointerException if the result is null. The
 * constructor, resolve, create and provideIntegrationService all take the same ten types in the
 * same order. Each type appears only once, so swapping two arguments fails to compile rather than
 * wiring the wrong object. Nothing is cached, so each get() asks all ten providers again.
 */
package com.solnonia.vtlib.di.providers;

import com.solnonia.hos_integration.util.IntegrationPointsPublisher;
import com.solnonia.vtlib.commands.EventFactory;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.provider.asset.AssetTable;
import com.solnonia.vtlib.provider.asset.DeviceManagerConnectionStatusDbHelper;
import com.solnonia.vtlib.provider.asset.EldMalfunctionProvider;
import com.solnonia.vtlib.provider.asset.VbusDataProvider;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import com.solnonia.vtlib.util.AssetManager;
import com.solnonia.vtlib.util.UserPermissionChecker;
import com.solnonia.vtlib.services.service_vbus.VbusComponentFactory;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class IntegrationServiceFactory implements Factory<VbusComponentFactory> {

    /**
     * Supplies the AssetTable, the first argument passed on to VbusModule.provideVbusService.
     */
    private final Provider<AssetTable> dbProvider;

    /**
     * Supplies the DeviceManagerConnectionStatusDbHelper. VbusDispatcherFactory takes a provider
     * of the same type.
     */
    private final Provider<DeviceManagerConnectionStatusDbHelper> eventDaoProvider;

    private final Provider<VtDevicePreferences> preferencesProvider;

    /**
     * Supplies the EldMalfunctionProvider. VbusDispatcherFactory also depends on this type.
     */
    private final Provider<EldMalfunctionProvider> logDaoProvider;

    private final Provider<AssetManager> utilsProvider;

    private final Provider<EventFactory> locationProvider;

    /**
     * Supplies the IntegrationPointsPublisher from the separate hos_integration package, the only
     * dependency here from outside vtlib.
     */
    private final Provider<IntegrationPointsPublisher> publisherProvider;

    private final Provider<SyncRequestManager> syncAdapterProvider;

    private final Provider<UserPermissionChecker> networkUtilsProvider;

    private final Provider<VbusDataProvider> driverDaoProvider;

    /**
     * Only stores the providers. Their values are not requested until get() runs.
     */
    public IntegrationServiceFactory(Provider<AssetTable> dbProvider,
      Provider<DeviceManagerConnectionStatusDbHelper> eventDaoProvider,
      Provider<VtDevicePreferences> preferencesProvider,
      Provider<EldMalfunctionProvider> logDaoProvider, Provider<AssetManager> utilsProvider,
      Provider<EventFactory> locationProvider,
      Provider<IntegrationPointsPublisher> publisherProvider,
      Provider<SyncRequestManager> syncAdapterProvider,
      Provider<UserPermissionChecker> networkUtilsProvider,
      Provider<VbusDataProvider> driverDaoProvider) {
        this.dbProvider = dbProvider;
        this.eventDaoProvider = eventDaoProvider;
        this.preferencesProvider = preferencesProvider;
        this.logDaoProvider = logDaoProvider;
        this.utilsProvider = utilsProvider;
        this.locationProvider = locationProvider;
        this.publisherProvider = publisherProvider;
        this.syncAdapterProvider = syncAdapterProvider;
        this.networkUtilsProvider = networkUtilsProvider;
        this.driverDaoProvider = driverDaoProvider;
    }

    @Override
    public VbusComponentFactory get() {
        return resolve(dbProvider, eventDaoProvider, preferencesProvider, logDaoProvider,
          utilsProvider, locationProvider, publisherProvider, syncAdapterProvider,
          networkUtilsProvider, driverDaoProvider);
    }

    /**
     * Calls get() on each provider once, left to right, so one call triggers ten lookups. If any
     * provider throws, the remaining ones are never asked and no VbusComponentFactory is built.
     */
    public static VbusComponentFactory resolve(Provider<AssetTable> dbProvider,
      Provider<DeviceManagerConnectionStatusDbHelper> eventDaoProvider,
      Provider<VtDevicePreferences> preferencesProvider,
      Provider<EldMalfunctionProvider> logDaoProvider, Provider<AssetManager> utilsProvider,
      Provider<EventFactory> locationProvider,
      Provider<IntegrationPointsPublisher> publisherProvider,
      Provider<SyncRequestManager> syncAdapterProvider,
      Provider<UserPermissionChecker> networkUtilsProvider,
      Provider<VbusDataProvider> driverDaoProvider) {
        return provideIntegrationService(dbProvider.get(), eventDaoProvider.get(),
          preferencesProvider.get(), logDaoProvider.get(), utilsProvider.get(),
          locationProvider.get(), publisherProvider.get(), syncAdapterProvider.get(),
          networkUtilsProvider.get(), driverDaoProvider.get());
    }

    /**
     * Adding or removing a dependency means changing this signature and
     * VbusModule.provideVbusService together, plus the constructor, resolve and create. Otherwise
     * the positional arguments no longer match. A null result from the module throws a
     * NullPointerException carrying the message.
     */
    public static VbusComponentFactory provideIntegrationService(AssetTable assetTable,
      DeviceManagerConnectionStatusDbHelper eventDao, VtDevicePreferences preferences,
      EldMalfunctionProvider logDao, AssetManager utils, EventFactory location,
      IntegrationPointsPublisher publisher, SyncRequestManager syncAdapter,
      UserPermissionChecker networkUtils, VbusDataProvider driverDao) {
        return Preconditions.checkNotNull(VbusModule.provideVbusService(assetTable, eventDao,
          preferences, logDao, utils, location, publisher, syncAdapter, networkUtils, driverDao),
          "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Returns a new factory on each call. The factory keeps no shared state, so separate instances
     * behave the same.
     */
    public static IntegrationServiceFactory create(Provider<AssetTable> dbProvider,
      Provider<DeviceManagerConnectionStatusDbHelper> eventDaoProvider,
      Provider<VtDevicePreferences> preferencesProvider,
      Provider<EldMalfunctionProvider> logDaoProvider, Provider<AssetManager> utilsProvider,
      Provider<EventFactory> locationProvider,
      Provider<IntegrationPointsPublisher> publisherProvider,
      Provider<SyncRequestManager> syncAdapterProvider,
      Provider<UserPermissionChecker> networkUtilsProvider,
      Provider<VbusDataProvider> driverDaoProvider) {
        return new IntegrationServiceFactory(dbProvider, eventDaoProvider, preferencesProvider,
          logDaoProvider, utilsProvider, locationProvider, publisherProvider, syncAdapterProvider,
          networkUtilsProvider, driverDaoProvider);
    }
}
