/*
 * Supplies the IUserSession that VbusModule.provideUserSession derives from a UserSessionManager.
 * Each get() takes one UserSessionManager from appProvider and passes it through
 * provideUserSession, which throws a NullPointerException on a null result. VbusAdapterFactory,
 * VbusDispatcherFactory and VbusServiceFactory in this package each take a provider of this
 * IUserSession type.
 */
package com.solnonia.vtlib.di.providers;

import com.solnonia.vtlib.app.UserSessionManager;
import com.solnonia.vtlib.model.IUserSession;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class UserSessionFactory implements Factory<IUserSession> {

    private final Provider<UserSessionManager> appProvider;

    public UserSessionFactory(Provider<UserSessionManager> appProvider) {
        this.appProvider = appProvider;
    }

    @Override
    public IUserSession get() {
        return resolve(appProvider);
    }

    public static IUserSession resolve(Provider<UserSessionManager> appProvider) {
        return provideUserSession(appProvider.get());
    }

    /**
     * A null IUserSession from the module stops here with a NullPointerException, before any vbus
     * component is built with it.
     */
    public static IUserSession provideUserSession(UserSessionManager app) {
        return Preconditions.checkNotNull(VbusModule.provideUserSession(app),
          "Cannot return null from a non-@Nullable @Provides method");
    }

    public static UserSessionFactory create(Provider<UserSessionManager> appProvider) {
        return new UserSessionFactory(appProvider);
    }
}
