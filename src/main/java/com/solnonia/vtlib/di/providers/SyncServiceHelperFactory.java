/*
 * Supplies CacheWebPagesJob objects. get() forwards the Context and WebPageCacheInfoProvider
 * providers to resolve, which takes one value from each and calls provideSyncServiceHelper. That
 * method builds the job through ServiceModule.createSyncServiceHelper and throws a
 * NullPointerException if the result is null. Nothing is cached, so each get() returns a new job.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import com.solnonia.vtlib.provider.asset.WebPageCacheInfoProvider;
import com.solnonia.vtlib.services.jobs.CacheWebPagesJob;
import javax.inject.Provider;

public final class SyncServiceHelperFactory implements Factory<CacheWebPagesJob> {

    private final Provider<Context> contextProvider;

    private final Provider<WebPageCacheInfoProvider> syncStoreProvider;

    public SyncServiceHelperFactory(Provider<Context> contextProvider,
      Provider<WebPageCacheInfoProvider> syncStoreProvider) {
        this.contextProvider = contextProvider;
        this.syncStoreProvider = syncStoreProvider;
    }

    @Override
    public CacheWebPagesJob get() {
        return resolve(contextProvider, syncStoreProvider);
    }

    /**
     * The Context is requested before the WebPageCacheInfoProvider. If the Context provider
     * throws, the store is never asked.
     */
    public static CacheWebPagesJob resolve(Provider<Context> contextProvider,
      Provider<WebPageCacheInfoProvider> syncStoreProvider) {
        return provideSyncServiceHelper(contextProvider.get(), syncStoreProvider.get());
    }

    /**
     * Both arguments go straight into the CacheWebPagesJob constructor; ServiceModule does not
     * change them.
     */
    public static CacheWebPagesJob provideSyncServiceHelper(Context context,
      WebPageCacheInfoProvider syncStore) {
        return Preconditions.checkNotNull(ServiceModule.createSyncServiceHelper(context, syncStore),
          "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Stores the two providers without calling them.
     */
    public static SyncServiceHelperFactory create(Provider<Context> contextProvider,
      Provider<WebPageCacheInfoProvider> syncStoreProvider) {
        return new SyncServiceHelperFactory(contextProvider, syncStoreProvider);
    }
}
