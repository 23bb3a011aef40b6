/*
 * Builds the job objects used by the account and cache tasks, and the TaskFactory that receives
 * providers for three of them. Each method is static and calls a constructor directly, so it
 * returns a new object on every call and never returns null. The factories in this package call
 * these methods from their provide methods.
 */
package com.solnonia.vtlib.di.providers;

import android.accounts.AccountManager;
import android.content.Context;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.api.AccountSettings;
import com.solnonia.vtlib.api.NetworkStatus;
import com.solnonia.vtlib.authentication.account.AccountGeneral;
import com.solnonia.vtlib.preferences.VtDevicePreferences;
import com.solnonia.vtlib.provider.asset.WebPageCacheInfoProvider;
import com.solnonia.vtlib.services.jobs.CacheWebPagesJob;
import com.solnonia.vtlib.services.jobs.FcmRegistrationJob;
import com.solnonia.vtlib.services.jobs.RemoveAccountTask;
import com.solnonia.vtlib.services.jobs.RemoveOldAccountsJob;
import com.solnonia.vtlib.services.jobs.TaskFactory;
import javax.inject.Provider;

/**
 * Abstract with only static members, so the methods are called on the class and no instance is
 * needed.
 */
public abstract class ServiceModule {

    /**
     * Reads two values from the Context's resources while building the job: the integer
     * num_days_keep_inactive_account and the string account_type. If either resource is missing,
     * getResources() throws Resources.NotFoundException, and no job is created.
     */
    public static RemoveOldAccountsJob createAccountService(final Context context, final AccountGeneral acctManager, NetworkStatus config, RemoveAccountTask options) {
        return new RemoveOldAccountsJob(acctManager, config, options, context.getResources().getInteger(R.integer.num_days_keep_inactive_account), context.getString(R.string.account_type));
    }

    public static FcmRegistrationJob createAccountSyncService(final AccountGeneral acctManager, AccountManager manager, VtDevicePreferences prefs, AccountSettings settings) {
        // The constructor takes settings before the registration id, an order different from this
        // method's parameters. The id is read from prefs once, here, at construction time.
        return new FcmRegistrationJob(acctManager, manager, settings, prefs.getGcmRegistrationId());
    }

    public static CacheWebPagesJob createSyncServiceHelper(Context context, WebPageCacheInfoProvider provider) {
        return new CacheWebPagesJob(context, provider);
    }

    /**
     * Passes the providers themselves rather than resolved jobs. TaskFactory therefore receives
     * the means to build each job, and none of the three jobs is constructed by this call.
     */
    public static TaskFactory createSyncServiceCoordinator(Provider<RemoveOldAccountsJob> removeOldAccountsJob, Provider<FcmRegistrationJob> accountSyncServiceProvider, Provider<CacheWebPagesJob> syncServiceHelperProvider) {
        return new TaskFactory(removeOldAccountsJob, accountSyncServiceProvider, syncServiceHelperProvider);
    }

}
