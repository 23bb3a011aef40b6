/*
 * Dagger factory that builds a DvirSignatureDbHelper from a Context provider by handing the
 * Context to ProvidersModule.createCacheStore. get() runs through provideCacheStore() and the
 * static helpers. Nothing is cached, so each get() fetches a Context and calls ProvidersModule
 * again.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.solnonia.vtlib.provider.dvirform.DvirSignatureDbHelper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class CacheStoreFactory implements Factory {
    private final Provider<Context> context;

    @Override
    public Object get() {
        return this.provideCacheStore();
    }

    public CacheStoreFactory(Provider<Context> context) {
        this.context = context;
    }

    public DvirSignatureDbHelper provideCacheStore() {
        return provideCacheStoreFromProvider(this.context);
    }

    public static DvirSignatureDbHelper provideCacheStoreFromProvider(Provider<Context> context) {
        return createCacheStore(context.get());
    }

    public static CacheStoreFactory createCacheStoreFactory(Provider<Context> context) {
        return new CacheStoreFactory(context);
    }

    public static DvirSignatureDbHelper createCacheStore(Context context) {
        // A null from ProvidersModule raises a NullPointerException with this message, so callers
        // never receive null.
        return Preconditions.checkNotNull(ProvidersModule.createCacheStore(context), "Cannot return null from a non-@Nullable @Provides method");
    }
}
