/*
 * Builds a LoginManager for Dagger from ten injected providers. get() passes through
 * getLoginManager and resolveLoginManager, which take one value from each provider. Those values
 * go to proxyLoginManager, which hands them to AuthenticationModule.createAuthentication and
 * rejects a null result. createAuthentication always constructs with new, so every get() yields a
 * fresh LoginManager. The factory keeps no state beyond the final providers it was built with, and
 * the static create and proxy methods let a caller build the factory or run the construction step
 * without an instance.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import com.solnonia.vtlib.api.AccountPropertyApi;
import com.solnonia.vtlib.api.NetworkStatus;
import com.solnonia.vtlib.api.TokenStore;
import com.solnonia.vtlib.api.UserApi;
import com.solnonia.vtlib.app.UserSessionManager;
import com.solnonia.vtlib.authentication.account.AccountGeneral;
import com.solnonia.vtlib.authentication.account.LoginManager;
import com.solnonia.vtlib.authentication.authenticator.SolnoNiaServerAuthenticator;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import javax.inject.Provider;

public final class AuthenticationFactory implements Factory<LoginManager> {
    /**
     * Each field holds a Provider rather than a value, so no dependency is resolved until get()
     * runs, and a failure inside a provider surfaces then rather than at construction.
     */
    private final Provider<Context> context;
    private final Provider<AccountGeneral> authSession;
    private final Provider<SolnoNiaServerAuthenticator> authenticator;
    private final Provider<UserApi> apiClient;
    private final Provider<TokenStore> tokenStore;
    private final Provider<AccountPropertyApi> sessionStore;
    private final Provider<NetworkStatus> serverConnection;
    private final Provider<UserSessionManager> appState;
    private final Provider<SyncRequestManager> syncAdapter;
    private final Provider<VtDevicePreferences> devicePreferences;

    /**
     * Stores the providers exactly as given with no null check, so a null provider is noticed only
     * when get() calls it and throws a NullPointerException.
     */
    public AuthenticationFactory(Provider<Context> context, Provider<AccountGeneral> authSession, Provider<SolnoNiaServerAuthenticator> authenticator, Provider<UserApi> apiClient, Provider<TokenStore> tokenStore, Provider<AccountPropertyApi> sessionStore, Provider<NetworkStatus> serverConnection, Provider<UserSessionManager> appState, Provider<SyncRequestManager> syncAdapter, Provider<VtDevicePreferences> devicePreferences) {
        this.context = context;
        this.authSession = authSession;
        this.authenticator = authenticator;
        this.apiClient = apiClient;
        this.tokenStore = tokenStore;
        this.sessionStore = sessionStore;
        this.serverConnection = serverConnection;
        this.appState = appState;
        this.syncAdapter = syncAdapter;
        this.devicePreferences = devicePreferences;
    }

    @Override
    public LoginManager get() {
        // Delegates so that the Factory interface and the named accessor share a single
        // construction path.
        return getLoginManager();
    }

    public LoginManager getLoginManager() {
        return resolveLoginManager(context, authSession, authenticator,
                apiClient, tokenStore, sessionStore, serverConnection, appState, syncAdapter, devicePreferences);
    }

    /**
     * Calls get() on every provider once per invocation, left to right as Java evaluates
     * arguments, so context is resolved first and devicePreferences last. If any provider throws,
     * the later ones are never resolved and no LoginManager is built.
     */
    public static LoginManager resolveLoginManager(Provider<Context> context,
                                                   Provider<AccountGeneral> authSession,
                                                   Provider<SolnoNiaServerAuthenticator> authenticator,
                                                   Provider<UserApi> apiClient,
                                                   Provider<TokenStore> tokenStore,
                                                   Provider<AccountPropertyApi> sessionStore,
                                                   Provider<NetworkStatus> serverConnection,
                                                   Provider<UserSessionManager> appState,
                                                   Provider<SyncRequestManager> syncAdapter,
                                                   Provider<VtDevicePreferences> devicePreferences) {
        return proxyLoginManager(context.get(), authSession.get(), authenticator.get(), apiClient.get(),
                tokenStore.get(), sessionStore.get(), serverConnection.get(), appState.get(), syncAdapter.get(), devicePreferences.get());
    }

    /**
     * Static counterpart of the constructor that takes the same ten providers in the same order
     * and adds no behaviour of its own.
     */
    public static AuthenticationFactory create(Provider<Context> context,
                                               Provider<AccountGeneral> authSession,
                                               Provider<SolnoNiaServerAuthenticator> authenticator,
                                               Provider<UserApi> apiClient,
                                               Provider<TokenStore> tokenStore,
                                               Provider<AccountPropertyApi> sessionStore,
                                               Provider<NetworkStatus> serverConnection,
                                               Provider<UserSessionManager> appState,
                                               Provider<SyncRequestManager> syncAdapter,
                                               Provider<VtDevicePreferences> devicePreferences) {
        return new AuthenticationFactory(context, authSession, authenticator,
                apiClient, tokenStore, sessionStore, serverConnection, appState, syncAdapter, devicePreferences);
    }

    /**
     * Takes already-resolved values, so a caller that holds them can build a LoginManager without
     * going through providers.
     */
    public static LoginManager proxyLoginManager(Context context,
                                                 AccountGeneral authSession,
                                                 SolnoNiaServerAuthenticator authenticator,
                                                 UserApi apiClient,
                                                 TokenStore tokenStore,
                                                 AccountPropertyApi sessionStore,
                                                 NetworkStatus serverConnection,
                                                 UserSessionManager appState,
                                                 SyncRequestManager syncAdapter,
                                                 VtDevicePreferences devicePreferences) {
        // checkNotNull throws a NullPointerException carrying this message if createAuthentication
        // returns null, so get() never hands out null. With the module as shown, the check always
        // passes because the value comes straight from new.
        return Preconditions.checkNotNull(
                AuthenticationModule.createAuthentication(context, authSession, authenticator,
                        apiClient, tokenStore, sessionStore, serverConnection, appState, syncAdapter, devicePreferences),
                "Cannot return null from a non-@Nullable @Provides method");
    }
}
