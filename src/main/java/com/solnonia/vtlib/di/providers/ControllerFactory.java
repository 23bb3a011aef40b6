/*
 * Produces a LoginController for Dagger by resolving five providers and passing their values to
 * ServiceProvidersModule.provideLoginController. get() delegates through getController and
 * resolveController to proxyController, which throws a NullPointerException if the module returns
 * null, so get() never yields null. The factory holds only its final providers. Whether a call
 * gets a new or a shared controller is decided by the module and the providers, not by this class.
 */
package com.solnonia.vtlib.di.providers;

import android.content.res.Resources;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import com.solnonia.vtlib.authentication.account.AccountGeneral;
import com.solnonia.vtlib.di.login.LoginController;
import com.solnonia.vtlib.di.login.LoginState;
import com.solnonia.vtlib.provider.asset.UserPreferenceProvider;
import com.solnonia.vtlib.util.AccountPropertyReader;
import javax.inject.Provider;

public final class ControllerFactory implements Factory<LoginController> {
    private final Provider<AccountGeneral> authSession;
    private final Provider<UserPreferenceProvider> userDao;
    private final Provider<AccountPropertyReader> clock;
    private final Provider<Resources> resources;
    private final Provider<LoginState> loginState;

    /**
     * Keeps the five providers without resolving or checking them, so a null provider shows up
     * only when get() calls it.
     */
    public ControllerFactory(Provider<AccountGeneral> authSession, Provider<UserPreferenceProvider> userDao, Provider<AccountPropertyReader> clock, Provider<Resources> resources, Provider<LoginState> loginState) {
        this.authSession = authSession;
        this.userDao = userDao;
        this.clock = clock;
        this.resources = resources;
        this.loginState = loginState;
    }

    @Override
    public LoginController get() {
        return getController();
    }

    public LoginController getController() {
        return resolveController(authSession, userDao, clock, resources, loginState);
    }

    /**
     * Resolves each provider once per call in parameter order, from authSession first to
     * loginState last. If one throws, the later ones are not resolved and no controller is built.
     */
    public static LoginController resolveController(
            Provider<AccountGeneral> authSession,
            Provider<UserPreferenceProvider> userDao,
            Provider<AccountPropertyReader> clock,
            Provider<Resources> resources,
            Provider<LoginState> loginState) {
        return proxyController(authSession.get(), userDao.get(), clock.get(),
                resources.get(), loginState.get());
    }

    public static ControllerFactory create(Provider<AccountGeneral> authSession, Provider<UserPreferenceProvider> userDao, Provider<AccountPropertyReader> clock, Provider<Resources> resources, Provider<LoginState> loginState) {
        return new ControllerFactory(authSession, userDao, clock, resources, loginState);
    }

    /**
     * Accepts plain values so that a caller already holding them can skip the providers; the null
     * check on the module's result still applies.
     */
    public static LoginController proxyController(AccountGeneral authSession, UserPreferenceProvider userDao, AccountPropertyReader clock, Resources resources, LoginState loginState) {
        return Preconditions.checkNotNull(
                ServiceProvidersModule.provideLoginController(authSession, userDao, clock,
                        resources, loginState), "Cannot return null from a non-@Nullable @Provides method");
    }
}
