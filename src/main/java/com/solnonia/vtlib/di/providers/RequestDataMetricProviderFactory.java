/*
 * Hands RequestDataMetricProvider objects to a Dagger graph by resolving a Context and passing it
 * to ProvidersModule.provideRequestDataMetricProvider, which must not return null.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import com.solnonia.vtlib.provider.asset.RequestDataMetricProvider;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class RequestDataMetricProviderFactory implements Factory<RequestDataMetricProvider> {
	/**
	 * No result is kept in this class, so each get() resolves the Context again and calls the
	 * module method again.
	 */
	private final Provider<Context> contextProvider;

	public RequestDataMetricProviderFactory(Provider<Context> contextProvider) {
		this.contextProvider = contextProvider;
	}

	@Override
	public RequestDataMetricProvider get() {
		return provideInstance(contextProvider);
	}

	/**
	 * Same path as get() but static, taking the Context provider as an argument instead of the
	 * field.
	 */
	public static RequestDataMetricProvider provideInstance(Provider<Context> contextProvider) {
		return proxyProvideInstance(contextProvider.get());
	}

	public static RequestDataMetricProviderFactory create(Provider<Context> contextProvider) {
		return new RequestDataMetricProviderFactory(contextProvider);
	}

	/**
	 * A null from provideRequestDataMetricProvider is turned into a NullPointerException with the
	 * given message instead of being returned.
	 */
	public static RequestDataMetricProvider proxyProvideInstance(Context context) {
		return Preconditions.checkNotNull(ProvidersModule.provideRequestDataMetricProvider(context), "Cannot return null from a non-@Nullable @Provides method");
	}
}
