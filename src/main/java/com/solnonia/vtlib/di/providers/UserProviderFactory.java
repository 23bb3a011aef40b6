/*
 * Provides UserProvider objects to a Dagger graph: get() resolves the Context and calls
 * ProvidersModule.provideUserProvider, rejecting null.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import com.solnonia.vtlib.provider.asset.UserProvider;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class UserProviderFactory implements Factory<UserProvider> {
	/**
	 * Queried on every get(); the factory holds no UserProvider.
	 */
	private final Provider<Context> contextProvider;

	public UserProviderFactory(Provider<Context> contextProvider) {
		this.contextProvider = contextProvider;
	}

	@Override
	public UserProvider get() {
		return provideInstance(contextProvider);
	}

	/**
	 * Static equivalent of get() for callers that hold the Context provider.
	 */
	public static UserProvider provideInstance(Provider<Context> contextProvider) {
		return proxyProvideInstance(contextProvider.get());
	}

	public static UserProviderFactory create(Provider<Context> contextProvider) {
		return new UserProviderFactory(contextProvider);
	}

	/**
	 * Throws a NullPointerException with the message if the module method returns null, so a
	 * non-null UserProvider is returned.
	 */
	public static UserProvider proxyProvideInstance(Context context) {
		return Preconditions.checkNotNull(ProvidersModule.provideUserProvider(context), "Cannot return null from a non-@Nullable @Provides method");
	}
}
