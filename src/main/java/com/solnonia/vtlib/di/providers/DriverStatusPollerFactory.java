/*
 * Produces DriverStatusPoller instances for injection. get() hands the stored providers to
 * provideDriverStatusPoller, which reads each one and calls checkedDriverStatusPoller, where the
 * module builds the poller and the null check runs. The static methods build a poller from
 * providers or from plain values without a factory instance. Because the module builder uses new
 * and nothing is cached, every get() yields a distinct poller.
 */
package com.solnonia.vtlib.di.providers;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.services.driverstatus.DriverStatusPoller;
import com.solnonia.vtlib.services.driverstatus.DriverStatusUploader;
import com.solnonia.vtlib.util.AccountPropertyReader;

/**
 * Builds a DriverStatusPoller through BackgroundServiceModule.newDriverStatusPoller. The seven providers
 * are kept and read again on every build.
 */
public final class DriverStatusPollerFactory implements Factory<DriverStatusPoller> {

    /**
     * Keeping providers means the IUserSession, Handler and the rest are looked up when a poller
     * is built, and making the factory reads none of them.
     */
    private final Provider<Context> contextProvider;
    private final Provider<AccountPropertyReader> userUtilProvider;
    private final Provider<VtDevicePreferences> preferencesProvider;
    private final Provider<DriverStatusUploader> statusUploaderProvider;
    private final Provider<SharedPreferences> sharedPreferencesProvider;
    private final Provider<IUserSession> sessionProvider;
    private final Provider<Handler> handlerProvider;

    /**
     * Parameter order matches newDriverStatusPoller and the poller constructor exactly. Adding a
     * dependency means changing the constructor, create(), provideDriverStatusPoller and
     * checkedDriverStatusPoller together with BackgroundServiceModule.
     */
    public DriverStatusPollerFactory(
            Provider<Context> contextProvider,
            Provider<AccountPropertyReader> userUtilProvider,
            Provider<VtDevicePreferences> preferencesProvider,
            Provider<DriverStatusUploader> statusUploaderProvider,
            Provider<SharedPreferences> sharedPreferencesProvider,
            Provider<IUserSession> sessionProvider,
            Provider<Handler> handlerProvider) {
        this.contextProvider = contextProvider;
        this.userUtilProvider = userUtilProvider;
        this.preferencesProvider = preferencesProvider;
        this.statusUploaderProvider = statusUploaderProvider;
        this.sharedPreferencesProvider = sharedPreferencesProvider;
        this.sessionProvider = sessionProvider;
        this.handlerProvider = handlerProvider;
    }

    /**
     * Delegates to the static method with the seven stored providers and keeps no result between
     * calls.
     */
    @Override
    public DriverStatusPoller get() {
        return provideDriverStatusPoller(contextProvider, userUtilProvider, preferencesProvider, statusUploaderProvider, sharedPreferencesProvider, sessionProvider, handlerProvider);
    }

    /**
     * Calls get() once on each provider from left to right, so the Context is read first and the
     * Handler last. A provider that throws ends the build before the module runs.
     */
    public static DriverStatusPoller provideDriverStatusPoller(
            Provider<Context> contextProvider,
            Provider<AccountPropertyReader> userUtilProvider,
            Provider<VtDevicePreferences> preferencesProvider,
            Provider<DriverStatusUploader> statusUploaderProvider,
            Provider<SharedPreferences> sharedPreferencesProvider,
            Provider<IUserSession> sessionProvider,
            Provider<Handler> handlerProvider) {
        return checkedDriverStatusPoller(contextProvider.get(), userUtilProvider.get(), preferencesProvider.get(), statusUploaderProvider.get(), sharedPreferencesProvider.get(), sessionProvider.get(), handlerProvider.get());
    }

    /**
     * Static equivalent of the constructor, taking the same providers in the same order.
     */
    public static DriverStatusPollerFactory create(
            Provider<Context> contextProvider,
            Provider<AccountPropertyReader> userUtilProvider,
            Provider<VtDevicePreferences> preferencesProvider,
            Provider<DriverStatusUploader> statusUploaderProvider,
            Provider<SharedPreferences> sharedPreferencesProvider,
            Provider<IUserSession> sessionProvider,
            Provider<Handler> handlerProvider) {
        return new DriverStatusPollerFactory(contextProvider, userUtilProvider, preferencesProvider, statusUploaderProvider, sharedPreferencesProvider, sessionProvider, handlerProvider);
    }

    /**
     * Takes values that are already resolved, so a poller can be built without providers. A null
     * argument is passed to the module as it is.
     */
    public static DriverStatusPoller checkedDriverStatusPoller(
            Context app, AccountPropertyReader userUtil, VtDevicePreferences prefs, DriverStatusUploader statusUploader, SharedPreferences sharedPreferences, IUserSession userSession, Handler handler) {
        // The poller is passed to Preconditions.checkNotNull with the @Provides message before it is returned.
        return Preconditions.checkNotNull(
                BackgroundServiceModule.newDriverStatusPoller(app, userUtil, prefs, statusUploader, sharedPreferences, userSession, handler), "Cannot return null from a non-@Nullable @Provides method");
    }
}
