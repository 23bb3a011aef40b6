/*
 * Resolves a Context on each get() and passes it to ProvidersModule.provideVbusDataProvider,
 * failing if that returns null.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import com.solnonia.vtlib.provider.asset.VbusDataProvider;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Creates the VbusDataProvider from the Context. VbusDataSyncFactory takes this type as its
 * dbProvider, and nothing is cached here.
 */
public final class VbusDataProviderFactory implements Factory<VbusDataProvider> {
	/**
	 * Asked for a Context on every get(), so the Context is taken fresh each time.
	 */
	private final Provider<Context> contextProvider;

	public VbusDataProviderFactory(Provider<Context> contextProvider) {
		this.contextProvider = contextProvider;
	}

	@Override
	public VbusDataProvider get() {
		return provideInstance(contextProvider);
	}

	/**
	 * Lets a caller with only the Context provider get the same result as get() without creating a
	 * factory.
	 */
	public static VbusDataProvider provideInstance(Provider<Context> contextProvider) {
		return proxyProvideInstance(contextProvider.get());
	}

	/**
	 * Construction only stores the provider; the Context is not resolved until get().
	 */
	public static VbusDataProviderFactory create(Provider<Context> contextProvider) {
		return new VbusDataProviderFactory(contextProvider);
	}

	/**
	 * If provideVbusDataProvider returns null, Preconditions.checkNotNull throws a
	 * NullPointerException carrying the message instead of returning it.
	 */
	public static VbusDataProvider proxyProvideInstance(Context context) {
		return Preconditions.checkNotNull(ProvidersModule.provideVbusDataProvider(context), "Cannot return null from a non-@Nullable @Provides method");
	}
}
