/*
 * Creates a UserSync for a Dagger graph from a Context, an AccountGeneral, an
 * AccountPropertyReader, a UserApi, a UserProvider and a RequestMetricProvider. get() passes the
 * six stored providers to provideInstance, which resolves them and forwards the objects to
 * ProvidersModule.provideSyncJob through proxyProvideSyncJob. This class caches nothing, so each
 * get() resolves all six providers again and calls the module method again.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import com.solnonia.vtlib.api.UserApi;
import com.solnonia.vtlib.authentication.account.AccountGeneral;
import com.solnonia.vtlib.provider.asset.RequestMetricProvider;
import com.solnonia.vtlib.provider.asset.UserProvider;
import com.solnonia.vtlib.sync.UserSync;
import com.solnonia.vtlib.util.AccountPropertyReader;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class SyncJobFactory implements Factory<UserSync> {
	private final Provider<Context> contextProvider;

	private final Provider<AccountGeneral> authProvider;

	private final Provider<AccountPropertyReader> utilProvider;

	/**
	 * Here settingsProvider supplies the UserApi, dbProvider the UserProvider and dbHelperProvider
	 * the RequestMetricProvider, whatever the names suggest.
	 */
	private final Provider<UserApi> settingsProvider;

	private final Provider<UserProvider> dbProvider;

	private final Provider<RequestMetricProvider> dbHelperProvider;

	/**
	 * Keep the six parameters in this order; create and provideInstance take them the same way.
	 */
	public SyncJobFactory(Provider<Context> contextProvider, Provider<AccountGeneral> authProvider, Provider<AccountPropertyReader> utilProvider, Provider<UserApi> settingsProvider, Provider<UserProvider> dbProvider, Provider<RequestMetricProvider> dbHelperProvider) {
		this.contextProvider = contextProvider;
		this.authProvider = authProvider;
		this.utilProvider = utilProvider;
		this.settingsProvider = settingsProvider;
		this.dbProvider = dbProvider;
		this.dbHelperProvider = dbHelperProvider;
	}

	@Override
	public UserSync get() {
		return provideInstance(contextProvider, authProvider, utilProvider, settingsProvider, dbProvider, dbHelperProvider);
	}

	public static UserSync provideInstance(Provider<Context> contextProvider, Provider<AccountGeneral> authProvider, Provider<AccountPropertyReader> utilProvider, Provider<UserApi> settingsProvider, Provider<UserProvider> dbProvider, Provider<RequestMetricProvider> dbHelperProvider) {
		// Resolution runs left to right, Context first and RequestMetricProvider last; if one
		// provider throws, the rest are not resolved and the module method is not called.
		return proxyProvideSyncJob(contextProvider.get(), authProvider.get(), utilProvider.get(), settingsProvider.get(), dbProvider.get(), dbHelperProvider.get());
	}

	public static SyncJobFactory create(Provider<Context> contextProvider, Provider<AccountGeneral> authProvider, Provider<AccountPropertyReader> utilProvider, Provider<UserApi> settingsProvider, Provider<UserProvider> dbProvider, Provider<RequestMetricProvider> dbHelperProvider) {
		return new SyncJobFactory(contextProvider, authProvider, utilProvider, settingsProvider, dbProvider, dbHelperProvider);
	}

	/**
	 * Works on resolved objects named like the fields; a null from provideSyncJob is rejected with
	 * a NullPointerException carrying the message.
	 */
	public static UserSync proxyProvideSyncJob(Context context, AccountGeneral authProvider, AccountPropertyReader utilProvider, UserApi settingsProvider, UserProvider dbProvider, RequestMetricProvider dbHelperProvider) {
		return Preconditions.checkNotNull(ProvidersModule.provideSyncJob(context, authProvider, utilProvider, settingsProvider, dbProvider, dbHelperProvider), "Cannot return null from a non-@Nullable @Provides method");
	}
}
