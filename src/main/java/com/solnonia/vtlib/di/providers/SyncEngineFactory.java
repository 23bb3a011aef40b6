/*
 * Builds a JobSiteSync for a Dagger graph from six dependencies: a Context, an AccountGeneral, an
 * AccountPropertyReader, a JobSiteApi, a JobSiteProvider and a RequestMetricProvider. get() passes
 * the six stored providers to provideInstance, which resolves each one and hands the resulting
 * objects to ProvidersModule.provideSyncEngine through proxyProvideSyncEngine. Nothing is cached
 * in this class, so every get() resolves all six providers again and calls the module method
 * again.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import com.solnonia.vtlib.api.JobSiteApi;
import com.solnonia.vtlib.authentication.account.AccountGeneral;
import com.solnonia.vtlib.provider.asset.JobSiteProvider;
import com.solnonia.vtlib.provider.asset.RequestMetricProvider;
import com.solnonia.vtlib.sync.JobSiteSync;
import com.solnonia.vtlib.util.AccountPropertyReader;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class SyncEngineFactory implements Factory<JobSiteSync> {
	private final Provider<Context> contextProvider;

	private final Provider<AccountGeneral> authProvider;

	private final Provider<AccountPropertyReader> utilProvider;

	/**
	 * The field names do not follow the types they hold: settingsProvider holds the JobSiteApi
	 * provider, dbProvider the JobSiteProvider and dbHelperProvider the RequestMetricProvider.
	 */
	private final Provider<JobSiteApi> settingsProvider;

	private final Provider<JobSiteProvider> dbProvider;

	private final Provider<RequestMetricProvider> dbHelperProvider;

	/**
	 * The six parameters must be given in the same order here, in create and in provideInstance,
	 * since each position has its own type.
	 */
	public SyncEngineFactory(Provider<Context> contextProvider, Provider<AccountGeneral> authProvider, Provider<AccountPropertyReader> utilProvider, Provider<JobSiteApi> settingsProvider, Provider<JobSiteProvider> dbProvider, Provider<RequestMetricProvider> dbHelperProvider) {
		this.contextProvider = contextProvider;
		this.authProvider = authProvider;
		this.utilProvider = utilProvider;
		this.settingsProvider = settingsProvider;
		this.dbProvider = dbProvider;
		this.dbHelperProvider = dbHelperProvider;
	}

	@Override
	public JobSiteSync get() {
		return provideInstance(contextProvider, authProvider, utilProvider, settingsProvider, dbProvider, dbHelperProvider);
	}

	public static JobSiteSync provideInstance(Provider<Context> contextProvider, Provider<AccountGeneral> authProvider, Provider<AccountPropertyReader> utilProvider, Provider<JobSiteApi> settingsProvider, Provider<JobSiteProvider> dbProvider, Provider<RequestMetricProvider> dbHelperProvider) {
		// Java evaluates the arguments left to right, so the Context is resolved first and the
		// RequestMetricProvider last; if any provider throws, the module method is never reached.
		return proxyProvideSyncEngine(contextProvider.get(), authProvider.get(), utilProvider.get(), settingsProvider.get(), dbProvider.get(), dbHelperProvider.get());
	}

	public static SyncEngineFactory create(Provider<Context> contextProvider, Provider<AccountGeneral> authProvider, Provider<AccountPropertyReader> utilProvider, Provider<JobSiteApi> settingsProvider, Provider<JobSiteProvider> dbProvider, Provider<RequestMetricProvider> dbHelperProvider) {
		return new SyncEngineFactory(contextProvider, authProvider, utilProvider, settingsProvider, dbProvider, dbHelperProvider);
	}

	/**
	 * Parameters reuse the field names but carry resolved objects rather than providers; a null
	 * from provideSyncEngine becomes a NullPointerException with the given message.
	 */
	public static JobSiteSync proxyProvideSyncEngine(Context context, AccountGeneral authProvider, AccountPropertyReader utilProvider, JobSiteApi settingsProvider, JobSiteProvider dbProvider, RequestMetricProvider dbHelperProvider) {
		return Preconditions.checkNotNull(ProvidersModule.provideSyncEngine(context, authProvider, utilProvider, settingsProvider, dbProvider, dbHelperProvider), "Cannot return null from a non-@Nullable @Provides method");
	}
}
