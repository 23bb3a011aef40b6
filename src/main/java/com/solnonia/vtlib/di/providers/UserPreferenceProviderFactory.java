/*
 * Resolves a Context from the stored provider on each get() and passes it to
 * ProvidersModule.provideUserPreferenceProvider, throwing if that returns null.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import com.solnonia.vtlib.provider.asset.UserPreferenceProvider;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Creates the UserPreferenceProvider from the Context. UserPreferenceSyncFactory depends on this type
 * through its dbProvider field, and nothing is cached here.
 */
public final class UserPreferenceProviderFactory implements Factory<UserPreferenceProvider> {
	/**
	 * get() reads this provider every time, so the Context is never held beyond one call.
	 */
	private final Provider<Context> contextProvider;

	public UserPreferenceProviderFactory(Provider<Context> contextProvider) {
		this.contextProvider = contextProvider;
	}

	@Override
	public UserPreferenceProvider get() {
		return provideInstance(contextProvider);
	}

	/**
	 * Same work as get() without an instance, taking the Context provider as a parameter.
	 */
	public static UserPreferenceProvider provideInstance(Provider<Context> contextProvider) {
		return proxyProvideInstance(contextProvider.get());
	}

	/**
	 * Only stores the provider; nothing is resolved until get() is called.
	 */
	public static UserPreferenceProviderFactory create(Provider<Context> contextProvider) {
		return new UserPreferenceProviderFactory(contextProvider);
	}

	/**
	 * Preconditions.checkNotNull throws a NullPointerException with the message when
	 * provideUserPreferenceProvider returns null.
	 */
	public static UserPreferenceProvider proxyProvideInstance(Context context) {
		return Preconditions.checkNotNull(ProvidersModule.provideUserPreferenceProvider(context), "Cannot return null from a non-@Nullable @Provides method");
	}
}
