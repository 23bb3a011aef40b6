/*
 * get() runs through getAuthenticator, resolveAuthenticator and proxyAuthenticator in turn. Each
 * stage unwraps one level, so the static methods can also be called directly with either providers
 * or plain values.
 */
package com.solnonia.vtlib.di.providers;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import com.solnonia.vtlib.authentication.authenticator.SolnoNiaServerAuthenticator;
import com.solnonia.vtlib.network.OkHttpHelper;
import javax.inject.Provider;

/**
 * Supplies a SolnoNiaServerAuthenticator from a Context and an OkHttpHelper. Each get() makes a
 * new authenticator, because createAuthenticator always calls new.
 */
public final class AuthenticatorFactory implements Factory<SolnoNiaServerAuthenticator> {
    private final Provider<Context> context;
    private final Provider<OkHttpHelper> apiConfig;

    public AuthenticatorFactory(Provider<Context> context, Provider<OkHttpHelper> apiConfig) {
        this.context = context;
        this.apiConfig = apiConfig;
    }

    @Override
    public SolnoNiaServerAuthenticator get() {
        return getAuthenticator();
    }

    public SolnoNiaServerAuthenticator getAuthenticator() {
        return resolveAuthenticator(context, apiConfig);
    }

    public static SolnoNiaServerAuthenticator resolveAuthenticator(Provider<Context> context, Provider<OkHttpHelper> apiConfig) {
        // Per Java's left-to-right argument evaluation, the context is resolved before the
        // OkHttpHelper, and both are resolved again on every call.
        return proxyAuthenticator(context.get(), apiConfig.get());
    }

    public static AuthenticatorFactory create(Provider<Context> context, Provider<OkHttpHelper> apiConfig) {
        return new AuthenticatorFactory(context, apiConfig);
    }

    public static SolnoNiaServerAuthenticator proxyAuthenticator(Context context, OkHttpHelper apiConfig) {
        // If createAuthenticator returned null, checkNotNull would throw a NullPointerException
        // with this message; because that method always uses new, the check passes.
        return Preconditions.checkNotNull(AuthenticationModule.createAuthenticator(context, apiConfig), "Cannot return null from a non-@Nullable @Provides method");
    }
}
