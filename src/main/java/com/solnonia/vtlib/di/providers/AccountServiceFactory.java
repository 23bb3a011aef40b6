/*
 * Supplies RemoveOldAccountsJob objects through Dagger's Factory interface. get() passes the four
 * stored providers to resolve. resolve takes one Context, AccountGeneral, NetworkStatus and
 * RemoveAccountTask from them and hands these to provideAccountService, which builds the job
 * through ServiceModule.createAccountService and rejects a null result. Nothing is cached, so
 * every get() asks each provider once and returns a new job.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import com.solnonia.vtlib.api.NetworkStatus;
import com.solnonia.vtlib.authentication.account.AccountGeneral;
import com.solnonia.vtlib.services.jobs.RemoveAccountTask;
import com.solnonia.vtlib.services.jobs.RemoveOldAccountsJob;
import javax.inject.Provider;

public final class AccountServiceFactory implements Factory<RemoveOldAccountsJob> {

    private final Provider<Context> contextProvider;

    private final Provider<AccountGeneral> authProvider;

    private final Provider<NetworkStatus> configProvider;

    private final Provider<RemoveAccountTask> optionsProvider;

    public AccountServiceFactory(Provider<Context> contextProvider,
                                 Provider<AccountGeneral> authProvider, Provider<NetworkStatus> configProvider,
                                 Provider<RemoveAccountTask> optionsProvider) {
        this.contextProvider = contextProvider;
        this.authProvider = authProvider;
        this.configProvider = configProvider;
        this.optionsProvider = optionsProvider;
    }

    @Override
    public RemoveOldAccountsJob get() {
        return resolve(contextProvider, authProvider, configProvider, optionsProvider);
    }

    /**
     * Static, so a component can build the job from providers without holding this factory. Java
     * evaluates the get() calls left to right, so if one provider throws, the providers after it
     * are never asked.
     */
    public static RemoveOldAccountsJob resolve(Provider<Context> contextProvider,
                                               Provider<AccountGeneral> authProvider, Provider<NetworkStatus> configProvider,
                                               Provider<RemoveAccountTask> optionsProvider) {
        return provideAccountService(contextProvider.get(), authProvider.get(),
                configProvider.get(), optionsProvider.get());
    }

    /**
     * The values are passed through unchanged to ServiceModule.createAccountService. That method
     * reads the retention days and account type from the Context's resources. If the module method
     * returns null, Preconditions.checkNotNull throws a NullPointerException with the message
     * shown.
     */
    public static RemoveOldAccountsJob provideAccountService(Context context,
                                                             AccountGeneral accountGeneral, NetworkStatus networkStatus,
                                                             RemoveAccountTask removeAccountTask) {
        return Preconditions.checkNotNull(ServiceModule.createAccountService(context, accountGeneral,
                networkStatus, removeAccountTask),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Only stores the providers. No dependency is resolved until get() is first called.
     */
    public static AccountServiceFactory create(Provider<Context> contextProvider,
                                               Provider<AccountGeneral> authProvider, Provider<NetworkStatus> configProvider,
                                               Provider<RemoveAccountTask> optionsProvider) {
        return new AccountServiceFactory(contextProvider, authProvider,
                configProvider, optionsProvider);
    }
}
