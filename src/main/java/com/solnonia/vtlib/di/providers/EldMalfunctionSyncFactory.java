/*
 * Builds EldMalfunctionSync objects for a Dagger graph. get() calls provideSyncService, which
 * passes the six stored providers to the static provideSyncServiceFromProviders; that method
 * resolves each one and hands the values through createSyncService to
 * ProvidersModule.createSyncService. Nothing is cached, so every get() resolves all six providers
 * again and returns a new EldMalfunctionSync. Wiring code builds the factory through the static
 * createSyncServiceFactory, and an instance holds nothing but the final provider fields.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.solnonia.vtlib.api.ConfigApi;
import com.solnonia.vtlib.authentication.account.AccountGeneral;
import com.solnonia.vtlib.provider.asset.EldMalfunctionProvider;
import com.solnonia.vtlib.provider.asset.RequestMetricProvider;
import com.solnonia.vtlib.sync.EldMalfunctionSync;
import com.solnonia.vtlib.util.AccountPropertyReader;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Builds an EldMalfunctionSync from six dependencies through ProvidersModule.createSyncService.
 * The field names differ from the types they hold, so match arguments by their generic types and
 * positions.
 */
public final class EldMalfunctionSyncFactory implements Factory {
    /**
     * Each field is final and set only in the constructor. Providers are stored, not called, so
     * building this factory resolves no dependency.
     */
    private final Provider<Context> context;
    private final Provider<AccountGeneral> authenticatorProvider;
    private final Provider<AccountPropertyReader> utilProvider;
    private final Provider<ConfigApi> configProvider;
    private final Provider<EldMalfunctionProvider> tableStoreProvider;
    private final Provider<RequestMetricProvider> workOrderProvider;

    /**
     * Factory is implemented raw here, so get() is typed Object and a caller must cast the result
     * to EldMalfunctionSync. The value is always whatever provideSyncService returns.
     */
    @Override
    public Object get() {
        return this.provideSyncService();
    }

    public EldMalfunctionSyncFactory(Provider<Context> context, Provider<AccountGeneral> authenticatorProvider, Provider<AccountPropertyReader> utilProvider, Provider<ConfigApi> configProvider, Provider<EldMalfunctionProvider> tableStoreProvider, Provider<RequestMetricProvider> workOrderProvider) {
        this.context = context;
        this.authenticatorProvider = authenticatorProvider;
        this.utilProvider = utilProvider;
        this.configProvider = configProvider;
        this.tableStoreProvider = tableStoreProvider;
        this.workOrderProvider = workOrderProvider;
    }

    /**
     * Each call builds a new sync from fresh provider results. No earlier result is reused.
     */
    public EldMalfunctionSync provideSyncService() {
        return provideSyncServiceFromProviders(this.context, this.authenticatorProvider, this.utilProvider, this.configProvider, this.tableStoreProvider, this.workOrderProvider);
    }

    /**
     * All six providers are resolved before ProvidersModule is called, in this order. If any get
     * throws, the later providers are not reached.
     */
    public static EldMalfunctionSync provideSyncServiceFromProviders(Provider<Context> context, Provider<AccountGeneral> authenticatorProvider, Provider<AccountPropertyReader> utilProvider, Provider<ConfigApi> configProvider, Provider<EldMalfunctionProvider> tableStoreProvider, Provider<RequestMetricProvider> workOrderProvider) {
        return createSyncService(context.get(), authenticatorProvider.get(), utilProvider.get(), configProvider.get(), tableStoreProvider.get(), workOrderProvider.get());
    }

    /**
     * Same as calling the constructor, with the six providers passed in the same order.
     */
    public static EldMalfunctionSyncFactory createSyncServiceFactory(Provider<Context> context, Provider<AccountGeneral> authenticatorProvider, Provider<AccountPropertyReader> utilProvider, Provider<ConfigApi> configProvider, Provider<EldMalfunctionProvider> tableStoreProvider, Provider<RequestMetricProvider> workOrderProvider) {
        return new EldMalfunctionSyncFactory(context, authenticatorProvider, utilProvider, configProvider, tableStoreProvider, workOrderProvider);
    }

    /**
     * Arguments are passed by position, so this order must match
     * ProvidersModule.createSyncService. A null result throws NullPointerException instead of
     * being returned.
     */
    public static EldMalfunctionSync createSyncService(Context context, AccountGeneral authenticator, AccountPropertyReader util, ConfigApi config, EldMalfunctionProvider tableStore, RequestMetricProvider workOrder) {
        return Preconditions.checkNotNull(ProvidersModule.createSyncService(context, authenticator, util, config, tableStore, workOrder), "Cannot return null from a non-@Nullable @Provides method");
    }
}
