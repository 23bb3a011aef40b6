/*
 * Sits at the end of the chain formed by the other factories in this package. It takes a Handler
 * from HandlerFactory's output type, a VbusDeviceFactory of the kind VbusDispatcherFactory returns
 * and a VbusComponentFactory of the kind IntegrationServiceFactory returns. It adds a Context,
 * VtDevicePreferences, SharedPreferences and an IUserSession, then delegates to
 * VbusModule.provideVbusServiceEngine. The product type shares this class's simple name, so it is
 * always written fully qualified; the bare name VbusServiceFactory in this file means the factory.
 * Nothing is cached, so each get() asks all seven providers again. A null engine throws a
 * NullPointerException.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.services.service_vbus.VbusComponentFactory;
import com.solnonia.vtlib.vbus.device.VbusDeviceFactory;
import javax.inject.Provider;

/**
 * Builds the vbus service engine (services.service_vbus.VbusServiceFactory) from seven providers, including a Handler, a VbusDeviceFactory and
 * a VbusComponentFactory of the kinds the sibling factories in this package produce.
 */
public final class VbusServiceFactory implements Factory<com.solnonia.vtlib.services.service_vbus.VbusServiceFactory> {

    private final Provider<Context> contextProvider;

    private final Provider<VtDevicePreferences> preferencesProvider;

    /**
     * Supplies the Handler of the type HandlerFactory builds around a HandlerThread.
     */
    private final Provider<Handler> handlerProvider;

    /**
     * The Android SharedPreferences, held separately from the VtDevicePreferences in
     * preferencesProvider.
     */
    private final Provider<SharedPreferences> sharedPreferencesProvider;

    /**
     * Another consumer of the IUserSession type. VbusAdapterFactory and VbusDispatcherFactory also
     * request it along the same chain.
     */
    private final Provider<IUserSession> sessionProvider;

    /**
     * Supplies the VbusDeviceFactory of the kind VbusDispatcherFactory returns; it is passed to
     * the engine as vbusDevice.
     */
    private final Provider<VbusDeviceFactory> vbusDispatcherProvider;

    /**
     * Supplies the VbusComponentFactory of the kind IntegrationServiceFactory returns; it is
     * passed to the engine as vbusComponent.
     */
    private final Provider<VbusComponentFactory> vbusServiceProvider;

    public VbusServiceFactory(Provider<Context> contextProvider,
      Provider<VtDevicePreferences> preferencesProvider, Provider<Handler> handlerProvider,
      Provider<SharedPreferences> sharedPreferencesProvider,
      Provider<IUserSession> sessionProvider,
      Provider<VbusDeviceFactory> vbusDispatcherProvider,
      Provider<VbusComponentFactory> vbusServiceProvider) {
        this.contextProvider = contextProvider;
        this.preferencesProvider = preferencesProvider;
        this.handlerProvider = handlerProvider;
        this.sharedPreferencesProvider = sharedPreferencesProvider;
        this.sessionProvider = sessionProvider;
        this.vbusDispatcherProvider = vbusDispatcherProvider;
        this.vbusServiceProvider = vbusServiceProvider;
    }

    @Override
    public com.solnonia.vtlib.services.service_vbus.VbusServiceFactory get() {
        return resolve(contextProvider, preferencesProvider, handlerProvider,
          sharedPreferencesProvider, sessionProvider, vbusDispatcherProvider, vbusServiceProvider);
    }

    /**
     * Asks each provider once, from Context through to the VbusComponentFactory. Whether those
     * values are shared or freshly built depends on how each provider was created, not on this
     * method.
     */
    public static com.solnonia.vtlib.services.service_vbus.VbusServiceFactory resolve(Provider<Context> contextProvider,
      Provider<VtDevicePreferences> preferencesProvider, Provider<Handler> handlerProvider,
      Provider<SharedPreferences> sharedPreferencesProvider,
      Provider<IUserSession> sessionProvider,
      Provider<VbusDeviceFactory> vbusDispatcherProvider,
      Provider<VbusComponentFactory> vbusServiceProvider) {
        return provideVbusService(contextProvider.get(), preferencesProvider.get(),
          handlerProvider.get(), sharedPreferencesProvider.get(), sessionProvider.get(),
          vbusDispatcherProvider.get(), vbusServiceProvider.get());
    }

    /**
     * The seven parameter types are all distinct, so reordering the arguments to
     * provideVbusServiceEngine fails to compile rather than wiring the wrong object. A null engine
     * throws a NullPointerException carrying the message.
     */
    public static com.solnonia.vtlib.services.service_vbus.VbusServiceFactory provideVbusService(Context context,
      VtDevicePreferences preferences, Handler handler, SharedPreferences sharedPreferences,
      IUserSession session, VbusDeviceFactory vbusDevice, VbusComponentFactory vbusComponent) {
        return Preconditions.checkNotNull(VbusModule.provideVbusServiceEngine(context, preferences,
          handler, sharedPreferences, session, vbusDevice, vbusComponent),
          "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Returns a new factory that holds the seven providers. None of them is called until get()
     * runs.
     */
    public static VbusServiceFactory create(Provider<Context> contextProvider,
      Provider<VtDevicePreferences> preferencesProvider, Provider<Handler> handlerProvider,
      Provider<SharedPreferences> sharedPreferencesProvider,
      Provider<IUserSession> sessionProvider,
      Provider<VbusDeviceFactory> vbusDispatcherProvider,
      Provider<VbusComponentFactory> vbusServiceProvider) {
        return new VbusServiceFactory(contextProvider, preferencesProvider, handlerProvider,
          sharedPreferencesProvider, sessionProvider, vbusDispatcherProvider, vbusServiceProvider);
    }
}
