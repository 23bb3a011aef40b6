/*
 * Supplies the TaskFactory by passing three job providers to
 * ServiceModule.createSyncServiceCoordinator. Unlike the other factories in this package, it never
 * calls get() on its providers. The Provider objects are forwarded unchanged, so building a
 * TaskFactory builds none of the RemoveOldAccountsJob, FcmRegistrationJob or CacheWebPagesJob
 * objects. The path runs get() → provideSyncServiceCoordinator →
 * provideCheckedSyncServiceCoordinator → ServiceModule. A null result throws a
 * NullPointerException.
 */
package com.solnonia.vtlib.di.providers;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import com.solnonia.vtlib.services.jobs.CacheWebPagesJob;
import com.solnonia.vtlib.services.jobs.FcmRegistrationJob;
import com.solnonia.vtlib.services.jobs.RemoveOldAccountsJob;
import com.solnonia.vtlib.services.jobs.TaskFactory;
import javax.inject.Provider;

public final class SyncServiceCoordinatorFactory implements Factory<TaskFactory> {

    /**
     * Typically backed by AccountServiceFactory, which builds a new job each time it is asked.
     * Whether TaskFactory receives fresh objects depends on how this provider was created.
     */
    private final Provider<RemoveOldAccountsJob> accountServiceProvider;

    private final Provider<FcmRegistrationJob> accountSyncServiceProvider;

    private final Provider<CacheWebPagesJob> syncServiceHelperProvider;

    public SyncServiceCoordinatorFactory(Provider<RemoveOldAccountsJob> accountServiceProvider,
      Provider<FcmRegistrationJob> accountSyncServiceProvider,
      Provider<CacheWebPagesJob> syncServiceHelperProvider) {
        this.accountServiceProvider = accountServiceProvider;
        this.accountSyncServiceProvider = accountSyncServiceProvider;
        this.syncServiceHelperProvider = syncServiceHelperProvider;
    }

    @Override
    public TaskFactory get() {
        // No resolve step is needed, because the providers are forwarded, not unwrapped.
        return provideSyncServiceCoordinator(accountServiceProvider,
          accountSyncServiceProvider, syncServiceHelperProvider);
    }

    /**
     * Only adds a level of indirection. The checked method below does the null check.
     */
    public static TaskFactory provideSyncServiceCoordinator(
      Provider<RemoveOldAccountsJob> accountServiceProvider,
      Provider<FcmRegistrationJob> accountSyncServiceProvider,
      Provider<CacheWebPagesJob> syncServiceHelperProvider) {
        return provideCheckedSyncServiceCoordinator(accountServiceProvider,
          accountSyncServiceProvider, syncServiceHelperProvider);
    }

    public static SyncServiceCoordinatorFactory create(
      Provider<RemoveOldAccountsJob> accountServiceProvider,
      Provider<FcmRegistrationJob> accountSyncServiceProvider,
      Provider<CacheWebPagesJob> syncServiceHelperProvider) {
        return new SyncServiceCoordinatorFactory(accountServiceProvider,
          accountSyncServiceProvider, syncServiceHelperProvider);
    }

    /**
     * Any Provider passed here reaches TaskFactory as given, so a provider that fails will only
     * fail when TaskFactory asks it for a job.
     */
    public static TaskFactory provideCheckedSyncServiceCoordinator(
      Provider<RemoveOldAccountsJob> accountService,
      Provider<FcmRegistrationJob> accountSyncService, Provider<CacheWebPagesJob> syncServiceHelper) {
        return Preconditions.checkNotNull(ServiceModule.createSyncServiceCoordinator(accountService,
          accountSyncService, syncServiceHelper),
          "Cannot return null from a non-@Nullable @Provides method");
    }
}
