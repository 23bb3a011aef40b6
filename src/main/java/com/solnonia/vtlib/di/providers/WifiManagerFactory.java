/*
 * Supplies a WifiManager by resolving the Context provider and passing the context to
 * ServiceProvidersModule.provideWifiManager. A null result throws a NullPointerException in
 * proxyWifiManager rather than reaching the caller.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import android.net.wifi.WifiManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class WifiManagerFactory implements Factory<WifiManager> {
    private final Provider<Context> context;

    public WifiManagerFactory(Provider<Context> context) {
        this.context = context;
    }

    @Override public WifiManager get() {
        return getWifiManager();
    }

    public WifiManager getWifiManager() {
        return resolveWifiManager(context);
    }

    public static WifiManager resolveWifiManager(Provider<Context> context) {
        // Resolves the context on every call, so this factory never keeps a WifiManager between
        // calls.
        return proxyWifiManager(context.get());
    }

    public static WifiManagerFactory create(Provider<Context> context) {
        return new WifiManagerFactory(context);
    }

    public static WifiManager proxyWifiManager(Context context) {
        return Preconditions.checkNotNull(ServiceProvidersModule.provideWifiManager(context), "Cannot return null from a non-@Nullable @Provides method");
    }
}
