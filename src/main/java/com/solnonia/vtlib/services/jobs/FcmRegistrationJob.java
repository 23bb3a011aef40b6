/*
 * Compares the token given at construction with the one stored in each account's user data, and
 * calls the API through registerToken only where they differ. A successful send writes the token
 * back to the account, so the next run skips it. A failed send leaves the old value in place and
 * makes execute return 1, so that account is tried again. An empty token ends the job at once with
 * 0.
 */
package com.solnonia.vtlib.services.jobs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.solnonia.hos.model.IModel;
import com.solnonia.vtlib.api.AccountSettings;
import com.solnonia.vtlib.authentication.account.AccountGeneral;
import com.solnonia.vtlib.model.impl.MessagingToken;

import java.util.Arrays;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 *
 * Sends the messaging token to the server for every account whose registered token differs.
 *
 */
public final class FcmRegistrationJob implements Task {

    private final AccountGeneral accountGeneral;
    private final AccountManager accountManager;
    private final AccountSettings messagingTokenApiRequest;
    private final String token;
    private static final String registrationTag = "TASK_GCM_REGISTRATION";
    private final String tokenType;
    private final String logTag;
    public static final FcmRegistrationJob.Companion companion = new FcmRegistrationJob.Companion((DefaultConstructorMarker) null);

    @Override
    public int execute(Bundle jobData) {


        if (TextUtils.isEmpty((CharSequence)this.token)) {
            return 0;
        }

        Account[] accounts = this.accountGeneral.getAccounts();
        // Assume things were successful
        boolean success = true;

        for (Account account : accounts) {
            // An account that was never registered has no stored value, which does not equal the
            // token, so it is registered.
            String registeredToken=this.accountManager.getUserData(account, "GCM_REGISTRATION_ID");
            boolean needsRegistration = !Intrinsics.areEqual(this.token, registeredToken);
            if (needsRegistration) {
                // The token is stored only after the send succeeded, so the stored value always
                // reflects a completed registration.
                if (this.registerToken(account)) {
                    this.accountManager.setUserData(account, "GCM_REGISTRATION_ID", (String)this.token);
                } else {
                    // Set success false if any registration attempt is unsuccessful
                    success = false;
                }
            }
        }

        // Example: three accounts, one already current, one sent and one failing. The failing
        // account keeps its old value and the job returns 1.
        return !success ? 1 : 0;
    }

    private final boolean registerToken(Account account) {
        String format = String.format("Sending GCM token '%s' for account '%s': ", Arrays.copyOf(new Object[]{this.token, account.name}, 2));
        Intrinsics.checkExpressionValueIsNotNull(format, "java.lang.String.format(format, *args)");
        Log.d(this.logTag, format);
        boolean success = true;
        try {
            // Any exception thrown while reading the user id or sending is caught below, logged
            // and reported as false, so one bad account does not stop the loop in execute.
            long userId=accountGeneral.getUserId(account);
            MessagingToken messagingToken = new MessagingToken(this.token, this.tokenType, userId);
            messagingTokenApiRequest.sendToken(account, (IModel)messagingToken);
        } catch (Exception e) {
            success = false;
            Log.e(this.logTag, "Error registering GCM token with Haulmark server:", (Throwable)e);
        }
        return success;
    }

    public FcmRegistrationJob(AccountGeneral accountGeneral, AccountManager accountManager, AccountSettings messagingTokenApiRequest, String token) {
        Intrinsics.checkParameterIsNotNull(accountGeneral, "accountGeneral");
        Intrinsics.checkParameterIsNotNull(accountManager, "accountManager");
        Intrinsics.checkParameterIsNotNull(messagingTokenApiRequest, "messagingTokenApiRequest");
        Intrinsics.checkParameterIsNotNull(token, "token");

        this.accountGeneral = accountGeneral;
        this.accountManager = accountManager;
        this.messagingTokenApiRequest = messagingTokenApiRequest;
        this.token = token;
        this.logTag = FcmRegistrationJob.class.getSimpleName();
        // Every token sent by this job is labelled with this fixed type.
        this.tokenType = "gcm";
    }

    public static final class Companion {
        public final String getRegistrationTag() {
            return FcmRegistrationJob.registrationTag;
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
