/*
 * Supplies a SyncRequestManager by resolving a Context and a NetworkChecker and passing them to
 * ServiceProvidersModule.provideSyncRequestManager. get() goes through getSyncAdapter and
 * resolveSyncAdapter to proxySyncAdapter, where a null result becomes a NullPointerException.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import com.solnonia.vtlib.util.NetworkChecker;
import javax.inject.Provider;

public final class SyncAdapterFactory implements Factory<SyncRequestManager> {
    private final Provider<Context> context;
    private final Provider<NetworkChecker> utils;

    public SyncAdapterFactory(Provider<Context> context, Provider<NetworkChecker> utils) {
        this.context = context;
        this.utils = utils;
    }

    @Override public SyncRequestManager get() {
        return getSyncAdapter();
    }

    public SyncRequestManager getSyncAdapter() {
        return resolveSyncAdapter(context, utils);
    }

    public static SyncRequestManager resolveSyncAdapter(Provider<Context> context, Provider<NetworkChecker> utils) {
        // Resolves context before utils on every call; the value from the utils provider arrives
        // in proxySyncAdapter as networkChecker.
        return proxySyncAdapter(context.get(), utils.get());
    }

    public static SyncAdapterFactory create(Provider<Context> context, Provider<NetworkChecker> utils) {
        return new SyncAdapterFactory(context, utils);
    }

    public static SyncRequestManager proxySyncAdapter(Context context, NetworkChecker networkChecker) {
        return Preconditions.checkNotNull(ServiceProvidersModule.provideSyncRequestManager(context, networkChecker), "Cannot return null from a non-@Nullable @Provides method");
    }
}
