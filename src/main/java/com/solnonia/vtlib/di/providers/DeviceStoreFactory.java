/*
 * Dagger factory that builds a DvirPointRepository from a Context and a DvirPointMediaDbHelper,
 * each taken from its own Provider. get() runs through provideDeviceStore() and the static helpers
 * to ProvidersModule.createDeviceStore. Nothing is cached, so every call resolves both providers
 * and asks ProvidersModule again.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.solnonia.vtlib.provider.dvirform.DvirPointMediaDbHelper;
import com.solnonia.vtlib.provider.dvirform.DvirPointRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DeviceStoreFactory implements Factory {
    private final Provider<Context> context;
    private final Provider<DvirPointMediaDbHelper> storeProvider;

    @Override
    public Object get() {
        return this.provideDeviceStore();
    }

    public DeviceStoreFactory(Provider<Context> context, Provider<DvirPointMediaDbHelper> storeProvider) {
        this.context = context;
        this.storeProvider = storeProvider;
    }

    public DvirPointRepository provideDeviceStore() {
        return provideDeviceStoreFromProviders(this.context, this.storeProvider);
    }

    public static DvirPointRepository provideDeviceStoreFromProviders(Provider<Context> context, Provider<DvirPointMediaDbHelper> storeProvider) {
        // The Context is fetched before the helper. Whether the helper is a new object on each
        // call depends on how its Provider is bound.
        return createDeviceStore(context.get(), storeProvider.get());
    }

    public static DeviceStoreFactory createDeviceStoreFactory(Provider<Context> context, Provider<DvirPointMediaDbHelper> storeProvider) {
        return new DeviceStoreFactory(context, storeProvider);
    }

    public static DvirPointRepository createDeviceStore(Context context, DvirPointMediaDbHelper store) {
        // A null result is rejected with a NullPointerException.
        return Preconditions.checkNotNull(ProvidersModule.createDeviceStore(context, store), "Cannot return null from a non-@Nullable @Provides method");
    }
}
