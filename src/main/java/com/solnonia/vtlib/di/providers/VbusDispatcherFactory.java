/*
 * Supplies the VbusDeviceFactory from VbusModule.provideVbusController. It combines an
 * IUserSession, the DeviceManagerConnectionStatusDbHelper, the EldMalfunctionProvider, the
 * VtDevicePreferences and a ReaderFactory. get() passes the five providers to resolve, which takes
 * one value from each, in declared order, and calls provideVbusDispatcher. That method throws a
 * NullPointerException if the module returns null. The result feeds VbusServiceFactory's
 * vbusDispatcherProvider. The session and the ReaderFactory both come from sibling factories, and
 * the ReaderFactory itself depends on an IUserSession. A single get() can therefore request the
 * session type more than once, depending on how those providers were created.
 */
package com.solnonia.vtlib.di.providers;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.provider.asset.DeviceManagerConnectionStatusDbHelper;
import com.solnonia.vtlib.provider.asset.EldMalfunctionProvider;
import com.solnonia.vtlib.vbus.ble.ReaderFactory;
import com.solnonia.vtlib.vbus.device.VbusDeviceFactory;
import javax.inject.Provider;

public final class VbusDispatcherFactory implements Factory<VbusDeviceFactory> {

    private final Provider<IUserSession> sessionProvider;

    private final Provider<DeviceManagerConnectionStatusDbHelper> eventDaoProvider;

    private final Provider<EldMalfunctionProvider> logDaoProvider;

    private final Provider<VtDevicePreferences> preferencesProvider;

    /**
     * Supplies the ReaderFactory of the kind VbusAdapterFactory builds, the last argument passed
     * to provideVbusController.
     */
    private final Provider<ReaderFactory> vbusAdapterProvider;

    public VbusDispatcherFactory(Provider<IUserSession> sessionProvider,
      Provider<DeviceManagerConnectionStatusDbHelper> eventDaoProvider,
      Provider<EldMalfunctionProvider> logDaoProvider,
      Provider<VtDevicePreferences> preferencesProvider,
      Provider<ReaderFactory> vbusAdapterProvider) {
        this.sessionProvider = sessionProvider;
        this.eventDaoProvider = eventDaoProvider;
        this.logDaoProvider = logDaoProvider;
        this.preferencesProvider = preferencesProvider;
        this.vbusAdapterProvider = vbusAdapterProvider;
    }

    @Override
    public VbusDeviceFactory get() {
        return resolve(sessionProvider, eventDaoProvider, logDaoProvider, preferencesProvider,
          vbusAdapterProvider);
    }

    /**
     * Calls get() once on each provider, from session through to the adapter. If the session
     * provider throws, the DAO, preference and adapter providers are never asked.
     */
    public static VbusDeviceFactory resolve(Provider<IUserSession> sessionProvider,
      Provider<DeviceManagerConnectionStatusDbHelper> eventDaoProvider,
      Provider<EldMalfunctionProvider> logDaoProvider,
      Provider<VtDevicePreferences> preferencesProvider,
      Provider<ReaderFactory> vbusAdapterProvider) {
        return provideVbusDispatcher(sessionProvider.get(), eventDaoProvider.get(),
          logDaoProvider.get(), preferencesProvider.get(), vbusAdapterProvider.get());
    }

    /**
     * The five parameter types are all different, so reordering arguments here without matching
     * VbusModule.provideVbusController fails to compile. The null check turns a null controller
     * into a NullPointerException carrying the message.
     */
    public static VbusDeviceFactory provideVbusDispatcher(IUserSession session,
      DeviceManagerConnectionStatusDbHelper eventDao, EldMalfunctionProvider logDao,
      VtDevicePreferences preferences, ReaderFactory vbusAdapter) {
        return Preconditions.checkNotNull(VbusModule.provideVbusController(session, eventDao, logDao,
          preferences, vbusAdapter), "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Only stores the five providers. Building this factory does not build a ReaderFactory or a
     * session.
     */
    public static VbusDispatcherFactory create(Provider<IUserSession> sessionProvider,
      Provider<DeviceManagerConnectionStatusDbHelper> eventDaoProvider,
      Provider<EldMalfunctionProvider> logDaoProvider,
      Provider<VtDevicePreferences> preferencesProvider,
      Provider<ReaderFactory> vbusAdapterProvider) {
        return new VbusDispatcherFactory(sessionProvider, eventDaoProvider, logDaoProvider,
          preferencesProvider, vbusAdapterProvider);
    }
}
