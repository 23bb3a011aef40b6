/*
 * Supplies TerminalProvider objects to a Dagger graph by resolving a Context and passing it to
 * ProvidersModule.provideTerminalProvider, refusing a null result.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import com.solnonia.vtlib.provider.asset.TerminalProvider;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class TerminalProviderFactory implements Factory<TerminalProvider> {
	/**
	 * Resolved anew on every get(); no TerminalProvider is kept in this factory.
	 */
	private final Provider<Context> contextProvider;

	public TerminalProviderFactory(Provider<Context> contextProvider) {
		this.contextProvider = contextProvider;
	}

	@Override
	public TerminalProvider get() {
		return provideInstance(contextProvider);
	}

	/**
	 * Static entry point with the same effect as get(), for callers holding the Context provider.
	 */
	public static TerminalProvider provideInstance(Provider<Context> contextProvider) {
		return proxyProvideInstance(contextProvider.get());
	}

	public static TerminalProviderFactory create(Provider<Context> contextProvider) {
		return new TerminalProviderFactory(contextProvider);
	}

	/**
	 * A null from the module method becomes a NullPointerException with the message rather than a
	 * null return.
	 */
	public static TerminalProvider proxyProvideInstance(Context context) {
		return Preconditions.checkNotNull(ProvidersModule.provideTerminalProvider(context), "Cannot return null from a non-@Nullable @Provides method");
	}
}
