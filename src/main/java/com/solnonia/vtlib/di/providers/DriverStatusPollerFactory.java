package com.solnonia.vtlib.di.providers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.services.driverstatus.DriverStatusPoller;
import com.solnonia.vtlib.services.driverstatus.DriverStatusUploader;
import com.solnonia.vtlib.util.AccountPropertyReader;

/**
 * Builds a DriverStatusPoller through ServiceModule2.newDriverStatusPoller. The seven providers
 * are kept and read again on every build.
 */
public final class DriverStatusPollerFactory implements a.a.d {

    private final javax.a.a_2<Context> contextProvider;
    private final javax.a.a_2<AccountPropertyReader> userUtilProvider;
    private final javax.a.a_2<VtDevicePreferences> preferencesProvider;
    private final javax.a.a_2<DriverStatusUploader> statusUploaderProvider;
    private final javax.a.a_2<SharedPreferences> sharedPreferencesProvider;
    private final javax.a.a_2<IUserSession> sessionProvider;
    private final javax.a.a_2<Handler> handlerProvider;

    /**
     * Parameter order matches newDriverStatusPoller and the poller constructor exactly. Adding a
     * dependency means changing the constructor, create(), provideDriverStatusPoller and
     * checkedDriverStatusPoller together with ServiceModule2.
     */
    public DriverStatusPollerFactory(
            javax.a.a_2<Context> contextProvider,
            javax.a.a_2<AccountPropertyReader> userUtilProvider,
            javax.a.a_2<VtDevicePreferences> preferencesProvider,
            javax.a.a_2<DriverStatusUploader> statusUploaderProvider,
            javax.a.a_2<SharedPreferences> sharedPreferencesProvider,
            javax.a.a_2<IUserSession> sessionProvider,
            javax.a.a_2<Handler> handlerProvider) {
        this.contextProvider = contextProvider;
        this.userUtilProvider = userUtilProvider;
        this.preferencesProvider = preferencesProvider;
        this.statusUploaderProvider = statusUploaderProvider;
        this.sharedPreferencesProvider = sharedPreferencesProvider;
        this.sessionProvider = sessionProvider;
        this.handlerProvider = handlerProvider;
    }

    @Override
    public Object b() {
        return get();
    }

    public DriverStatusPoller get() {
        // Every call builds a new poller. A single shared poller can only come from caching
        // outside this class.
        return provideDriverStatusPoller(contextProvider, userUtilProvider, preferencesProvider, statusUploaderProvider, sharedPreferencesProvider, sessionProvider, handlerProvider);
    }

    public static DriverStatusPoller provideDriverStatusPoller(
            javax.a.a_2<Context> contextProvider,
            javax.a.a_2<AccountPropertyReader> userUtilProvider,
            javax.a.a_2<VtDevicePreferences> preferencesProvider,
            javax.a.a_2<DriverStatusUploader> statusUploaderProvider,
            javax.a.a_2<SharedPreferences> sharedPreferencesProvider,
            javax.a.a_2<IUserSession> sessionProvider,
            javax.a.a_2<Handler> handlerProvider) {
        // Each provider is read once per build, in field declaration order.
        return checkedDriverStatusPoller(contextProvider.b(), userUtilProvider.b(), preferencesProvider.b(), statusUploaderProvider.b(), sharedPreferencesProvider.b(), sessionProvider.b(), handlerProvider.b());
    }

    public static DriverStatusPollerFactory create(
            javax.a.a_2<Context> contextProvider,
            javax.a.a_2<AccountPropertyReader> userUtilProvider,
            javax.a.a_2<VtDevicePreferences> preferencesProvider,
            javax.a.a_2<DriverStatusUploader> statusUploaderProvider,
            javax.a.a_2<SharedPreferences> sharedPreferencesProvider,
            javax.a.a_2<IUserSession> sessionProvider,
            javax.a.a_2<Handler> handlerProvider) {
        return new DriverStatusPollerFactory(contextProvider, userUtilProvider, preferencesProvider, statusUploaderProvider, sharedPreferencesProvider, sessionProvider, handlerProvider);
    }

    public static DriverStatusPoller checkedDriverStatusPoller(
            Context app, AccountPropertyReader userUtil, VtDevicePreferences prefs, DriverStatusUploader statusUploader, SharedPreferences sharedPreferences, IUserSession userSession, Handler handler) {
        // The poller is passed to a.a.h.a with the @Provides message before it is returned.
        return a.a.h.a(
                ServiceModule2.newDriverStatusPoller(app, userUtil, prefs, statusUploader, sharedPreferences, userSession, handler), "Cannot return null from a non-@Nullable @Provides method");
    }
}
