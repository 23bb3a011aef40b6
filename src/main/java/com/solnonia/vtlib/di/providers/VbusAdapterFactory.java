/*
 * Supplies the ReaderFactory from VbusModule.provideVbusAdapter. It is built from a Context, the
 * VtDevicePreferences and an IUserSession, each taken once per get(). The result is what
 * VbusDispatcherFactory expects from its vbusAdapterProvider. A null result from the module throws
 * a NullPointerException. Nothing is cached, so each get() asks all three providers again.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.vbus.ble.ReaderFactory;
import javax.inject.Provider;

public final class VbusAdapterFactory implements Factory<ReaderFactory> {

    private final Provider<Context> contextProvider;

    private final Provider<VtDevicePreferences> preferencesProvider;

    /**
     * Often backed by UserSessionFactory. In that case each get() here also runs
     * VbusModule.provideUserSession.
     */
    private final Provider<IUserSession> sessionProvider;

    public VbusAdapterFactory(Provider<Context> contextProvider,
      Provider<VtDevicePreferences> preferencesProvider,
      Provider<IUserSession> sessionProvider) {
        this.contextProvider = contextProvider;
        this.preferencesProvider = preferencesProvider;
        this.sessionProvider = sessionProvider;
    }

    @Override
    public ReaderFactory get() {
        return resolve(contextProvider, preferencesProvider, sessionProvider);
    }

    /**
     * The providers are asked in the order Context, preferences, session. A failure in an earlier
     * one prevents the later calls.
     */
    public static ReaderFactory resolve(Provider<Context> contextProvider,
      Provider<VtDevicePreferences> preferencesProvider,
      Provider<IUserSession> sessionProvider) {
        return provideVbusAdapter(contextProvider.get(), preferencesProvider.get(),
          sessionProvider.get());
    }

    /**
     * All three types are distinct, so a mix-up in argument order is caught at compile time rather
     * than at run time.
     */
    public static ReaderFactory provideVbusAdapter(Context context,
      VtDevicePreferences preferences, IUserSession session) {
        return Preconditions.checkNotNull(VbusModule.provideVbusAdapter(context, preferences, session),
          "Cannot return null from a non-@Nullable @Provides method");
    }

    public static VbusAdapterFactory create(Provider<Context> contextProvider,
      Provider<VtDevicePreferences> preferencesProvider,
      Provider<IUserSession> sessionProvider) {
        return new VbusAdapterFactory(contextProvider, preferencesProvider, sessionProvider);
    }
}
