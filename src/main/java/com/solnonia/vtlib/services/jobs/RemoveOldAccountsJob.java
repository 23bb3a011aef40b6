/*
 * Goes through every account and removes any that fails either of two checks. The inactivity
 * cutoff is fixed when the job is built, as now minus inactivePeriodDays, so later runs of the
 * same instance compare against that original time. The condition short-circuits, so the server
 * check runs only when the logout test did not already select the account. execute always returns
 * 0, so a failed check never causes a retry.
 */
package com.solnonia.vtlib.services.jobs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.util.Log;

import com.solnonia.vtlib.api.NetworkStatus;
import com.solnonia.vtlib.authentication.account.AccountGeneral;
import com.solnonia.vtlib.model.impl.User;

import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.joda.time.DateTime;

/**
 *
 * Uses {@link RemoveAccountTask} to remove accounts that were logged out before the inactive
 * cutoff, or whose user on the server no longer matches the stored user id.
 *
 */
public final class RemoveOldAccountsJob implements Task {

    private final AccountGeneral accountGeneral;
    private final NetworkStatus userApiRequest;
    private final RemoveAccountTask removeAccountTask;
    private final DateTime inactiveCutoff;
    private final AccountManager accountManager;
    private final String accountType;
    private final String logTag;
    public static final RemoveOldAccountsJob.Companion companion = new RemoveOldAccountsJob.Companion((DefaultConstructorMarker) null);

    @Override
    public int execute(Bundle jobData) {
        Account[] accounts = this.accountGeneral.getAccounts();

        for (Account account : accounts) {
            String lastLogoutStr = this.accountManager.getUserData(account, "LAST_LOGOUT_TIME");
            // LAST_LOGOUT_TIME is parsed as epoch milliseconds. With 30 inactive days, an account
            // logged out 45 days ago and not logged in now is older than the cutoff and is
            // removed.
            boolean lastLogoutOlderThanLimit = lastLogoutStr != null && !this.accountGeneral.isLoggedIn(account) && this.inactiveCutoff.isAfter(Long.parseLong(lastLogoutStr));

            // Remove the account
            if (lastLogoutOlderThanLimit || hasDifferentUser(account)) {
                removeAccountTask.removeAccount(account);
            }
        }

        return 0;
    }

    public RemoveOldAccountsJob(AccountGeneral accountGeneral, NetworkStatus myUserApiRequest, RemoveAccountTask removeAccountTask, int inactivePeriodDays, String accountType) {
        super();
        Intrinsics.checkParameterIsNotNull(accountGeneral, "accountGeneral");
        Intrinsics.checkParameterIsNotNull(myUserApiRequest, "myUserApiRequest");
        Intrinsics.checkParameterIsNotNull(removeAccountTask, "removeAccountTask");
        Intrinsics.checkParameterIsNotNull(accountType, "accountType");

        this.accountGeneral = accountGeneral;
        this.userApiRequest = myUserApiRequest;
        this.removeAccountTask = removeAccountTask;
        this.accountType = accountType;
        this.logTag = RemoveOldAccountsJob.class.getSimpleName();
        DateTime cutoff = DateTime.now().minusDays(inactivePeriodDays);
        Intrinsics.checkExpressionValueIsNotNull(cutoff, "DateTime.now().minusDays(inactiveDays)");
        this.inactiveCutoff = cutoff;
        this.accountManager = this.accountGeneral.getAccountManager();
    }

    private boolean hasDifferentUser(Account account) {

        boolean result = false;
        AccountManager accountManager = this.accountManager;

        try {
            // The cached token is invalidated and fetched again with blockingGetAuthToken before
            // the user request. That call blocks and must not run on the main thread.
            String token = accountManager.peekAuthToken(account, "Full access");
            accountManager.invalidateAuthToken(this.accountType, token);
            accountManager.blockingGetAuthToken(account, "Full access", true);
            accountManager = this.accountGeneral.getAccountManager();
            long userId = Long.parseLong(accountManager.getUserData(account, "USER_ID"));
            List users = (List)this.userApiRequest.fetchUsers(account, (Map)null).getData();
            // Only the first returned user is compared; an empty or null list leaves result false
            // and keeps the account.
            if (users != null && !users.isEmpty()) {
                result = ((User)users.get(0)).getRemoteId() != userId;
            }
        } catch (Exception e) {

            // Any failure, including a missing USER_ID, is logged and treated as the same user, so
            // an error alone never makes this check remove an account.
            Log.e(this.logTag, "Error getting user details.", (Throwable)e);
        }

        return result;
    }

    public static final class Companion {

        private Companion() {
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
