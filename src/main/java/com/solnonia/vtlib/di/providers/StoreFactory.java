/*
 * Dagger factory that builds a DvirPointMediaDbHelper, the type DeviceStoreFactory takes through
 * its storeProvider, by handing a Context to ProvidersModule.createStore. get() runs through
 * provideStore() and the static helpers. Nothing is cached, so each call fetches a Context and
 * builds anew.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.solnonia.vtlib.provider.dvirform.DvirPointMediaDbHelper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class StoreFactory implements Factory {
    private final Provider<Context> context;

    @Override
    public Object get() {
        return this.provideStore();
    }

    public StoreFactory(Provider<Context> context) {
        this.context = context;
    }

    public DvirPointMediaDbHelper provideStore() {
        return provideStoreFromProvider(this.context);
    }

    public static DvirPointMediaDbHelper provideStoreFromProvider(Provider<Context> context) {
        return createStore(context.get());
    }

    public static StoreFactory createStoreFactory(Provider<Context> context) {
        return new StoreFactory(context);
    }

    public static DvirPointMediaDbHelper createStore(Context context) {
        // A null from ProvidersModule becomes a NullPointerException with this message.
        return Preconditions.checkNotNull(ProvidersModule.createStore(context), "Cannot return null from a non-@Nullable @Provides method");
    }
}
