/*
 * Hands WorkOrderCheckProvider objects to a Dagger graph by resolving a Context and calling
 * ProvidersModule.provideWorkOrderCheckProvider, which must not yield null.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import com.solnonia.vtlib.provider.asset.WorkOrderCheckProvider;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class WorkOrderCheckProviderFactory implements Factory<WorkOrderCheckProvider> {
	/**
	 * Resolved on every get(), so nothing from an earlier call is reused here.
	 */
	private final Provider<Context> contextProvider;

	public WorkOrderCheckProviderFactory(Provider<Context> contextProvider) {
		this.contextProvider = contextProvider;
	}

	@Override
	public WorkOrderCheckProvider get() {
		return provideInstance(contextProvider);
	}

	/**
	 * Static form of get() for callers that hold only the Context provider.
	 */
	public static WorkOrderCheckProvider provideInstance(Provider<Context> contextProvider) {
		return proxyProvideInstance(contextProvider.get());
	}

	public static WorkOrderCheckProviderFactory create(Provider<Context> contextProvider) {
		return new WorkOrderCheckProviderFactory(contextProvider);
	}

	/**
	 * A null from provideWorkOrderCheckProvider triggers a NullPointerException with the message
	 * instead of a null return.
	 */
	public static WorkOrderCheckProvider proxyProvideInstance(Context context) {
		return Preconditions.checkNotNull(ProvidersModule.provideWorkOrderCheckProvider(context), "Cannot return null from a non-@Nullable @Provides method");
	}
}
