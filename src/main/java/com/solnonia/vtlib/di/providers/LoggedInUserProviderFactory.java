/*
 * Supplies LoggedInUserProvider objects to a Dagger graph: get() resolves a Context from the
 * stored provider and passes it to ProvidersModule.provideLoggedInUserProvider, and a null result
 * is rejected.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import com.solnonia.vtlib.provider.asset.LoggedInUserProvider;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class LoggedInUserProviderFactory implements Factory<LoggedInUserProvider> {
	/**
	 * Queried again on every get(), so the Context used is whatever this provider returns at that
	 * moment.
	 */
	private final Provider<Context> contextProvider;

	public LoggedInUserProviderFactory(Provider<Context> contextProvider) {
		this.contextProvider = contextProvider;
	}

	@Override
	public LoggedInUserProvider get() {
		return provideInstance(contextProvider);
	}

	/**
	 * Static so that callers holding only a Provider of Context can take the same path without
	 * building a factory.
	 */
	public static LoggedInUserProvider provideInstance(Provider<Context> contextProvider) {
		return proxyProvideInstance(contextProvider.get());
	}

	public static LoggedInUserProviderFactory create(Provider<Context> contextProvider) {
		return new LoggedInUserProviderFactory(contextProvider);
	}

	/**
	 * Preconditions.checkNotNull throws a NullPointerException carrying the message if the module
	 * method returns null, so callers never receive null.
	 */
	public static LoggedInUserProvider proxyProvideInstance(Context context) {
		return Preconditions.checkNotNull(ProvidersModule.provideLoggedInUserProvider(context), "Cannot return null from a non-@Nullable @Provides method");
	}
}
