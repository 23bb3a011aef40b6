/*
 * Supplies WebPageCacheInfoProvider objects to a Dagger graph: each get() resolves the Context and
 * calls ProvidersModule.provideWebPageCacheInfoProvider, and a null result is refused.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import com.solnonia.vtlib.provider.asset.WebPageCacheInfoProvider;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class WebPageCacheInfoProviderFactory implements Factory<WebPageCacheInfoProvider> {
	/**
	 * Read again on each get(); no instance is kept in this factory.
	 */
	private final Provider<Context> contextProvider;

	public WebPageCacheInfoProviderFactory(Provider<Context> contextProvider) {
		this.contextProvider = contextProvider;
	}

	@Override
	public WebPageCacheInfoProvider get() {
		return provideInstance(contextProvider);
	}

	/**
	 * Same path as get(), but static and taking the Context provider as an argument.
	 */
	public static WebPageCacheInfoProvider provideInstance(Provider<Context> contextProvider) {
		return proxyProvideInstance(contextProvider.get());
	}

	public static WebPageCacheInfoProviderFactory create(Provider<Context> contextProvider) {
		return new WebPageCacheInfoProviderFactory(contextProvider);
	}

	/**
	 * A null return from the module method ends in a NullPointerException with the message, so the
	 * result is never null.
	 */
	public static WebPageCacheInfoProvider proxyProvideInstance(Context context) {
		return Preconditions.checkNotNull(ProvidersModule.provideWebPageCacheInfoProvider(context), "Cannot return null from a non-@Nullable @Provides method");
	}
}
