/*
 * Dagger factory that builds a JobSiteProvider from a Context provider by handing the Context to
 * ProvidersModule.createLogStore. get() runs through provideLogStore() and the static helpers.
 * Nothing is cached, so each get() fetches a Context and builds through ProvidersModule anew.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import com.solnonia.vtlib.provider.asset.JobSiteProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class LogStoreFactory implements Factory {
    private final Provider<Context> context;

    @Override
    public Object get() {
        return this.provideLogStore();
    }

    public LogStoreFactory(Provider<Context> context) {
        this.context = context;
    }

    public JobSiteProvider provideLogStore() {
        return provideLogStoreFromProvider(this.context);
    }

    public static JobSiteProvider provideLogStoreFromProvider(Provider<Context> context) {
        return createLogStore(context.get());
    }

    public static LogStoreFactory createLogStoreFactory(Provider<Context> context) {
        return new LogStoreFactory(context);
    }

    public static JobSiteProvider createLogStore(Context context) {
        // A null from ProvidersModule becomes a NullPointerException with this message.
        return Preconditions.checkNotNull(ProvidersModule.createLogStore(context), "Cannot return null from a non-@Nullable @Provides method");
    }
}
