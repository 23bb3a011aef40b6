/*
 * Dagger factory that builds an EldMalfunctionProvider from a Context provider by handing the
 * Context to ProvidersModule.createTableStore. get() runs through provideTableStore() and the
 * static helpers. Nothing is cached, so each get() fetches a Context and calls ProvidersModule
 * again.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.solnonia.vtlib.provider.asset.EldMalfunctionProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class TableStoreFactory implements Factory {
    private final Provider<Context> context;

    @Override
    public Object get() {
        return this.provideTableStore();
    }

    public TableStoreFactory(Provider<Context> context) {
        this.context = context;
    }

    public EldMalfunctionProvider provideTableStore() {
        return provideTableStoreFromProvider(this.context);
    }

    public static EldMalfunctionProvider provideTableStoreFromProvider(Provider<Context> context) {
        return createTableStore(context.get());
    }

    public static TableStoreFactory createTableStoreFactory(Provider<Context> context) {
        return new TableStoreFactory(context);
    }

    public static EldMalfunctionProvider createTableStore(Context context) {
        // A null from ProvidersModule raises a NullPointerException with this message, so callers
        // never receive null.
        return Preconditions.checkNotNull(ProvidersModule.createTableStore(context), "Cannot return null from a non-@Nullable @Provides method");
    }
}
