/*
 * Produces RequestMetricProvider objects for a Dagger graph: get() resolves the stored Context
 * provider and calls ProvidersModule.provideRequestMetricProvider, and a null result fails.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import com.solnonia.vtlib.provider.asset.RequestMetricProvider;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class RequestMetricProviderFactory implements Factory<RequestMetricProvider> {
	/**
	 * Read on each get(); the factory holds no instance of its own.
	 */
	private final Provider<Context> contextProvider;

	public RequestMetricProviderFactory(Provider<Context> contextProvider) {
		this.contextProvider = contextProvider;
	}

	@Override
	public RequestMetricProvider get() {
		return provideInstance(contextProvider);
	}

	/**
	 * Static form of get() for callers that already hold the Context provider.
	 */
	public static RequestMetricProvider provideInstance(Provider<Context> contextProvider) {
		return proxyProvideInstance(contextProvider.get());
	}

	public static RequestMetricProviderFactory create(Provider<Context> contextProvider) {
		return new RequestMetricProviderFactory(contextProvider);
	}

	/**
	 * Throws a NullPointerException with the message when the module method yields null, so the
	 * return value is never null.
	 */
	public static RequestMetricProvider proxyProvideInstance(Context context) {
		return Preconditions.checkNotNull(ProvidersModule.provideRequestMetricProvider(context), "Cannot return null from a non-@Nullable @Provides method");
	}
}
