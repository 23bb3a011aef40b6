/*
 * Builds a UserPermissionChecker from a UserProvider and an AccountGeneral by resolving both
 * providers and passing the values to ServiceProvidersModule.provideUserPermissionChecker. get(),
 * getCrypto, resolveCrypto and proxyCrypto form one chain, and the last step throws a
 * NullPointerException instead of returning null.
 */
package com.solnonia.vtlib.di.providers;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import com.solnonia.vtlib.authentication.account.AccountGeneral;
import com.solnonia.vtlib.provider.asset.UserProvider;
import com.solnonia.vtlib.util.UserPermissionChecker;
import javax.inject.Provider;

public final class CryptoFactory implements Factory<UserPermissionChecker> {
    private final Provider<UserProvider> companyDao;
    private final Provider<AccountGeneral> authSession;

    public CryptoFactory(Provider<UserProvider> companyDao, Provider<AccountGeneral> authSession) {
        this.companyDao = companyDao;
        this.authSession = authSession;
    }

    @Override
    public UserPermissionChecker get() {
        return getCrypto();
    }

    public UserPermissionChecker getCrypto() {
        return resolveCrypto(companyDao, authSession);
    }

    public static UserPermissionChecker resolveCrypto(Provider<UserProvider> companyDao, Provider<AccountGeneral> authSession) {
        // Resolves companyDao before authSession, and resolves both again on each call rather than
        // caching them.
        return proxyCrypto(companyDao.get(), authSession.get());
    }

    public static CryptoFactory create(Provider<UserProvider> companyDao, Provider<AccountGeneral> authSession) {
        return new CryptoFactory(companyDao, authSession);
    }

    public static UserPermissionChecker proxyCrypto(UserProvider companyDao, AccountGeneral authSession) {
        return Preconditions.checkNotNull(ServiceProvidersModule.provideUserPermissionChecker(companyDao, authSession), "Cannot return null from a non-@Nullable @Provides method");
    }
}
