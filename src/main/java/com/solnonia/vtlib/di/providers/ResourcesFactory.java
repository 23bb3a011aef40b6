/*
 * Supplies Resources by resolving the Context provider on each get() and passing the context to
 * ServiceProvidersModule.provideResources. If that returns null, the factory throws a
 * NullPointerException with the standard message.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import android.content.res.Resources;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ResourcesFactory implements Factory<Resources> {
    private final Provider<Context> context;

    public ResourcesFactory(Provider<Context> context) {
        this.context = context;
    }

    @Override
    public Resources get() {
        return getResources();
    }

    public Resources getResources() {
        return resolveResources(context);
    }

    /**
     * Resolves the context afresh on every call, so this factory holds no Resources of its own.
     */
    public static Resources resolveResources(Provider<Context> context) {
        return proxyResources(context.get());
    }

    public static ResourcesFactory create(Provider<Context> context) {
        return new ResourcesFactory(context);
    }

    public static Resources proxyResources(Context context) {
        return Preconditions.checkNotNull(ServiceProvidersModule.provideResources(context), "Cannot return null from a non-@Nullable @Provides method");
    }
}
