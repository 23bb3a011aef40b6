/*
 * Dagger factory that assembles a DvirSync from six dependencies, each held as a Provider: a
 * Context, an AccountGeneral, an AccountPropertyReader, a DvirUploader, a DvirDao and a
 * RequestMetricProvider. get() goes through provideSyncManager() to the static helpers, which
 * resolve every Provider and pass the results to ProvidersModule.createSyncManager. Nothing is
 * cached, so every get() resolves all six providers again and builds through ProvidersModule anew.
 * The static creators allow the same path without an instance.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.solnonia.vtlib.api.DvirUploader;
import com.solnonia.vtlib.authentication.account.AccountGeneral;
import com.solnonia.vtlib.provider.dvirform.DvirDao;
import com.solnonia.vtlib.provider.asset.RequestMetricProvider;
import com.solnonia.vtlib.sync.DvirSync;
import com.solnonia.vtlib.util.AccountPropertyReader;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SyncManagerFactory implements Factory {
    private final Provider<Context> context;
    private final Provider<AccountGeneral> authenticatorProvider;
    /**
     * The field names do not follow the types they supply: utilProvider yields the
     * AccountPropertyReader, settingsProvider the DvirUploader, storeProvider the DvirDao and
     * workOrderProvider the RequestMetricProvider.
     */
    private final Provider<AccountPropertyReader> utilProvider;
    private final Provider<DvirUploader> settingsProvider;
    private final Provider<DvirDao> storeProvider;
    private final Provider<RequestMetricProvider> workOrderProvider;

    @Override
    public Object get() {
        return this.provideSyncManager();
    }

    public SyncManagerFactory(Provider<Context> context, Provider<AccountGeneral> authenticatorProvider, Provider<AccountPropertyReader> utilProvider, Provider<DvirUploader> settingsProvider, Provider<DvirDao> storeProvider, Provider<RequestMetricProvider> workOrderProvider) {
        this.context = context;
        this.authenticatorProvider = authenticatorProvider;
        this.utilProvider = utilProvider;
        this.settingsProvider = settingsProvider;
        this.storeProvider = storeProvider;
        this.workOrderProvider = workOrderProvider;
    }

    public DvirSync provideSyncManager() {
        return provideSyncManagerFromProviders(this.context, this.authenticatorProvider, this.utilProvider, this.settingsProvider, this.storeProvider, this.workOrderProvider);
    }

    public static DvirSync provideSyncManagerFromProviders(Provider<Context> context, Provider<AccountGeneral> authenticatorProvider, Provider<AccountPropertyReader> utilProvider, Provider<DvirUploader> settingsProvider, Provider<DvirDao> storeProvider, Provider<RequestMetricProvider> workOrderProvider) {
        // Providers are resolved left to right, in the same order as the createSyncManager
        // parameters. A failure in any get() stops construction before ProvidersModule is called.
        return createSyncManager(context.get(), authenticatorProvider.get(), utilProvider.get(), settingsProvider.get(), storeProvider.get(), workOrderProvider.get());
    }

    public static SyncManagerFactory createSyncManagerFactory(Provider<Context> context, Provider<AccountGeneral> authenticatorProvider, Provider<AccountPropertyReader> utilProvider, Provider<DvirUploader> settingsProvider, Provider<DvirDao> storeProvider, Provider<RequestMetricProvider> workOrderProvider) {
        return new SyncManagerFactory(context, authenticatorProvider, utilProvider, settingsProvider, storeProvider, workOrderProvider);
    }

    public static DvirSync createSyncManager(Context context, AccountGeneral authenticator, AccountPropertyReader util, DvirUploader settings, DvirDao store, RequestMetricProvider workOrder) {
        // A null from ProvidersModule becomes a NullPointerException with this message, so callers
        // never receive null.
        return Preconditions.checkNotNull(ProvidersModule.createSyncManager(context, authenticator, util, settings, store, workOrder), "Cannot return null from a non-@Nullable @Provides method");
    }
}
