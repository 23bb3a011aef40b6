/*
 * Builds a WorkOrderProvider for a Dagger graph from a Context and a WorkOrderMediaDbHelper: get()
 * resolves both stored providers and passes the objects to
 * ProvidersModule.provideWorkOrderProvider. Nothing is cached, so each get() resolves both
 * dependencies again and calls the module method again.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import com.solnonia.vtlib.provider.asset.WorkOrderMediaDbHelper;
import com.solnonia.vtlib.provider.asset.WorkOrderProvider;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class WorkOrderProviderFactory implements Factory<WorkOrderProvider> {
	private final Provider<Context> contextProvider;

	/**
	 * Holds the WorkOrderMediaDbHelper provider despite its name; it is resolved after the Context
	 * on each get().
	 */
	private final Provider<WorkOrderMediaDbHelper> dbProvider;

	public WorkOrderProviderFactory(Provider<Context> contextProvider, Provider<WorkOrderMediaDbHelper> dbProvider) {
		this.contextProvider = contextProvider;
		this.dbProvider = dbProvider;
	}

	@Override
	public WorkOrderProvider get() {
		return provideInstance(contextProvider, dbProvider);
	}

	public static WorkOrderProvider provideInstance(Provider<Context> contextProvider, Provider<WorkOrderMediaDbHelper> dbProvider) {
		// Arguments are evaluated left to right, so the Context is resolved before the
		// WorkOrderMediaDbHelper; if either provider throws, the module method is not called.
		return proxyProvideInstance(contextProvider.get(), dbProvider.get());
	}

	public static WorkOrderProviderFactory create(Provider<Context> contextProvider, Provider<WorkOrderMediaDbHelper> dbProvider) {
		return new WorkOrderProviderFactory(contextProvider, dbProvider);
	}

	/**
	 * The dbProvider parameter is the resolved WorkOrderMediaDbHelper, not a provider; a null from
	 * provideWorkOrderProvider throws a NullPointerException with the message.
	 */
	public static WorkOrderProvider proxyProvideInstance(Context context, WorkOrderMediaDbHelper dbProvider) {
		return Preconditions.checkNotNull(ProvidersModule.provideWorkOrderProvider(context, dbProvider), "Cannot return null from a non-@Nullable @Provides method");
	}
}
