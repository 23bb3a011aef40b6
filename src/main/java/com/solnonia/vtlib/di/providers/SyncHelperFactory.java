/*
 * Assembles a TerminalSync for a Dagger graph out of a Context, an AccountGeneral, an
 * AccountPropertyReader, a TerminalApi, a TerminalProvider and a RequestMetricProvider. get()
 * hands the six stored providers to provideInstance, which resolves each and forwards the objects
 * to ProvidersModule.provideSyncHelper through proxyProvideSyncHelper. No result is stored here,
 * so every get() resolves all six providers again and calls the module method again.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;
import com.solnonia.vtlib.api.TerminalApi;
import com.solnonia.vtlib.authentication.account.AccountGeneral;
import com.solnonia.vtlib.provider.asset.RequestMetricProvider;
import com.solnonia.vtlib.provider.asset.TerminalProvider;
import com.solnonia.vtlib.sync.TerminalSync;
import com.solnonia.vtlib.util.AccountPropertyReader;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class SyncHelperFactory implements Factory<TerminalSync> {
	private final Provider<Context> contextProvider;

	private final Provider<AccountGeneral> authProvider;

	private final Provider<AccountPropertyReader> utilProvider;

	/**
	 * Despite the names, settingsProvider supplies the TerminalApi, dbProvider the
	 * TerminalProvider and dbHelperProvider the RequestMetricProvider.
	 */
	private final Provider<TerminalApi> settingsProvider;

	private final Provider<TerminalProvider> dbProvider;

	private final Provider<RequestMetricProvider> dbHelperProvider;

	/**
	 * Argument order is fixed by type and is the same in the constructor, create, provideInstance
	 * and the module call.
	 */
	public SyncHelperFactory(Provider<Context> contextProvider, Provider<AccountGeneral> authProvider, Provider<AccountPropertyReader> utilProvider, Provider<TerminalApi> settingsProvider, Provider<TerminalProvider> dbProvider, Provider<RequestMetricProvider> dbHelperProvider) {
		this.contextProvider = contextProvider;
		this.authProvider = authProvider;
		this.utilProvider = utilProvider;
		this.settingsProvider = settingsProvider;
		this.dbProvider = dbProvider;
		this.dbHelperProvider = dbHelperProvider;
	}

	@Override
	public TerminalSync get() {
		return provideInstance(contextProvider, authProvider, utilProvider, settingsProvider, dbProvider, dbHelperProvider);
	}

	public static TerminalSync provideInstance(Provider<Context> contextProvider, Provider<AccountGeneral> authProvider, Provider<AccountPropertyReader> utilProvider, Provider<TerminalApi> settingsProvider, Provider<TerminalProvider> dbProvider, Provider<RequestMetricProvider> dbHelperProvider) {
		// Arguments are resolved left to right, Context first and RequestMetricProvider last; an
		// exception from any provider stops the call before the module method runs.
		return proxyProvideSyncHelper(contextProvider.get(), authProvider.get(), utilProvider.get(), settingsProvider.get(), dbProvider.get(), dbHelperProvider.get());
	}

	public static SyncHelperFactory create(Provider<Context> contextProvider, Provider<AccountGeneral> authProvider, Provider<AccountPropertyReader> utilProvider, Provider<TerminalApi> settingsProvider, Provider<TerminalProvider> dbProvider, Provider<RequestMetricProvider> dbHelperProvider) {
		return new SyncHelperFactory(contextProvider, authProvider, utilProvider, settingsProvider, dbProvider, dbHelperProvider);
	}

	/**
	 * Takes already resolved objects under the field names; a null from provideSyncHelper throws a
	 * NullPointerException with the message, so a TerminalSync is always returned on success.
	 */
	public static TerminalSync proxyProvideSyncHelper(Context context, AccountGeneral authProvider, AccountPropertyReader utilProvider, TerminalApi settingsProvider, TerminalProvider dbProvider, RequestMetricProvider dbHelperProvider) {
		return Preconditions.checkNotNull(ProvidersModule.provideSyncHelper(context, authProvider, utilProvider, settingsProvider, dbProvider, dbHelperProvider), "Cannot return null from a non-@Nullable @Provides method");
	}
}
