/*
 * Supplies FcmRegistrationJob objects through Dagger's Factory interface. get() forwards the four
 * stored providers to resolve. resolve takes one AccountGeneral, AccountManager,
 * VtDevicePreferences and AccountSettings from them and passes these to provideAccountSyncService.
 * That method builds the job with ServiceModule.createAccountSyncService, which reads the stored
 * registration id from the preferences at that moment. A null result throws a
 * NullPointerException. Nothing is cached, so each get() builds a new job.
 */
package com.solnonia.vtlib.di.providers;

import android.accounts.AccountManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import com.solnonia.vtlib.api.AccountSettings;
import com.solnonia.vtlib.authentication.account.AccountGeneral;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.services.jobs.FcmRegistrationJob;
import javax.inject.Provider;

public final class AccountSyncServiceFactory implements Factory<FcmRegistrationJob> {

    private final Provider<AccountGeneral> authProvider;

    private final Provider<AccountManager> accountManagerProvider;

    private final Provider<VtDevicePreferences> preferencesProvider;

    private final Provider<AccountSettings> accountSettingsProvider;

    public AccountSyncServiceFactory(Provider<AccountGeneral> authProvider,
      Provider<AccountManager> accountManagerProvider,
      Provider<VtDevicePreferences> preferencesProvider,
      Provider<AccountSettings> accountSettingsProvider) {
        this.authProvider = authProvider;
        this.accountManagerProvider = accountManagerProvider;
        this.preferencesProvider = preferencesProvider;
        this.accountSettingsProvider = accountSettingsProvider;
    }

    @Override
    public FcmRegistrationJob get() {
        return resolve(authProvider, accountManagerProvider, preferencesProvider,
          accountSettingsProvider);
    }

    /**
     * Each provider is asked once, in parameter order. A provider that throws stops the rest from
     * being asked, and no job is built.
     */
    public static FcmRegistrationJob resolve(Provider<AccountGeneral> authProvider,
      Provider<AccountManager> accountManagerProvider,
      Provider<VtDevicePreferences> preferencesProvider,
      Provider<AccountSettings> accountSettingsProvider) {
        return provideAccountSyncService(authProvider.get(), accountManagerProvider.get(),
          preferencesProvider.get(), accountSettingsProvider.get());
    }

    /**
     * The preferences object is passed only so that ServiceModule can read getGcmRegistrationId().
     * A value stored later does not reach a job that already exists, because the job receives the
     * id rather than the preferences.
     */
    public static FcmRegistrationJob provideAccountSyncService(AccountGeneral accountGeneral,
      AccountManager manager, VtDevicePreferences preferences, AccountSettings accountSettings) {
        return Preconditions.checkNotNull(ServiceModule.createAccountSyncService(accountGeneral,
          manager, preferences, accountSettings),
          "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Stores the providers without calling them, so building the factory has no side effects.
     */
    public static AccountSyncServiceFactory create(Provider<AccountGeneral> authProvider,
      Provider<AccountManager> accountManagerProvider,
      Provider<VtDevicePreferences> preferencesProvider,
      Provider<AccountSettings> accountSettingsProvider) {
        return new AccountSyncServiceFactory(authProvider, accountManagerProvider, preferencesProvider,
          accountSettingsProvider);
    }
}
